/*
 * Models a voucher owned by a person and fills it from a JSON object through parseJson. Parsing
 * derives two values from the expiry date: a long localised expiry label and the valid flag, which
 * becomes true when the expiry is in the future or no expiry is given. Used sessions are parsed
 * into an array sorted by time. Name and description can be replaced by translations from an
 * Idiomas object whose keys start with the current language.
 */
package app.model;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.os.LocaleListCompat;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Voucher {
    public int id;
    public int personId;
    public int activityId;
    /**
     * -1 stays when IDPersonaFamiliar is absent or null.
     */
    public int familiarId=-1;
    public String name;
    public String description;
    public String expiryLabel;
    public String familiarName;
    public String expiryDate;
    public UsedSession[] usedSessions;
    public double sessionsTotal;
    public double sessionsAvailable;
    /**
     * Starts false. parseJson only ever sets it to true: for a missing or null expiry, or for an
     * expiry in the future.
     */
    public Boolean valid = false;

    SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
    /**
     * Shared parser for the server's timestamps, used by formatExpiry. SimpleDateFormat keeps
     * state, so one Voucher should not be parsed from several threads at once.
     */
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Turns the T separator into a space so the timestamp matches a space-separated pattern, then
     * compares it with the current time. An equal or past expiry leaves valid unchanged, and a
     * parse failure prints the trace and also leaves it unchanged.
     */
    private void checkNotExpired() {
        try {
            Locale langActual = Locale.getDefault();

            if(LocaleListCompat.getDefault().size() > 0) {
                langActual = LocaleListCompat.getDefault().get(0);
            }
            SimpleDateFormat expiryFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",langActual);
            // The locale only affects text fields, so for this numeric pattern it changes nothing.
            // The value is read in the default time zone.
            java.util.Date expDate = expiryFormat.parse(this.expiryDate.replace("T", " "));

            if (System.currentTimeMillis() < expDate.getTime()) {
                this.valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets expiryLabel to weekday, day, month name and year in the preferred locale; a Spanish
     * locale, for example, gives Spanish weekday and month names. Empty input or a parse failure
     * leaves expiryLabel unchanged.
     */
    private void formatExpiry() {
        if (!TextUtils.isEmpty(this.expiryDate)) {
            try {
                Locale langActual = Locale.getDefault();

                if(LocaleListCompat.getDefault().size() > 0) {
                    langActual = LocaleListCompat.getDefault().get(0);
                }
                SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy",langActual);

                java.util.Date d = this.isoDateFormat.parse(this.expiryDate);
                this.expiryLabel = longDateFormat.format(d);

            } catch (Exception _ex) {

            }
        }
    }

    /**
     * Plain fields are set only for non-null keys, so absent ones keep their defaults. Any
     * exception is logged and ends parsing, so every later field, including the translations,
     * stays unset.
     */
    public void parseJson(JSONObject json) {
        try {
            if (!json.isNull("IDBono")) id = json.getInt("IDBono");
            if (!json.isNull("IDBonoPersona")) personId = json.getInt("IDBonoPersona");
            if (!json.isNull("Actividad")) activityId = json.getInt("Actividad");
            if (!json.isNull("Nombre")) name = json.getString("Nombre");
            if (!json.isNull("Descripcion")) description = json.getString("Descripcion");
            // The label and validity are derived right after expiryDate is set, because both
            // helpers read that field.
            if (!json.isNull("FechaCaducidad")) {
                expiryDate = json.getString("FechaCaducidad");
                formatExpiry();
                checkNotExpired();
            } else this.valid = true;
            if(!json.isNull("SesionesTotales")) sessionsTotal = json.getDouble("SesionesTotales");
            if(!json.isNull("SesionesDisponibles")) sessionsAvailable = json.getDouble("SesionesDisponibles");
            if(!json.isNull("IDPersonaFamiliar")) familiarId = json.getInt("IDPersonaFamiliar");
            if(!json.isNull("NombreFamiliar")) familiarName = json.getString("NombreFamiliar");

            if (!json.isNull("sesionesUsadas")) {
                JSONArray sesiones = json.getJSONArray("sesionesUsadas");
                // Each entry is parsed even if its date fails. Arrays.sort then orders the entries
                // by date through compareTo, and a null date there throws into the outer handler,
                // which skips the remaining fields.
                usedSessions = new UsedSession[sesiones.length()];

                for (int i = 0; i < sesiones.length(); i++) {
                    JSONObject sesion = sesiones.getJSONObject(i);
                    usedSessions[i] = UsedSession.fromJson(sesion);
                }

                Arrays.sort(usedSessions);
            }
            if (json.has("Idiomas") && !json.isNull("Idiomas")) {

                // Takes the first two letters of the default locale's language. If the app locale
                // list's tag string is longer than two characters, its first two characters are
                // used instead, e.g. "es-ES,en-US" gives "es".
                String idioma = Locale.getDefault().getLanguage().substring(0,2);

                if(LocaleListCompat.getDefault().toLanguageTags().length() > 2)
                    idioma = LocaleListCompat.getDefault().toLanguageTags().substring(0,2);

                JSONObject nombrepropios = json.getJSONObject("Idiomas");
                // The translated name is used only when the top-level Nombre is non-null. Each key
                // starting with the language prefix overwrites name, so with several matches such
                // as es and es-ES the last key in iteration order wins.
                if (nombrepropios.has("Nombre") && !json.isNull("Nombre")) {
                    for (Iterator<String> iter = nombrepropios.getJSONObject("Nombre").keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        if(key.startsWith(idioma)){
                            name = nombrepropios.getJSONObject("Nombre").getString(key);
                        }
                    }

                }
                // Same rule for the description, guarded by a non-null top-level Descripcion.
                if (nombrepropios.has("Descripcion") && !json.isNull("Descripcion")) {
                    for (Iterator<String> iter = nombrepropios.getJSONObject("Descripcion").keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        if(key.startsWith(idioma)){
                            description = nombrepropios.getJSONObject("Descripcion").getString(key);
                        }
                    }

                }

            }

        } catch (Exception ex) {
            Log.wtf("PARSE",ex.toString());
        }
    }
}
