/*
 * Holds one class session as sent by the server and fills itself from a JSON object through
 * parseJson. Optional keys fall back to defaults (0, empty string, false). The waitlist position
 * and spot name are read only for sessions the person has booked. A fully parsed session is
 * stamped with the currently selected installation id.
 */
package app.model;

import android.graphics.Color;

import org.json.JSONObject;

import app.theme.InstallationState;

public class ClassSession {
    public int id;
    /**
     * -1 stays here and in voucherId when the JSON key is absent or null, so -1 marks that no
     * value was sent.
     */
    public int articleId=-1;
    public int voucherId=-1;
    public String name;
    public String startTime;
    public String endTime;
    public String zoneName;
    public int imageId;
    public int color;
    public int spots;
    public boolean reservedByPerson;
    public int capacity;
    public int reservationsMade;
    public String groupName;
    public int zone;
    public String imageModifiedDate;
    public boolean hasImage;

    public boolean trainerHasImage;
    public String trainerName;
    public int trainerId;
    public String icon;
    public int intensity;
    public int totalIntensity;
    public int iconColor;
    public String reservationReason;
    public String spotName;
    public int waitlistPosition;
    public boolean allowsWaitlist;

    public int installationId;

    /**
     * Any exception, such as a missing required key, ends parsing silently. Fields assigned before
     * the failing key keep their new values and the rest keep their old ones, so a partly filled
     * object can result.
     */
    public void parseJson(JSONObject json) {
        try {
            if (!json.isNull("Id")) this.id = json.getInt("Id");
            if (!json.isNull("IDArticulo")) this.articleId = json.getInt("IDArticulo");
            if (!json.isNull("IDBono")) this.voucherId = json.getInt("IDBono");

            // These keys are read without a presence check, so if one is missing getString or
            // getInt throws, and the later fields, including installationId, stay unset.
            this.name = json.getString("Nombre");
            this.startTime = json.getString("HoraInicio");
            if(json.has("HoraFin")) this.endTime = json.getString("HoraFin");
            this.color = json.getInt("color");
            this.spots = json.getInt("plazas");
            this.zone = json.getInt("Zona");
            this.zoneName = json.getString("nombreZona");
            this.imageId = json.getInt("idImagen");
            this.imageModifiedDate = json.getString("FechaModificacionImagen");
            this.reservedByPerson = json.getBoolean("EstaReservadaPorLaPersona");
            this.capacity = json.getInt("Capacidad");
            this.reservationsMade = json.getInt("ReservasHechas");
            this.groupName = json.getString("NombreAgrupacion");
            this.hasImage = json.getBoolean("TieneImagen");
            this.trainerHasImage = json.has("TrabajadorTieneImagen") && json.getBoolean("TrabajadorTieneImagen");
            this.trainerName = json.has("NombreTrabajador") ? json.getString("NombreTrabajador") : "";
            this.trainerId = json.has("IDTrabajador") ? json.getInt("IDTrabajador") : 0;

            this.icon = json.has("Icono") ? json.getString("Icono") : "";
            this.intensity = json.has("ValorIntensidad") ? json.getInt("ValorIntensidad") : 0;
            this.totalIntensity = json.has("ValorIntensidadTotal") ? json.getInt("ValorIntensidadTotal") : 0;
            this.iconColor = json.has("ColorIcono") ? json.getInt("ColorIcono") : 0;

            // A missing or null razonReserva gives a Java null rather than the empty string used
            // for the optional keys above.
            if(!json.isNull("razonReserva"))
                this.reservationReason = json.getString("razonReserva");
            else this.reservationReason = null;

            // nombrePlaza is required only for booked sessions. If a booked session lacks it, the
            // exception skips allowsWaitlist, installationId and the icon colour default.
            if(this.reservedByPerson){
                this.waitlistPosition = json.has("PosicionListaDeEspera") ?json.getInt("PosicionListaDeEspera") : 0;
                this.spotName = json.getString("nombrePlaza");
            }

            if(json.has("PermiteListaDeEspera")){
                this.allowsWaitlist = json.getBoolean("PermiteListaDeEspera");
            }

            this.installationId = InstallationState.installationId;
            // A colour of 0, whether absent or sent as 0, becomes opaque black, so a parsed
            // session never keeps the fully transparent value 0.
            if(this.iconColor == 0) this.iconColor = Color.BLACK;

        } catch (Exception ex) { }
    }
}
