/*
 * Holds one selectable labelled option with a position and quantity; toString returns only the
 * label.
 */
package app.data;

public class Choice
{
	public int position;
	public String label;
	public boolean selected;
	public int quantity;

	@Override
	public String toString()
	{
		return this.label;
	}
}
