/*
 * Carries a free activity (id, name, description) between Android components as a Parcelable, and
 * can be built either from a Parcel or from a JSON string. The parcel layout is id, then name,
 * then description, and writeToParcel and the Parcel constructor must keep that same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.theme.AppUtils;

public class FreeActivity implements Parcelable {

    public int id;
    public String name;
    public String description;

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(description);
    }

    /**
     * Used by the Android framework to rebuild instances from a Parcel; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FreeActivity createFromParcel(Parcel in) {
            return new FreeActivity(in);
        }

        @Override
        public FreeActivity[] newArray(int size) {
            return new FreeActivity[size];
        }
    };

    public FreeActivity(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
    }

    /**
     * Removes quotes from the name and description through AppUtils.quitarComillas. On malformed
     * JSON or a missing key the stack trace is printed, fields set so far stay, and the rest keep
     * Java defaults.
     */
    public FreeActivity (String json) {
        try{
            JSONObject jObject = new JSONObject(json);
            this.setId(jObject.getInt("IDActividadLibre"));
            this.setName(AppUtils.quitarComillas(jObject.getString("Nombre")));
            this.setDescription(AppUtils.quitarComillas(jObject.getString("Descripcion")));

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value){
        this.name = value;
    }

    public void setDescription(String value){
        this.description = value;
    }
}
