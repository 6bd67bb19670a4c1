package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One spot of a class's spot grid (element of listaPlazas): idPlaza, nombrePlaza, fila and
 * columna (0-based), ocupada. An empty cell has no name.
 */
public class Plaza {
    private int id;
    private String name;
    private int fila;
    private int columna;
    private boolean ocupada;

    public Plaza() {
    }

    public Plaza(JSONObject json) throws JSONException {
        id = json.getInt("idPlaza");
        name = json.getString("nombrePlaza");
        fila = json.getInt("fila");
        columna = json.getInt("columna");
        if (!json.isNull("ocupada")) ocupada = json.getBoolean("ocupada");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFila() {
        return fila;
    }

    public int getColumna() {
        return columna;
    }

    public boolean isOcupada() {
        return ocupada;
    }
}
