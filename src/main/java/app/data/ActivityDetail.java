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
	public List<SupplementGroup> groups;
	public List<SupplementOption> extras;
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
	public List<SupplementOption> getSupplements(int group)
	{
		SupplementGroup sg = (SupplementGroup)this.groups.get(group);
		List<SupplementOption> lst = new ArrayList<>();

		if((sg != null) && (sg.supplements.size() > 0))
		{
			Iterator<Supplement> itr = sg.supplements.iterator();

			while(itr.hasNext())
			{
				SupplementOption so;
				Supplement s;

				s = itr.next();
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
	 * Every field read by the booking screens is parceled, durations with their supplements
	 * included; the ActivityDetail(Parcel) constructor reads them back in this order. extras is
	 * never read and comes back empty.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.activityId);
		dest.writeInt(this.duration);
		dest.writeString(this.title);
		dest.writeString(this.imageUrl);
		dest.writeString(this.description);
		dest.writeString(this.location);
		dest.writeFloat(this.radius);
		dest.writeFloat(this.longitude);
		dest.writeFloat(this.latitude);
		dest.writeBooleanArray(new boolean[] {this.isActive, this.allowsCancel, this.isPublic, this.isFree, this.requiresPayment});
		dest.writeInt(this.groups.size());
		for (SupplementGroup sg : this.groups)
		{
			dest.writeInt(sg.groupId);
			dest.writeFloat(sg.minValue);
			dest.writeFloat(sg.maxValue);
			dest.writeFloat(sg.stepValue);
			dest.writeInt(sg.supplements.size());
			for (Supplement s : sg.supplements)
			{
				dest.writeInt(s.supplementId);
				dest.writeString(s.name);
				dest.writeFloat(s.amount);
				dest.writeInt(s.mandatory ? 1 : 0);
				dest.writeInt(s.numberOfPeople);
				dest.writeInt(s.activityArticleId);
				dest.writeInt(s.articleAmountId);
			}
		}
	}

	public ActivityDetail(Parcel in)
	{
		this();
		this.activityId = in.readInt();
		this.duration = in.readInt();
		this.title = in.readString();
		this.imageUrl = in.readString();
		this.description = in.readString();
		this.location = in.readString();
		this.radius = in.readFloat();
		this.longitude = in.readFloat();
		this.latitude = in.readFloat();
		boolean[] flags = new boolean[5];
		in.readBooleanArray(flags);
		this.isActive = flags[0];
		this.allowsCancel = flags[1];
		this.isPublic = flags[2];
		this.isFree = flags[3];
		this.requiresPayment = flags[4];
		int groupCount = in.readInt();
		for (int i = 0; i < groupCount; i++)
		{
			SupplementGroup sg = new SupplementGroup();
			sg.groupId = in.readInt();
			sg.minValue = in.readFloat();
			sg.maxValue = in.readFloat();
			sg.stepValue = in.readFloat();
			int supplementCount = in.readInt();
			for (int j = 0; j < supplementCount; j++)
			{
				Supplement s = new Supplement();
				s.supplementId = in.readInt();
				s.name = in.readString();
				s.amount = in.readFloat();
				s.mandatory = in.readInt() == 1;
				s.numberOfPeople = in.readInt();
				s.activityArticleId = in.readInt();
				s.articleAmountId = in.readInt();
				sg.supplements.add(s);
			}
			this.groups.add(sg);
		}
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
