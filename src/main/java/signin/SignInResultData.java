/*
 * Holds a result code, flags and an optional Intent, written as SafeParcel fields 1, 2 and 3 and
 * read back by SignInResultDataCreator. SignInCallbacksStub reads one in transaction 3 without
 * passing it on.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResultData extends AbstractSafeParcelable {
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
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.resultCode);
        SafeParcelWriter.writeInt(out, 2, this.flags);
        SafeParcelWriter.writeParcelable(out, 3, this.data, flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
