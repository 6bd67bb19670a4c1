/*
 * Holds a titled list of entries, each with a code, label, count and total, and moves it between
 * components as a Parcelable. The parcel layout is the title, the entry count, then each entry's
 * four fields in Entry's own order. writeToParcel produces this layout, and readFromParcel reads
 * it back through Entry(Parcel).
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

// Entidad con todos los datos de un catálogo.
public class Catalog implements Parcelable
{
	public String title;
	public List<Entry> entries;

	public Catalog(Parcel in)
	{
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in)
	{
		this.title = in.readString();
		// Entries are read one by one with Entry(Parcel), in the order writeToParcel wrote them.
		this.entries = new ArrayList<>();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
			this.entries.add(new Entry(in));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.title);
		dest.writeInt(this.entries.size());
		for (Entry entry : this.entries)
			entry.writeToParcel(dest, flags);
	}

	/**
	 * Leaves entries null, so it must be assigned before writeToParcel, which calls
	 * entries.size().
	 */
	public Catalog()
	{
	}

	/**
	 * Entry is an inner (non-static) class, so each instance needs an enclosing Catalog, as
	 * readFromParcel supplies with new Entry(in).
	 */
	public class Entry implements Parcelable
	{
		public int entryCode;
		public String label;
		public int count;
		public int total;

		public Entry()
		{
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(this.entryCode);
			dest.writeString(this.label);
			dest.writeInt(this.count);
			dest.writeInt(this.total);
		}

		public Entry(Parcel in)
		{
			// Fields are read in the order Entry.writeToParcel writes them. Changing one side
			// alone misaligns every later entry in the catalog.
			this.entryCode = in.readInt();
			this.label = in.readString();
			this.count = in.readInt();
			this.total = in.readInt();
		}

		public final Parcelable.Creator creator = new Parcelable.Creator()
		{
			@Override
			public Entry createFromParcel(Parcel source)
			{
				return new Entry(source);
			}

			@Override
			public Entry[] newArray(int size)
			{
				return new Entry[size];
			}
		};
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public Catalog createFromParcel(Parcel source)
		{
			return new Catalog(source);
		}

		@Override
		public Catalog[] newArray(int size)
		{
			return new Catalog[size];
		}
	};
}
