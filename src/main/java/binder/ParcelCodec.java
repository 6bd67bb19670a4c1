/*
 * Helpers that write and read binder call arguments in a fixed shape. A parcelable is written as a
 * presence flag followed by its own data, and read back by checking that flag before the creator
 * runs. ensureFullyRead is meant to run after all arguments are read.
 */
package binder;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder-call arguments: a parcelable is preceded by 1 (present) or 0 (null).
 */
public final class ParcelCodec {
    private ParcelCodec() {
    }

    public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
        // Reads the flag first: 0 yields null, and any other value lets the creator read the
        // object's fields.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void ensureFullyRead(Parcel parcel) {
        int left = parcel.dataAvail();
        // Any bytes left after all reads raise an error. For example, a caller that sent one extra
        // int leaves 4 bytes unread.
        if (left > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
        }
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // Flags 0 means no special write options.
            value.writeToParcel(parcel, 0);
        }
    }

    public static void writeInterface(Parcel parcel, IInterface value) {
        // A null interface is written as a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
