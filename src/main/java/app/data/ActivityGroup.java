/*
 * Represents one activity group, built from a server JSON object or restored from a Parcel. The
 * JSON constructor reads the required name and id and keeps the optional color and image.
 * writeToParcel and the Parcel constructor carry all four fields in the same order. Sorting
 * compares the name, after AppUtils.quitarAcentos, case-insensitively against a plain String.
 */
package app.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.theme.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Entidad que nos representa un grupo de activididades.
public class ActivityGroup implements Comparable, Parcelable
{
	public int groupId;
	public String name;
	public String color;
	public String image;

	public ActivityGroup(JSONObject jso)
	{
		// A JSONException for a missing nombre or idAgrupacion is only printed. Fields read before
		// the failure stay set, and the rest keep their defaults (null or 0).
		try
		{
			this.name = jso.getString("nombre");
			this.groupId = jso.getInt("idAgrupacion");

			if(jso.has("color"))
				this.color = jso.getString("color");

			// An empty value, or the literal text "null", leaves image null.
			if(jso.has("imagen") && !TextUtils.isEmpty(jso.getString("imagen")) && !jso.getString("imagen").equalsIgnoreCase("null"))
				this.image = jso.getString("imagen");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The argument must be a String name; any other type throws ClassCastException.
	 */
	public int compareTo(Object another)
	{
		return compareName((String)another);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public int compareName(String another)
	{
		return AppUtils.quitarAcentos(getName()).compareToIgnoreCase(AppUtils.quitarAcentos((another)));
	}

	public String getColor()
	{
		return color;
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
		dest.writeInt(this.groupId);
		dest.writeString(this.name);
		dest.writeString(this.color);
		dest.writeString(this.image);
	}

	protected ActivityGroup(Parcel in)
	{
		this.groupId = in.readInt();
		this.name = in.readString();
		this.color = in.readString();
		this.image = in.readString();
	}

	public static final Creator<ActivityGroup> CREATOR = new Creator<ActivityGroup>()
	{
		@Override
		public ActivityGroup createFromParcel(Parcel source)
		{
			return new ActivityGroup(source);
		}

		@Override
		public ActivityGroup[] newArray(int size)
		{
			return new ActivityGroup[size];
		}
	};
}
