/*
 * Keeps the server's reply text whole alongside its merchant code, and carries both between
 * screens as a Parcelable.
 */
package tpv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply to a booking paid through PayPal (tipoDePago 1), handed to TPVActivity: the
 * reply as received and its DS_MERCHANT_MERCHANTCODE.
 */
public class TpvRequest implements Parcelable {
    public String json;
    public String merchantCode;

    /**
     * Empty until loadFromJson fills it.
     */
    public TpvRequest() {
    }

    public void loadFromJson(String json) throws JSONException {
        JSONObject jObject = new JSONObject(json);
        // json is assigned only after the text parses, so a malformed reply throws and leaves the
        // earlier values unchanged.
        this.json = json;
        // merchantCode keeps its previous value when the key is absent or JSON null.
        if (!jObject.isNull("DS_MERCHANT_MERCHANTCODE")) merchantCode = jObject.getString("DS_MERCHANT_MERCHANTCODE");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written and read back in the same order, json then merchantCode.
        parcel.writeString(json);
        parcel.writeString(merchantCode);
    }

    protected TpvRequest(Parcel in) {
        json = in.readString();
        merchantCode = in.readString();
    }

    public static final Parcelable.Creator<TpvRequest> CREATOR = new Parcelable.Creator<TpvRequest>() {
        @Override
        public TpvRequest createFromParcel(Parcel in) {
            return new TpvRequest(in);
        }

        @Override
        public TpvRequest[] newArray(int size) {
            return new TpvRequest[size];
        }
    };
}
