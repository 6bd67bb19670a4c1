/*
 * Wraps the Account a request is about so it can cross a Parcel: writeToParcel writes it with
 * writeTypedObject and CREATOR rebuilds the request with readTypedObject. The two must stay in
 * step, and a null account makes the trip and reads back as null.
 */
package accounts;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the account asked about.
 */
public final class AccountRequest implements Parcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new Parcelable.Creator<AccountRequest>() {
        @Override
        public AccountRequest createFromParcel(Parcel in) {
            return new AccountRequest(in.readTypedObject(Account.CREATOR));
        }

        @Override
        public AccountRequest[] newArray(int size) {
            return new AccountRequest[size];
        }
    };

    private final Account account;

    public AccountRequest(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedObject(account, flags);
    }
}
