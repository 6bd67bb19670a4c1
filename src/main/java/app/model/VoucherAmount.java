/*
 * Models one purchasable voucher price option and fills it from a JSON object. Ids, activity,
 * validity in days, session count and amount come only from non-null keys. Name and description
 * may then be replaced by a translation whose key starts with the user's current two-letter
 * language.
 */
package app.model;

import androidx.core.os.LocaleListCompat;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class VoucherAmount {
    public int id;
    public int amountId;
    public int activityId;
    public int daysValid;
    public String name;
    public String description;
    public double sessionsTotal;
    public double amount;

    /**
     * Any exception ends parsing silently and logs nothing, so fields not yet read keep their
     * previous values.
     */
    public void parseJson(JSONObject json) {
        try {
            if (!json.isNull("IDBono")) id = json.getInt("IDBono");
            if (!json.isNull("IDBonoImporte")) amountId = json.getInt("IDBonoImporte");
            if (!json.isNull("Actividad")) activityId = json.getInt("Actividad");
            if (!json.isNull("Nombre")) name = json.getString("Nombre");
            if (!json.isNull("Descripcion")) this.description = json.getString("Descripcion");
            if (!json.isNull("DiasCaducidad")) this.daysValid = json.getInt("DiasCaducidad");
            if(!json.isNull("SesionesTotales")) sessionsTotal = json.getDouble("SesionesTotales");
            if(!json.isNull("Importe")) amount = json.getDouble("Importe");

            if (json.has("Idiomas") && !json.isNull("Idiomas")) {

                // Starts from the default locale's language, then switches to the first two
                // characters of the app locale list's tags when those tags are longer than two
                // characters.
                String idioma = Locale.getDefault().getLanguage().substring(0,2);

                if(LocaleListCompat.getDefault().toLanguageTags().length() > 2)
                    idioma = LocaleListCompat.getDefault().toLanguageTags().substring(0,2);

                JSONObject nombrepropios = json.getJSONObject("Idiomas");
                // The translated name is applied only if the top-level Nombre is non-null. Each
                // matching key overwrites the one before, so the last match in iteration order
                // wins.
                if (nombrepropios.has("Nombre") && !json.isNull("Nombre")) {
                    for (Iterator<String> iter = nombrepropios.getJSONObject("Nombre").keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        if(key.startsWith(idioma)){
                            name = nombrepropios.getJSONObject("Nombre").getString(key);
                        }
                    }

                }
                // Same matching rule for the description, guarded by a non-null top-level
                // Descripcion.
                if (nombrepropios.has("Descripcion") && !json.isNull("Descripcion")) {
                    for (Iterator<String> iter = nombrepropios.getJSONObject("Descripcion").keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        if(key.startsWith(idioma)){
                            description = nombrepropios.getJSONObject("Descripcion").getString(key);
                        }
                    }

                }

            }
        } catch (Exception ex) { }
    }
}
