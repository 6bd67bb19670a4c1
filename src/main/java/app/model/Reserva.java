/*
 * Holds one booking, filled either from the server's JSON or from a Parcel when it is passed
 * between Android components: the no-argument constructor followed by loadFromJson is the JSON
 * path, and CREATOR with Reserva(Parcel) is the Parcel path.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One active booking of the person (element of listaReservasActivas). Dates are
 * "yyyy-MM-ddTHH:mm:ss".
 */
public class Reserva implements Parcelable {
    private int reservationId;
    private int installationId;
    private String startDateTime;
    private String endDateTime;
    private String activityName;
    private String place;
    private String comment;
    private boolean paid;
    private boolean access;

    public Reserva() {
    }

    /**
     * Text that is not a JSON object throws from the first line and leaves every field untouched;
     * a key that is absent or null keeps its default, 0 for ids, null for texts and false for
     * flags.
     */
    public void loadFromJson(String json) throws JSONException {
        JSONObject jObject = new JSONObject(json);
        if (!jObject.isNull("IDReserva")) reservationId = jObject.getInt("IDReserva");
        if (!jObject.isNull("IDInstalacion")) installationId = jObject.getInt("IDInstalacion");
        if (!jObject.isNull("FechaInicio")) startDateTime = jObject.getString("FechaInicio");
        if (!jObject.isNull("FechaFin")) endDateTime = jObject.getString("FechaFin");
        if (!jObject.isNull("NombreActividad")) activityName = jObject.getString("NombreActividad");
        if (!jObject.isNull("Lugar")) place = jObject.getString("Lugar");
        if (!jObject.isNull("Comentario")) comment = jObject.getString("Comentario");
        if (!jObject.isNull("Pagada")) paid = jObject.getBoolean("Pagada");
        if (!jObject.isNull("TieneAcceso")) access = jObject.getBoolean("TieneAcceso");
    }

    public int getReservationId() {
        return reservationId;
    }

    public int getInstallationId() {
        return installationId;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getPlace() {
        return place;
    }

    public String getComment() {
        return comment;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean hasAccess() {
        return access;
    }

    /**
     * 0 because only ints and strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Reserva(Parcel) reads the fields back in this order.
        parcel.writeInt(reservationId);
        parcel.writeInt(installationId);
        parcel.writeString(startDateTime);
        parcel.writeString(endDateTime);
        parcel.writeString(activityName);
        parcel.writeString(place);
        parcel.writeString(comment);
        // Booleans travel as the ints 1 and 0, and the constructor below treats only 1 as true.
        parcel.writeInt(paid ? 1 : 0);
        parcel.writeInt(access ? 1 : 0);
    }

    /**
     * Must read exactly what writeToParcel writes, in the same types and order; adding a write to
     * one without a matching read in the other shifts every later read, so each following field
     * gets its neighbour's value.
     */
    public Reserva(Parcel in) {
        reservationId = in.readInt();
        installationId = in.readInt();
        startDateTime = in.readString();
        endDateTime = in.readString();
        activityName = in.readString();
        place = in.readString();
        comment = in.readString();
        paid = in.readInt() == 1;
        access = in.readInt() == 1;
    }

    /**
     * Android looks up this static field by name to rebuild Reserva objects from a Parcel;
     * newArray only allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<Reserva> CREATOR = new Parcelable.Creator<Reserva>() {
        @Override
        public Reserva createFromParcel(Parcel in) {
            return new Reserva(in);
        }

        @Override
        public Reserva[] newArray(int size) {
            return new Reserva[size];
        }
    };
}
