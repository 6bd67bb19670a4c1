/*
 * Wraps one JSON record in read-only fields; the constructor is the only place they are set, and
 * the class has no setters.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One selectable record: ID, Fecha ("dd/MM/yyyy HH:mm:ss"), Nombre and Descripcion.
 */
public class ListItem {
    private int id;
    private String date;
    private String name;
    private String subtitle;

    /**
     * A key that is absent or JSON null leaves its field at the default, 0 for id and null for the
     * texts, so getDate or getName may return null.
     */
    public ListItem(JSONObject json) throws JSONException {
        if (!json.isNull("ID")) id = json.getInt("ID");
        if (!json.isNull("Fecha")) date = json.getString("Fecha");
        if (!json.isNull("Nombre")) name = json.getString("Nombre");
        if (!json.isNull("Descripcion")) subtitle = json.getString("Descripcion");
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
