package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import parcels.BaseParcelable;
import parcels.ParcelWriter;

public final class ScopeListData extends BaseParcelable {
    public static final Parcelable.Creator<ScopeListData> CREATOR = new ScopeListDataCreator();
    private final List scopes;
    private final String accountName;

    public ScopeListData(List list, String str) {
        this.scopes = list;
        this.accountName = str;
    }

    @Override
    public final void writeToParcel(Parcel out, int i) {
        // The list is written as field 1 and the account name as field 2; ScopeListDataCreator
        // reads these ids.
        List list = this.scopes;
        String str = this.accountName;
        int start = ParcelWriter.beginObject(out);
        ParcelWriter.writeList(out, 1, list, false);
        ParcelWriter.writeString(out, 2, str, false);
        ParcelWriter.finishObject(out, start);
    }
}
