package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.JsonParser;

/**
 * Reply of the login and of GetPersonaXID: {"Exito": bool, "Mensaje": text, "Persona": {...}}.
 * Text that is not such an object leaves success false and userSession null.
 */
public class LoginResponse {
    public boolean success;
    public UserSession userSession;
    public String message;

    public LoginResponse(String json) {
        try {
            JSONObject jObject = new JSONObject(json);
            if (!jObject.isNull("Exito")) success = jObject.getBoolean("Exito");
            if (!jObject.isNull("Mensaje")) message = jObject.getString("Mensaje");
            if (!jObject.isNull("Persona")) userSession = new JsonParser().readUser(jObject.getJSONObject("Persona"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
