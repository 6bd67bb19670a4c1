/*
 * Represents one activity within a group, built from a server JSON object or restored from a
 * Parcel. The JSON constructor reads the activity id, group id and name, and keeps image and color
 * only when they hold a non-empty value other than the text "null". Sorting goes through
 * compareName against a plain String name. The Parcel form carries activityId, groupId, name and
 * image in that order. color is not written, so an item rebuilt from a Parcel has a null color.
 */
package app.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.theme.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Entidad que nos representa uns actividad.
public class ActivityItem implements Comparable, Parcelable
{
	public int activityId;
	public int groupId;
	public String name;
	public String image;
	public String color;

	public ActivityItem(JSONObject jso)
	{
		// A missing required key is printed and stops parsing at that point, so later fields,
		// including image and color, keep their defaults.
		try
		{
			this.activityId = jso.getInt("idActividadLibre");
			this.groupId = jso.getInt("idAgrupacion");
			this.name = jso.getString("nombre");

			if(jso.has("imagen") && !TextUtils.isEmpty(jso.getString("imagen")) && !jso.getString("imagen").equalsIgnoreCase("null"))
				this.image = jso.getString("imagen");

			if(jso.has("colorHex") && !TextUtils.isEmpty(jso.getString("colorHex")) && !jso.getString("colorHex").equalsIgnoreCase("null"))
				this.color = jso.getString("colorHex");
			// Both key spellings are checked. When both hold values, ColorHex wins because it is
			// assigned last.
			if(jso.has("ColorHex") && !TextUtils.isEmpty(jso.getString("ColorHex")) && !jso.getString("ColorHex").equalsIgnoreCase("null"))
				this.color = jso.getString("ColorHex");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public int compareTo(Object another)
	{
		return compareName((String)another);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Both names go through AppUtils.quitarAcentos before a case-insensitive comparison.
	 */
	public int compareName(String another)
	{
		return AppUtils.quitarAcentos(getName()).compareToIgnoreCase(AppUtils.quitarAcentos((another)));
	}

	public String getColor()
	{
		return color;
	}

	public int getActivityId()
	{
		return activityId;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public String getImage()
	{
		return image;
	}

	public Bitmap getBitmap()
	{
		return AppUtils.decodeBase64Bitmap(image);
	}

	public String getName()
	{
		return name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.activityId);
		dest.writeInt(this.groupId);
		dest.writeString(this.name);
		dest.writeString(this.image);
	}

	protected ActivityItem(Parcel in)
	{
		this.activityId = in.readInt();
		this.groupId = in.readInt();
		this.name = in.readString();
		this.image = in.readString();
	}

	public static final Creator<ActivityItem> CREATOR = new Creator<ActivityItem>()
	{
		@Override
		public ActivityItem createFromParcel(Parcel source)
		{
			return new ActivityItem(source);
		}

		@Override
		public ActivityItem[] newArray(int size)
		{
			return new ActivityItem[size];
		}
	};
}
