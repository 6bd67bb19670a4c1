/*
 * Carries the resolved Account across a Parcel, written by writeToParcel and read back by CREATOR
 * with matching typed-object calls. A change to one side must be made on the other too, and a null
 * account is written as a marker and read back as null.
 */
package accounts;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the account the sign-in resolved to.
 */
public final class AccountResponse implements Parcelable {
    public static final Parcelable.Creator<AccountResponse> CREATOR = new Parcelable.Creator<AccountResponse>() {
        @Override
        public AccountResponse createFromParcel(Parcel in) {
            return new AccountResponse(in.readTypedObject(Account.CREATOR));
        }

        @Override
        public AccountResponse[] newArray(int size) {
            return new AccountResponse[size];
        }
    };

    private final Account account;

    public AccountResponse(Account account) {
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
