/*
 * Holds one facility entry and fills it from a JSON object, setting each field only when its key
 * holds a non-null value and dropping any parse error silently.
 */
package app.model;

import org.json.JSONObject;

public class Facility {
    public int id;
    public String name;
    public String province;
    public String externalUrl;
    public boolean active;
    public boolean hasCollectiveClasses;

    public void parseJson(JSONObject json) {
        try {
            if (!json.isNull("NombreInstalacion")) name = json.getString("NombreInstalacion");
            if (!json.isNull("IDInstalacion")) id = json.getInt("IDInstalacion");
            if (!json.isNull("Activo")) active = json.getBoolean("Activo");
            if (!json.isNull("Provincia")) province = json.getString("Provincia");
            if (!json.isNull("TieneClasesColectivas")) hasCollectiveClasses = json.getBoolean("TieneClasesColectivas");
            // isNull already returns true for an absent key, so the extra has() check changes
            // nothing: missing keys are skipped either way.
            if (json.has("UrlExterna") && !json.isNull("UrlExterna")) externalUrl = json.getString("UrlExterna");

        } catch (Exception ex) { }
    }
}
