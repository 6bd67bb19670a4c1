package stub;

import com.alralia.gestores.ApiSecretBuilder;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My account and the access log: the member's record (the members of start.json), the fields each
 * installation lets its members edit, the countries, and the accesses per month.
 */
class AccountApi {
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
    private static final DateTimeFormatter ACCESS_DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static void register(CenterServer s) {
        s.route("GET", "/api/login/GetPersonaXID", r -> {
            int installation = r.intParam("idInstalacion");
            if (!s.signed(r, ApiSecretBuilder.KeyScope.EspecificaCentro, installation))
                return CenterServer.status(403, "");
            JSONObject m = s.member(installation, r.param("idPersona"));
            if (m == null)
                return new JSONObject().put("Exito", false).put("Mensaje", "No existe la persona");
            JSONObject person = new JSONObject(m.toString());
            person.remove("Password");
            return new JSONObject().put("Exito", true).put("Persona", person);
        });
        // the key comes as "sha" here; an installation without web configuration answers null
        s.route("GET", "/api/MiCuenta/GetConfiguracionWeb", r -> {
            int installation = r.intParam("idInstalacion");
            if (!s.key(ApiSecretBuilder.KeyScope.EspecificaCentro, installation).equals(r.param("sha")))
                return CenterServer.status(403, "");
            List<JSONObject> config = s.where("webConfigs", "IDInstalacion", installation);
            return config.isEmpty() ? "null" : config.get(0);
        });
        s.route("GET", "/api/installations/countries", r -> new JSONObject().put("result", s.data.getJSONArray("countries")));
        s.route("POST", "/api/MiCuenta/PostActualizarPersona", r -> save(s, r));
        s.route("GET", "/api/Accesos/GetAccesosXPersona", r -> {
            int installation = r.intParam("idInstalacion");
            if (!s.signed(r, ApiSecretBuilder.KeyScope.EspecificaCentro, installation))
                return CenterServer.status(403, "");
            YearMonth month;
            try {
                month = r.param("fecha") == null ? YearMonth.now() : YearMonth.parse(r.param("fecha"), MONTH);
            } catch (Exception e) {
                return CenterServer.status(400, "fecha");
            }
            JSONArray found = new JSONArray();
            for (JSONObject a : s.where("accesses", "IDPersona", r.param("idPersona"))) {
                if (a.getInt("IDInstalacion") != installation
                        || !YearMonth.from(ACCESS_DAY.parse(a.getString("Fecha"))).equals(month))
                    continue;
                JSONObject row = new JSONObject(a.toString());
                row.remove("IDPersona");
                row.remove("IDInstalacion");
                found.put(row);
            }
            return new JSONObject().put("Fecha", month.format(MONTH)).put("Accesos", found.length() == 0 ? JSONObject.NULL : found);
        });
    }

    /** Stores the changed fields (string values) in the member's record: "OK", or a Code 50/60/70 with Details. */
    private static Object save(CenterServer s, CenterServer.Request r) throws Exception {
        int installation = r.intParam("idInstalacion");
        if (!s.signed(r, ApiSecretBuilder.KeyScope.EspecificaCentro, installation))
            return CenterServer.status(403, "");
        JSONObject changes = r.json();
        JSONObject m = s.member(installation, changes.getString("idPersona"));
        if (m == null)
            return CenterServer.status(404, "");
        s.data.getJSONArray("accountChanges").put(changes);
        if (changes.has("Email") && taken(s, m, "Email", changes.getString("Email")))
            return new JSONObject().put("Code", 50).put("Details", "el email ya lo usa otro socio");
        if (changes.has("DNI") && taken(s, m, "Nif", changes.getString("DNI")))
            return new JSONObject().put("Code", 60).put("Details", "el DNI ya lo usa otro socio");
        if (changes.has("Contrasena") && changes.getString("Contrasena").length() < 6)
            return new JSONObject().put("Code", 70).put("Details", "la contraseña debe tener al menos 6 caracteres");
        String[][] fields = {{"DNI", "Nif"}, {"Nombre", "Nombre"}, {"Apellidos", "Apellidos"}, {"Nick", "Nick"},
                {"Sexo", "Sexo"}, {"Direccion", "Direccion"}, {"Localidad", "Localidad"}, {"CP", "Cp"},
                {"IDPaisMovil", "IDPaisMovil"}, {"Movil", "Movil"}, {"Telefono", "Telefono1"}, {"Email", "Email"},
                {"Contrasena", "Password"}, {"PermitirNotificacionesComercialesLOPD", "PermitirNotificacionesComercialesLOPD"},
                {"EnviarMailingsComerciales", "EnviarMailingsComerciales"}, {"EnviarSMSComerciales", "EnviarSMSComerciales"},
                {"EnviarEmailsComerciales", "EnviarEmailsComerciales"}, {"EnviarNotificacionesComerciales", "EnviarNotificacionesComerciales"},
                {"PermitirCompartirEnRedesSociales", "PermitirCompartirEnRedesSociales"},
                {"PermitirCompartirDatosATerceros", "PermitirCompartirDatosATerceros"},
                {"PermitirUtilizarDatosBiometricos", "PermitirUtilizarDatosBiometricos"}};
        for (String[] f : fields)
            if (changes.has(f[0]))
                m.put(f[1], changes.getString(f[0]));
        if (changes.has("FechaDeNacimiento")) {
            String d = changes.getString("FechaDeNacimiento"); // dd-MM-yyyy
            m.put("FechaDeNacimiento", d.substring(6, 10) + "-" + d.substring(3, 5) + "-" + d.substring(0, 2) + "T00:00:00");
        }
        if (changes.has("Provincia")) // the province table holds the names without acute accents
            m.put("Provincias", new JSONObject().put("Nombre", changes.getString("Provincia")
                    .replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u")
                    .replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U")));
        if (changes.has("Banco")) {
            String b = changes.getString("Banco");
            m.put("CodBanco", b.substring(0, 4)).put("CodSucursal", b.substring(4, 8)).put("Dc", b.substring(8, 10)).put("NumeroDeCuenta", b.substring(10));
        }
        return "\"OK\"";
    }

    private static boolean taken(CenterServer s, JSONObject m, String field, String value) throws Exception {
        for (JSONObject other : s.where("members", field, value))
            if (other != m && other.getInt("IDInstalacion") == m.getInt("IDInstalacion"))
                return true;
        return false;
    }
}
