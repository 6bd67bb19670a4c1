/*
 * Carries a list of scope strings and an account name as a SafeParcel, with field 1 as the string
 * list and field 2 as the name. ScopeListDataCreator reads these ids back, and SignInCallbacksStub
 * reads one in transaction 9 and drops it.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public final class ScopeListData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ScopeListData> CREATOR = new ScopeListDataCreator();
    private final List scopes;
    private final String accountName;

    public ScopeListData(List scopes, String accountName) {
        this.scopes = scopes;
        this.accountName = accountName;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        // With writeNull false, a null list or a null name is left out entirely, and the creator
        // then rebuilds it as null.
        SafeParcelWriter.writeStringList(out, 1, this.scopes, false);
        SafeParcelWriter.writeString(out, 2, this.accountName, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
