package stub;

import com.alralia.gestores.ApiSecretBuilder;

import org.json.JSONObject;

/** The way in: centres, their configuration, login. */
class StartApi {

    static void register(CenterServer s) {
        // login by form (no key; the device is recorded) or, as the app's fallback, signed GET
        s.route("POST", "/api/login/GetPersonaXEmailPassword", r -> login(s, r, Integer.parseInt(r.param("idInstallation"))));
        s.route("GET", "/api/login/GetPersonaXEmailPassword", r -> {
            int installation = r.intParam("idInstalacion");
            if (!s.signed(r, ApiSecretBuilder.KeyScope.EspecificaCentro, installation))
                return CenterServer.status(403, "");
            return login(s, r, installation);
        });
    }

    private static Object login(CenterServer s, CenterServer.Request r, int installation) throws Exception {
        for (JSONObject m : s.where("members", "Email", r.param("email"))) {
            if (m.getInt("IDInstalacion") != installation)
                continue;
            if (!m.getString("Password").equals(r.param("password")))
                return new JSONObject().put("Exito", false).put("Mensaje", "La contraseña no es correcta");
            JSONObject person = new JSONObject(m.toString());
            person.remove("Password");
            return new JSONObject().put("Exito", true).put("Persona", person);
        }
        return new JSONObject().put("Exito", false).put("Mensaje", "No hay ningún socio con ese correo en este centro");
    }
}
