/*
 * Groups supplements under one duration, with its price and session counts; the list starts empty.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

public class SupplementGroup
{
	public int minutes;
	public float price;
	public float sessions;
	public float quotaSessions;
	public List<Supplement> supplements;
	
	public SupplementGroup()
	{
		this.supplements = new ArrayList<>();
	}
}
