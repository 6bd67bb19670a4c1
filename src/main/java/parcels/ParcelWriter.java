package parcels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

/**
 * Writes an object as numbered fields inside a header, the layout SafeParcelReader reads back.
 */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    public static int beginObject(Parcel out) {
        return SafeParcelWriter.beginObjectHeader(out);
    }

    public static void finishObject(Parcel out, int start) {
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    public static void writeInt(Parcel out, int id, int value) {
        SafeParcelWriter.writeInt(out, id, value);
    }

    public static void writeParcelable(Parcel out, int id, Parcelable value, int flags, boolean writeNull) {
        SafeParcelWriter.writeParcelable(out, id, value, flags, writeNull);
    }

    public static void writeList(Parcel out, int id, List<String> values, boolean writeNull) {
        SafeParcelWriter.writeStringList(out, id, values, writeNull);
    }

    public static void writeString(Parcel out, int id, String value, boolean writeNull) {
        SafeParcelWriter.writeString(out, id, value, writeNull);
    }
}
