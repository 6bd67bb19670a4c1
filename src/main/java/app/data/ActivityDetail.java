package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Entidad con todos los datos de la visualización detallada de una activididad.
public class ActivityDetail implements Parcelable
{
	public int activityId;
	public int duration;
	public boolean isActive;
	public String imageUrl;
	public String title;
	public String description;
	public boolean allowsCancel;
	public float radius;
	public float longitude;
	public float latitude;
	public String location;
	public boolean isPublic;
	public boolean isFree;
	public List groups;
	public List extras;
	public boolean requiresPayment;

	public ActivityDetail()
	{
		this.groups = new ArrayList();
		this.extras = new ArrayList();
	}

	/**
	 * group is an index into groups, whose items must be SupplementGroup and whose supplements
	 * must be Supplement. A null or empty group gives an empty list.
	 */
	public List getSupplements(int group)
	{
		SupplementGroup sg = (SupplementGroup)this.groups.get(group);
		List lst = new ArrayList();

		if((sg != null) && (sg.supplements.size() > 0))
		{
			Iterator itr = sg.supplements.iterator();

			while(itr.hasNext())
			{
				SupplementOption so;
				Supplement s;

				s = (Supplement)itr.next();
				so = new SupplementOption();
				so.supplementId = s.supplementId;
				so.mandatory = s.mandatory;
				so.price = s.amount;
				so.name = s.name;

				lst.add(so);
			}
		}

		return lst;
	}
	

	/* PARCELABLE IMPLEMENTATION */

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Only these five fields are parceled, in this order; in a copy read back, groups and extras
	 * are null and other fields keep defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.activityId);
		dest.writeInt(this.duration);
		dest.writeString(this.title);
		dest.writeString(this.imageUrl);
		dest.writeString(this.description);
	}

	public ActivityDetail(Parcel in)
	{
		this.activityId = in.readInt();
		this.duration = in.readInt();
		this.title = in.readString();
		this.imageUrl = in.readString();
		this.description = in.readString();
	}

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public ActivityDetail createFromParcel(Parcel source)
		{
			return new ActivityDetail(source);
		}

		@Override
		public ActivityDetail[] newArray(int size)
		{
			return new ActivityDetail[size];
		}
	};
}
