package app.data;

import app.theme.AppUtils;

/**
 * compareTo takes a String name, not a NamedItem; both sides go through AppUtils.quitarAcentos and
 * ignore case.
 */
public class NamedItem implements Comparable
{
	public int itemId;
	public String name;
	public String subtitle;
	public boolean active;

	public int compareTo(Object another)
	{
		return compareName((String)another);
	}

	public int compareName(String another)
	{
		return AppUtils.quitarAcentos(getName()).compareToIgnoreCase(AppUtils.quitarAcentos((another)));
	}

	public int getItemId()
	{
		return itemId;
	}

	public String getName()
	{
		return name;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public boolean isActive()
	{
		return active;
	}
}
