package connection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of connecting to the sign-in service, as a status code (0 = success).
 */
public final class ConnectionState implements Parcelable {
    public static final Parcelable.Creator<ConnectionState> CREATOR = new Parcelable.Creator<ConnectionState>() {
        @Override
        public ConnectionState createFromParcel(Parcel in) {
            return new ConnectionState(in.readInt());
        }

        @Override
        public ConnectionState[] newArray(int size) {
            return new ConnectionState[size];
        }
    };

    private final int statusCode;

    public ConnectionState(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(statusCode);
    }
}
