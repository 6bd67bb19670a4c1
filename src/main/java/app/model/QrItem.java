/*
 * Turns a JSON array of entitlements into QrItem objects, one per element and in the same order,
 * keeping each element's full text so a later code request can send it back.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One QR entitlement (fee, voucher or booking). qrData is the element's own JSON text, which VerQR
 * sends back to get the code image.
 */
public class QrItem {
    public String title;
    public String validFrom;
    public String validUntil;
    /**
     * used and total are boxed Double so that null marks a value the server left out, which stays
     * distinct from 0.
     */
    public Double used;
    public Double total;
    public String qrData;

    public static List<QrItem> fromJsonArray(JSONArray array) throws JSONException {
        List<QrItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which ends the
            // whole call with no list returned.
            JSONObject json = array.getJSONObject(i);
            QrItem item = new QrItem();
            if (!json.isNull("nombre")) item.title = json.getString("nombre");
            if (!json.isNull("fechaInicio")) item.validFrom = json.getString("fechaInicio");
            if (!json.isNull("fechaFin")) item.validUntil = json.getString("fechaFin");
            if (!json.isNull("usados")) item.used = json.getDouble("usados");
            if (!json.isNull("total")) item.total = json.getDouble("total");
            // Taken from the whole element, so keys that are not read above are kept in qrData as
            // well.
            item.qrData = json.toString();
            items.add(item);
        }
        return items;
    }
}
