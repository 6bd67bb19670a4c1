package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One country of api/installations/countries: id, nombre and prefijo (dial code). idText is the id
 * as text; getId() needs it to be numeric.
 */
public class Country {
    public String idText;
    private String name;
    private String dialCode;

    public void parse(String json) throws JSONException {
        JSONObject jObject = new JSONObject(json);
        idText = jObject.getString("id");
        if (!jObject.isNull("nombre")) name = jObject.getString("nombre");
        if (!jObject.isNull("prefijo")) dialCode = jObject.getString("prefijo");
    }

    public int getId() {
        return Integer.parseInt(idText);
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }
}
