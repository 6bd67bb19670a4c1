/*
 * Declares a one-method callback that turns one object into another.
 */
package app.callback;

import app.function.FunctionBase;

public interface Converter extends FunctionBase
{
	public Object convert(Object from);
}
