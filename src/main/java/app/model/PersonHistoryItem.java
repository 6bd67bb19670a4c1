package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One credit purchase of the person: Nombre, Importe, FechaCaducidad ("" when it does not expire)
 * and Codigo.
 */
public class PersonHistoryItem {
    public String name;
    public String price;
    public String expiry = "";
    public String code;

    public PersonHistoryItem(JSONObject json) throws JSONException {
        if (!json.isNull("Nombre")) name = json.getString("Nombre");
        if (!json.isNull("Importe")) price = json.getString("Importe");
        if (!json.isNull("FechaCaducidad")) expiry = json.getString("FechaCaducidad");
        if (!json.isNull("Codigo")) code = json.getString("Codigo");
    }
}
