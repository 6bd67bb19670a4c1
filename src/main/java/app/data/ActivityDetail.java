/*
 * Holds the data of one activity's detailed view, including identity, texts, balances, payment
 * flags and supplement groups, and lets it cross Android component boundaries as a Parcelable.
 * getSupplements flattens one group's Supplement entries into SupplementOption objects.
 * writeToParcel and the Parcel constructor must keep the same field order, because Parcel data
 * carries no field names. CREATOR sends all unparceling through that constructor.
 */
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
	public int zoneId;
	public boolean allowsQuotaVouchers;
	public String startDateTime;
	public String title;
	public String description;
	public boolean allowsPendingPayment;
	public float quotaVoucherCount;
	public float creditBalance;
	public float voucherCount;
	public String location;
	public boolean allowsVouchers;
	public boolean allowsTpv;
	/**
	 * Indexed by position in getSupplements; each group owns its own supplement list.
	 */
	public List<SupplementGroup> groups;
	public List<SupplementOption> extras;
	public boolean allowsPaypal;

	/**
	 * Both lists start empty, so getSupplements, writeToParcel and the Parcel constructor can use
	 * them without null checks.
	 */
	public ActivityDetail()
	{
		this.groups = new ArrayList();
		this.extras = new ArrayList();
	}

	/**
	 * group is a position in groups, not an id, so an index outside 0..size-1 makes List.get
	 * throw. Only supplementId, mandatory, amount (as price) and name are copied; numberOfPeople
	 * and the two article ids are dropped. A null group entry, or one with no supplements, gives
	 * an empty list, never null.
	 */
	public List<SupplementOption> getSupplements(int group)
	{
		SupplementGroup sg = this.groups.get(group);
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
		dest.writeInt(this.zoneId);
		dest.writeString(this.title);
		dest.writeString(this.startDateTime);
		dest.writeString(this.description);
		dest.writeString(this.location);
		dest.writeFloat(this.quotaVoucherCount);
		dest.writeFloat(this.creditBalance);
		dest.writeFloat(this.voucherCount);
		// The five flags go as one array. The Parcel constructor reads them into a five-element
		// array in this same order, so adding a flag means changing both sides.
		dest.writeBooleanArray(new boolean[] {this.allowsQuotaVouchers, this.allowsPendingPayment, this.allowsVouchers, this.allowsTpv, this.allowsPaypal});
		dest.writeInt(this.groups.size());
		for (SupplementGroup sg : this.groups)
		{
			dest.writeInt(sg.minutes);
			dest.writeFloat(sg.price);
			dest.writeFloat(sg.sessions);
			dest.writeFloat(sg.quotaSessions);
			dest.writeInt(sg.supplements.size());
			for (Supplement s : sg.supplements)
			{
				dest.writeInt(s.supplementId);
				dest.writeString(s.name);
				dest.writeFloat(s.amount);
				// mandatory travels as an int, 1 or 0, and is read back as true only for 1.
				dest.writeInt(s.mandatory ? 1 : 0);
				dest.writeInt(s.numberOfPeople);
				dest.writeInt(s.activityArticleId);
				dest.writeInt(s.articleAmountId);
			}
		}
	}

	public ActivityDetail(Parcel in)
	{
		// Runs the no-arg constructor first so that groups and extras exist before groups are
		// filled.
		this();
		this.activityId = in.readInt();
		this.zoneId = in.readInt();
		this.title = in.readString();
		this.startDateTime = in.readString();
		this.description = in.readString();
		this.location = in.readString();
		this.quotaVoucherCount = in.readFloat();
		this.creditBalance = in.readFloat();
		this.voucherCount = in.readFloat();
		boolean[] flags = new boolean[5];
		in.readBooleanArray(flags);
		this.allowsQuotaVouchers = flags[0];
		this.allowsPendingPayment = flags[1];
		this.allowsVouchers = flags[2];
		this.allowsTpv = flags[3];
		this.allowsPaypal = flags[4];
		// Each count written before a list tells the loop how many records follow. For example,
		// two groups with three and zero supplements give 2, then group one's four fields, 3 and
		// three supplement records, then group two's fields and 0.
		int groupCount = in.readInt();
		for (int i = 0; i < groupCount; i++)
		{
			SupplementGroup sg = new SupplementGroup();
			sg.minutes = in.readInt();
			sg.price = in.readFloat();
			sg.sessions = in.readFloat();
			sg.quotaSessions = in.readFloat();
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
