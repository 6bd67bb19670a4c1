package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card-payment operation prepared by the server: Resultado (0 go on, 1 refused, other error),
 * Url of the gateway page and Cuerpo, the form body posted to it. Text that is not such an object
 * gives -1 (no operation).
 */
public class TpvOperation implements Parcelable {
    private int resultCode = -1;
    private String url;
    private String body;

    public TpvOperation(String json) {
        try {
            JSONObject jObject = new JSONObject(json);
            if (!jObject.isNull("Resultado")) resultCode = jObject.getInt("Resultado");
            if (!jObject.isNull("Url")) url = jObject.getString("Url");
            if (!jObject.isNull("Cuerpo")) body = jObject.getString("Cuerpo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(resultCode);
        parcel.writeString(url);
        parcel.writeString(body);
    }

    protected TpvOperation(Parcel in) {
        resultCode = in.readInt();
        url = in.readString();
        body = in.readString();
    }

    public static final Parcelable.Creator<TpvOperation> CREATOR = new Parcelable.Creator<TpvOperation>() {
        @Override
        public TpvOperation createFromParcel(Parcel in) {
            return new TpvOperation(in);
        }

        @Override
        public TpvOperation[] newArray(int size) {
            return new TpvOperation[size];
        }
    };
}
