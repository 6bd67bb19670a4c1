package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcels.BaseParcelable;
import parcels.ParcelWriter;

/**
 * Serialized as fields 1 to 3; these ids must match the ones SignInResultDataCreator reads.
 */
public final class SignInResultData extends BaseParcelable {
    public static final Parcelable.Creator<SignInResultData> CREATOR = new SignInResultDataCreator();
    final int resultCode;
    private int flags;
    private Intent data;

    SignInResultData(int resultCode, int flags, Intent data) {
        this.resultCode = resultCode;
        this.flags = flags;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int resultCode = this.resultCode;
        // The field is copied under another name because the flags parameter, not the field, is
        // passed to the Intent.
        int flags2 = this.flags;
        int start = ParcelWriter.beginObject(out);
        ParcelWriter.writeInt(out, 1, resultCode);
        ParcelWriter.writeInt(out, 2, flags2);
        ParcelWriter.writeParcelable(out, 3, this.data, flags, false);
        ParcelWriter.finishObject(out, start);
    }
}
