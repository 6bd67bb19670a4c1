/*
 * Declares a callback type that extends FunctionBase and adds no members of its own.
 */
package app.callback;

import app.function.FunctionBase;

public interface Marker extends FunctionBase
{

}
