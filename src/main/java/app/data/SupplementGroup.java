package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The supplement list starts empty; its items are read as Supplement.
 */
public class SupplementGroup
{
	public int groupId;
	public float minValue;
	public float maxValue;
	public float stepValue;
	public List<Supplement> supplements;
	
	public SupplementGroup()
	{
		this.supplements = new ArrayList<>();
	}
}
