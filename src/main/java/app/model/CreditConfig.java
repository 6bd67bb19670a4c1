package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One credit top-up offer: Importe, Bonificacion (extra credit) and DiasCaducidad (-1 when it does
 * not expire).
 */
public class CreditConfig {
    public float amount;
    public float bonus;
    public int expiryDays = -1;

    public CreditConfig(JSONObject json) throws JSONException {
        amount = (float) json.getDouble("Importe");
        if (!json.isNull("Bonificacion")) bonus = (float) json.getDouble("Bonificacion");
        if (!json.isNull("DiasCaducidad")) expiryDays = json.getInt("DiasCaducidad");
    }

    public float getTotal() {
        return amount + bonus;
    }
}
