package stub;

import com.alralia.gestores.ApiSecretBuilder.KeyScope;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The way in: the centre list and code check, the app's store version, each centre's
 * configuration, customisation (images, labels) and installation data, login, family.
 */
class StartApi {

    static void register(CenterServer s) {
        // the centre list: every centre, or one chain's (codigoCadena)
        s.route("GET", "/api/InstalacionesApp/GetInstalacionesApp", r -> {
            if (!s.signed(r, KeyScope.General, null))
                return CenterServer.status(403, "");
            JSONArray list = new JSONArray();
            for (JSONObject c : centres(s, r.param("codigoCadena")))
                list.put(new JSONObject().put("IDInstalacion", c.get("IDInstalacion")).put("NombreInstalacion", c.get("NombreInstalacion"))
                        .put("Activo", c.get("Activo")).put("Provincia", c.get("Provincia"))
                        .put("TieneClasesColectivas", c.get("TieneClasesColectivas")).put("UrlExterna", c.get("UrlExterna")));
            return list;
        });
        // a chain's centres (chainid), for the class timetable's site filter
        s.route("GET", "/api/installations/bychain", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : centres(s, r.param("chainid")))
                list.put(new JSONObject().put("idInstalacion", c.get("IDInstalacion")).put("nomInstalacion", c.get("NombreInstalacion"))
                        .put("region", c.get("Provincia")).put("tieneModuloDeClasesColectivasCadena", c.get("TieneClasesColectivas")));
            return list;
        });
        // 100 ok, 110 not open yet (try later), 202 unknown centre, 403 access withdrawn
        s.route("GET", "/api/InstalacionesApp/GetComprobarInstalacionApp", r -> {
            if (!s.signed(r, KeyScope.EspecificaCentro, null))
                return CenterServer.status(403, "");
            JSONObject c = installation(s, r.param("idInstalacion"));
            return new JSONObject().put("Code", c == null ? 202 : !c.getBoolean("Acceso") ? 403 : !c.getBoolean("Activo") ? 110 : 100);
        });
        s.route("GET", "/api/apps/([^/]+)/version", r -> {
            JSONObject app = s.data.getJSONObject("apps").optJSONObject(r.groups[0]);
            return app == null ? CenterServer.status(404, "") : new JSONObject().put("result", app);
        });
        // 200 with the configuration (199 for a centre without customisation); 308 for a centre
        // served by its own app (AppPropiaAndroid), which may be this one; 202 unknown, 403 access
        // withdrawn; to an app that has an update (versionConfiguracion -1), the code its entry in
        // "apps" gives: 100 required, 101 or 102 offered (102 with the configuration)
        s.route("GET", "/api/InstalacionesApp/GetConfiguracionInstalacionApp", r -> {
            if (!s.signed(r, KeyScope.EspecificaCentro, null))
                return CenterServer.status(403, "");
            JSONObject c = installation(s, r.param("idInstalacion"));
            if (c == null || !c.getBoolean("Acceso"))
                return new JSONObject().put("Code", c == null ? 202 : 403);
            JSONObject config = new JSONObject(c.getJSONObject("Configuracion").toString());
            if ("-1".equals(r.param("versionConfiguracion"))) {
                int code = s.data.getJSONObject("apps").getJSONObject(s.context.getPackageName()).getInt("CodigoActualizacion");
                return new JSONObject().put("Code", code).put("Configuracion", code == 102 ? config : null);
            }
            if (!c.has("AppPropiaAndroid"))
                return new JSONObject().put("Code", c.has("Imagenes") ? 200 : 199).put("Configuracion", config);
            config.put("Configuracion", new JSONObject().put("AppPropiaAndroid", c.get("AppPropiaAndroid")));
            return new JSONObject().put("Code", 308).put("Configuracion", config);
        });
        // a customisation image the centre has: a PNG in Base64, one colour an image number
        s.route("GET", "/api/RecuperarImagenesPersonalizacion/GetImagenPersonalizada", r -> {
            if (!s.signed(r, KeyScope.EspecificaCentro, null))
                return CenterServer.status(403, "");
            JSONObject c = installation(s, r.param("idInstalacion"));
            int n = r.intParam("imagen");
            JSONArray images = c == null ? null : c.optJSONArray("Imagenes");
            boolean has = false;
            for (int i = 0; images != null && i < images.length(); i++)
                has |= images.getInt(i) == n;
            if (!has)
                return CenterServer.status(404, "");
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.getHSBColor(n / 31f, 0.7f, 0.8f));
            g.fillRect(0, 0, 16, 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new CenterServer.Reply(200, Base64.getEncoder().encodeToString(out.toByteArray()), "text/plain");
        });
        // the labels, served as a plain file: no charset (the app reads it as Latin-1 and decodes the UTF-8 itself)
        s.route("GET", "/Personalizaciones/(\\d+)/Idiomas/strings.json", r -> {
            JSONObject c = installation(s, r.groups[0]);
            if (c == null || !c.has("Idiomas"))
                return CenterServer.status(404, "");
            return new CenterServer.Reply(200, c.getJSONObject("Idiomas").toString(), "application/json");
        });
        s.route("GET", "/api/RecuperarDatosApp/GetDatosInstalacion", r -> {
            JSONObject c = installation(s, r.param("idInstalacion"));
            if (c == null || !s.signed(r, KeyScope.EspecificaCentro, c.getInt("IDInstalacion")))
                return CenterServer.status(403, "");
            JSONObject config = c.getJSONObject("Configuracion");
            return new JSONObject().put("URL_DarDeAlta", config.get("UrlAlta")).put("URL_RecordarCotnraseña", config.get("UrlRecordarPassword"));
        });
        // the member's family: everyone sharing the member's "Familia", or the member alone
        s.route("GET", "/api/person/family/management", r -> {
            JSONObject member = s.member(r.param("installationID"), r.param("clientID"));
            if (member == null)
                return new JSONObject().put("message", "error");
            JSONArray result = new JSONArray();
            for (JSONObject m : member.has("Familia") ? s.where("members", "Familia", member.get("Familia")) : List.of(member))
                result.put(new JSONObject().put("idPersona", m.get("IDPersona")).put("nombre", m.get("Nombre")).put("apellidos", m.get("Apellidos"))
                        .put("idTipoDeCliente", m.getJSONObject("TiposDeClientes").get("IDTipoDeCliente"))
                        .put("esCabezaDeFamilia", m.optBoolean("CabezaDeFamilia")));
            return new JSONObject().put("message", "success").put("result", result);
        });
        // login by form (no key; the device is recorded) or, as the app's fallback, signed GET
        s.route("POST", "/api/login/GetPersonaXEmailPassword", r -> login(s, r, Integer.parseInt(r.param("idInstallation"))));
        s.route("GET", "/api/login/GetPersonaXEmailPassword", r -> {
            int installation = r.intParam("idInstalacion");
            if (!s.signed(r, KeyScope.EspecificaCentro, installation))
                return CenterServer.status(403, "");
            return login(s, r, installation);
        });
    }

    /** The centres of one chain (IDCadena), or every centre when no chain is given. */
    private static List<JSONObject> centres(CenterServer s, String chain) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = s.data.getJSONArray("installations");
        for (int i = 0; i < all.length(); i++)
            if (chain == null || all.getJSONObject(i).getJSONObject("Configuracion").getInt("IDCadena") == Integer.parseInt(chain))
                found.add(all.getJSONObject(i));
        return found;
    }

    private static JSONObject installation(CenterServer s, String id) {
        List<JSONObject> found = s.where("installations", "IDInstalacion", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** "null" when no member of the centre has that e-mail (the app says the user wasn't found). */
    private static Object login(CenterServer s, CenterServer.Request r, int installation) throws Exception {
        for (JSONObject m : s.where("members", "Email", r.param("email"))) {
            if (m.getInt("IDInstalacion") != installation)
                continue;
            if (!m.getString("Password").equals(r.param("password")))
                return new JSONObject().put("Exito", false).put("Mensaje", "La contraseña no es correcta");
            JSONObject person = new JSONObject(m.toString());
            person.remove("Password");
            if (r.param("idDispositivo") != null)
                m.put("IDDispositivo", r.param("idDispositivo"));
            return new JSONObject().put("Exito", true).put("Persona", person);
        }
        return "null";
    }
}
