/*
 * Parses the three gateway form fields from the server's JSON and carries them between screens as
 * a Parcelable.
 */
package tpv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card gateway's redirect form prepared by the server: DS_SIGNATURE, DS_MERCHANTPARAMETERS
 * (Base64 of a JSON holding DS_MERCHANT_URLOK ...) and DS_SIGNATUREVERSION, posted as they are by
 * TPVActivity. Text that is not such an object leaves the fields null.
 */
public class LegacyTpvRequest implements Parcelable {
    private String signature;
    public String merchantParameters;
    private String signatureVersion;

    public LegacyTpvRequest(String json) {
        try {
            JSONObject jObject = new JSONObject(json);
            // isNull skips absent keys and JSON null alike, so a field stays null instead of
            // holding the text null that getString would return.
            if (!jObject.isNull("DS_SIGNATURE")) signature = jObject.getString("DS_SIGNATURE");
            if (!jObject.isNull("DS_MERCHANTPARAMETERS")) merchantParameters = jObject.getString("DS_MERCHANTPARAMETERS");
            if (!jObject.isNull("DS_SIGNATUREVERSION")) signatureVersion = jObject.getString("DS_SIGNATUREVERSION");
        } catch (JSONException e) {
            // A malformed text is only printed; the object is still built, with its fields null.
            e.printStackTrace();
        }
    }

    public String getSignature() {
        return signature;
    }

    public String getMerchantParameters() {
        return merchantParameters;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor reads the same three strings in this order; changing one side
        // alone shifts the values into the wrong fields.
        parcel.writeString(signature);
        parcel.writeString(merchantParameters);
        parcel.writeString(signatureVersion);
    }

    protected LegacyTpvRequest(Parcel in) {
        signature = in.readString();
        merchantParameters = in.readString();
        signatureVersion = in.readString();
    }

    /**
     * Android looks up CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<LegacyTpvRequest> CREATOR = new Parcelable.Creator<LegacyTpvRequest>() {
        @Override
        public LegacyTpvRequest createFromParcel(Parcel in) {
            return new LegacyTpvRequest(in);
        }

        @Override
        public LegacyTpvRequest[] newArray(int size) {
            return new LegacyTpvRequest[size];
        }
    };
}
