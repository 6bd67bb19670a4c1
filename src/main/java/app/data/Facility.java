/*
 * Represents one facility with its id, name and image, built from a server JSON object or restored
 * from a Parcel. Sorting compares the name, after AppUtils.quitarAcentos, against a plain String.
 * getBitmap decodes the stored image through AppUtils on each call.
 */
package app.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import app.theme.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Entidad para representar una instalación.
public class Facility implements Comparable, Parcelable
{
	public int facilityId;
	public String name;
	public String image;

	@Override
	public int compareTo(Object another)
	{
		return compareName((String)another);
	}

	public int compareName(String another)
	{
		return AppUtils.quitarAcentos(getName()).compareToIgnoreCase(AppUtils.quitarAcentos((another)));
	}
	
	public Bitmap getBitmap()
	{
		return AppUtils.decodeBase64Bitmap(this.image);
	}

	public String getImage()
	{
		return image;
	}

	public String getName()
	{
		return name;
	}

	public Facility(JSONObject jso)
	{
		// All three keys are required. A missing one is printed and leaves that field and any
		// later ones at their defaults. No empty or "null" filtering is applied to imagen here,
		// unlike the group and item classes.
		try
		{
			this.name = jso.getString("nomInstalacion");
			this.facilityId = jso.getInt("idInstalacion");
			this.image = jso.getString("imagen");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.facilityId);
		dest.writeString(this.name);
		dest.writeString(this.image);
	}

	protected Facility(Parcel in)
	{
		this.facilityId = in.readInt();
		this.name = in.readString();
		this.image = in.readString();
	}

	public static final Creator<Facility> CREATOR = new Creator<Facility>()
	{
		@Override
		public Facility createFromParcel(Parcel source)
		{
			return new Facility(source);
		}

		@Override
		public Facility[] newArray(int size)
		{
			return new Facility[size];
		}
	};
}
