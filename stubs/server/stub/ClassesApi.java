package stub;

import com.alralia.gestores.ApiSecretBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collective classes: the timetable (members' and public), spot maps, bookings directly, by
 * voucher or by credit, cancellations, class and staff pictures. A booking takes a place (beyond
 * the capacity, a waiting-list place) in the class's "reservas"; a cancel frees it and gives back
 * what it spent (to the member's vouchers and credit, PaymentsApi's ownedVouchers and
 * creditBalances). Booking and cancel replies are JSON strings "STATUS|message".
 */
class ClassesApi {
    private static final String PATH = "/api/ActividadesColectivas/";

    static void register(CenterServer s) throws Exception {
        // the seed gives each class its day counted from today and its times of day
        for (JSONObject c : list(s.data.getJSONArray("classSessions"))) {
            LocalDate day = LocalDate.now().plusDays(c.getInt("Dia"));
            c.put("HoraInicio", day + "T" + c.getString("Inicio") + ":00").put("HoraFin", day + "T" + c.getString("Fin") + ":00");
        }
        signed(s, "GET", PATH + "GetClasesColectivasParaReservar", (r, site) -> timetable(s, site,
                LocalDate.parse(r.param("fechaAEmpezar"), DateTimeFormatter.ofPattern("uuuu-dd-MM")), // year-day-month
                r.intParam("dias"), r.intParam("idPersona"), r.intParam("idTipoDeCliente")));
        signed(s, "GET", PATH + "GetRecuperarClasesColectivasPublica", (r, site) -> timetable(s, site, LocalDate.now(), 7, 0, 0));
        signed(s, "GET", PATH + "GetPlazasClaseColectiva", (r, site) -> {
            JSONObject c = session(s, r.intParam("idClaseColectiva"));
            JSONObject zone = at(s, "classZones", "Zona", r.intParam("idZona"), site, null, null);
            if (c == null || zone == null || !zone.has("plazas"))
                return "null";
            JSONArray spots = new JSONArray();
            for (JSONObject p : list(zone.getJSONArray("plazas")))
                spots.put(new JSONObject(p.toString()).put("ocupada", holder(c, "idPlaza", p.getInt("idPlaza")) >= 0));
            return new JSONObject().put("filas", zone.getInt("filas")).put("columnas", zone.getInt("columnas")).put("listaPlazas", spots);
        });
        signed(s, "PUT", PATH + "PutIntentarReservarClaseColectiva", (r, site) ->
                JSONObject.quote(book(s, session(s, r.intParam("idClaseColectiva")), r.intParam("idPersona"), r.intParam("idPlaza"), new JSONObject())));
        signed(s, "GET", "/api/Bonos/GetSesionesDisponiblesXIdBonoXIdPersona", (r, site) -> {
            List<JSONObject> ofKind = s.where("ownedVouchers", "IDBono", r.intParam("idBono"));
            for (JSONObject v : ofKind)
                if (v.getInt("IDPersona") == r.intParam("idPersona") && PaymentsApi.usable(v))
                    return v;
            return ofKind.isEmpty() ? CenterServer.status(404, "") : "null";
        });
        signed(s, "PUT", PATH + "PutIntentarReservarClaseColectivaConBono", (r, site) -> {
            JSONObject c = session(s, r.intParam("idClaseColectiva"));
            JSONObject v = at(s, "ownedVouchers", "IDBonoPersona", r.intParam("idBonoPersona"), site, "IDPersona", r.param("idPersona"));
            if (v == null || !PaymentsApi.usable(v) || c == null || v.getInt("IDBono") != c.optInt("IDBono"))
                return JSONObject.quote("KO|No tiene un bono válido para esta clase");
            String reply = book(s, c, r.intParam("idPersona"), r.intParam("idPlaza"), new JSONObject().put("IDBonoPersona", v.getInt("IDBonoPersona")));
            if (reply.startsWith("OK"))
                reply += ". Le quedan " + v.put("SesionesDisponibles", v.getInt("SesionesDisponibles") - 1).getInt("SesionesDisponibles") + " sesiones en el bono";
            return JSONObject.quote(reply);
        });
        signed(s, "GET", PATH + "GetImporteXIDArticulo", (r, site) -> {
            JSONObject price = at(s, "classPrices", "idActividadColectiva", r.intParam("idActividadColectiva"), site, "IDTipoDeCliente", r.param("idTipoDeCliente"));
            return price == null ? CenterServer.status(404, "") : String.valueOf(price.getDouble("Importe"));
        });
        signed(s, "GET", "/api/Creditos/GetCreditoXPersona", (r, site) -> {
            JSONObject balance = at(s, "creditBalances", "IDPersona", r.intParam("idPersona"), site, null, null);
            return balance == null ? "0" : String.valueOf(balance.getDouble("Saldo"));
        });
        signed(s, "PUT", PATH + "PutIntentarReservarClaseColectivaConCredito", (r, site) -> {
            int person = r.intParam("idPersona");
            JSONObject c = session(s, r.intParam("idClaseColectiva"));
            JSONObject balance = at(s, "creditBalances", "IDPersona", person, site, null, null);
            JSONObject fee = c == null ? null : at(s, "classPrices", "idActividadColectiva", c.getInt("idImagen"), site, "IDTipoDeCliente", memberType(s, person));
            if (fee == null || balance == null || balance.getDouble("Saldo") < fee.getDouble("Importe"))
                return JSONObject.quote("KO|No tiene crédito suficiente para esta clase");
            String reply = book(s, c, person, r.intParam("idPlaza"), new JSONObject().put("Importe", fee.getDouble("Importe")));
            if (reply.startsWith("OK"))
                reply += ". Crédito restante: " + balance.put("Saldo", balance.getDouble("Saldo") - fee.getDouble("Importe")).getDouble("Saldo") + " €";
            return JSONObject.quote(reply);
        });
        signed(s, "POST", PATH + "PostAnularClaseColectiva", (r, site) -> {
            JSONObject c = session(s, r.intParam("idClaseColectiva"));
            int at = c == null ? -1 : holder(c, "IDPersona", r.intParam("idPersona"));
            if (at < 0)
                return JSONObject.quote("ERROR|No tiene reservada esta clase");
            int hours = c.optInt("LimiteAnulacionHoras");
            if (LocalDateTime.now().plusHours(hours).isAfter(LocalDateTime.parse(c.getString("HoraInicio"))))
                return JSONObject.quote("KO|Solo se puede anular hasta " + hours + " horas antes de la clase");
            JSONObject freed = (JSONObject) c.getJSONArray("reservas").remove(at);
            // what the booking spent goes back
            for (JSONObject v : s.where("ownedVouchers", "IDBonoPersona", freed.optInt("IDBonoPersona", -1)))
                v.put("SesionesDisponibles", v.getInt("SesionesDisponibles") + 1);
            JSONObject balance = at(s, "creditBalances", "IDPersona", freed.getInt("IDPersona"), c.getInt("IDInstalacion"), null, null);
            if (freed.has("Importe") && balance != null)
                balance.put("Saldo", balance.getDouble("Saldo") + freed.getDouble("Importe"));
            return JSONObject.quote("OK|Reserva anulada");
        });
        for (String kind : new String[]{"actividad", "plaza"})
            s.route("GET", PATH + (kind.equals("plaza") ? "GetImagenTipoDePlaza" : "GetImagenActividadColectiva"), r -> {
                JSONObject image = at(s, "classImages", "id", r.intParam("id"), r.intParam("idInstalacion"), "Tipo", kind);
                return JSONObject.quote(image == null ? "ERROR" : image.getString("imagen"));
            });
        s.route("GET", "/api/staff/basicdata/(\\d+)", r -> {
            int site = r.intParam("installationid");
            if (!s.signed(r, ApiSecretBuilder.KeyScope.EspecificaCentro, site))
                return CenterServer.status(403, "");
            JSONObject w = at(s, "classStaff", "IDTrabajador", r.groups[0], site, null, null);
            return w == null || !w.has("imagen") ? CenterServer.status(404, "") : new JSONObject().put("nombre", w.getString("Nombre")).put("imagen", w.getString("imagen"));
        });
    }

    interface SiteHandler {
        Object handle(CenterServer.Request r, int site) throws Exception;
    }

    /** A route whose calls carry idInstalacion and that installation's key. */
    private static void signed(CenterServer s, String method, String path, SiteHandler handler) {
        s.route(method, path, r -> s.signed(r, ApiSecretBuilder.KeyScope.EspecificaCentro, r.intParam("idInstalacion"))
                ? handler.handle(r, r.intParam("idInstalacion")) : CenterServer.status(403, ""));
    }

    /** The days from the date on, each with its classes at the site as the person sees them; [] when none has any. */
    private static JSONArray timetable(CenterServer s, int site, LocalDate from, int days, int person, int type) throws Exception {
        JSONArray out = new JSONArray();
        boolean any = false;
        for (LocalDate day = from; day.isBefore(from.plusDays(days)); day = day.plusDays(1)) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject c : s.where("classSessions", "IDInstalacion", site))
                if (c.getString("HoraInicio").startsWith(day.toString()))
                    found.add(c);
            found.sort((a, b) -> a.optString("HoraInicio").compareTo(b.optString("HoraInicio")));
            JSONArray classes = new JSONArray();
            for (JSONObject c : found)
                classes.put(forMember(s, c, person, type));
            any |= !found.isEmpty();
            out.put(new JSONObject().put("fecha", day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))).put("clases", classes));
        }
        return any ? out : new JSONArray();
    }

    private static JSONObject forMember(CenterServer s, JSONObject c, int person, int type) throws Exception {
        int site = c.getInt("IDInstalacion"), at = holder(c, "IDPersona", person);
        JSONArray booked = c.getJSONArray("reservas");
        JSONObject zone = at(s, "classZones", "Zona", c.getInt("Zona"), site, null, null);
        JSONObject image = at(s, "classImages", "id", c.getInt("idImagen"), site, "Tipo", "actividad");
        JSONObject staff = at(s, "classStaff", "IDTrabajador", c.optInt("IDTrabajador", -1), site, null, null);
        JSONObject o = new JSONObject(c.toString());
        for (String own : new String[]{"IDInstalacion", "Dia", "Inicio", "Fin", "reservas", "TiposDeCliente", "LimiteAnulacionHoras"})
            o.remove(own);
        o.put("plazas", zone.has("plazas") ? zone.getJSONArray("plazas").length() : 0).put("nombreZona", zone.getString("nombreZona"))
                .put("TieneImagen", image != null).put("FechaModificacionImagen", image == null ? "" : image.getString("Fecha"))
                .put("TrabajadorTieneImagen", staff != null && staff.has("imagen")).put("NombreTrabajador", staff == null ? "" : staff.getString("Nombre"))
                .put("EstaReservadaPorLaPersona", at >= 0).put("ReservasHechas", booked.length()).put("razonReserva", refusal(c, type));
        if (at >= 0)
            o.put("PosicionListaDeEspera", Math.max(0, at - c.getInt("Capacidad") + 1))
                    .put("nombrePlaza", spotName(zone, booked.getJSONObject(at).optInt("idPlaza")));
        return o;
    }

    /** Books the person (a waiting-list place when full and the class keeps a list): "STATUS|message". */
    private static String book(CenterServer s, JSONObject c, int person, int spot, JSONObject paid) throws Exception {
        if (c == null)
            return "KO|La clase no existe";
        String refused = refusal(c, memberType(s, person));
        if (refused != null)
            return "KO|" + refused;
        if (holder(c, "IDPersona", person) >= 0)
            return "KO|Ya tiene reservada esta clase";
        if (spot > 0 && holder(c, "idPlaza", spot) >= 0)
            return "KO|La plaza elegida ya está ocupada";
        JSONArray booked = c.getJSONArray("reservas");
        boolean full = booked.length() >= c.getInt("Capacidad");
        if (full && !c.optBoolean("PermiteListaDeEspera"))
            return "KO|La clase está completa";
        booked.put(paid.put("IDPersona", person).put("idPlaza", spot));
        return full ? "OK|Está en la lista de espera, posición " + (booked.length() - c.getInt("Capacidad")) : "OK|Reserva realizada";
    }

    /** Why the client type can't book the class, or null. */
    private static String refusal(JSONObject c, int type) throws Exception {
        JSONArray types = c.optJSONArray("TiposDeCliente");
        for (int i = 0; types != null && i < types.length(); i++)
            if (types.getInt(i) == type)
                return null;
        return types == null ? null : "Clase reservada a otro tipo de abonado";
    }

    /** The first object of the data array with the field's value at the site (and the other field's value, if given). */
    private static JSONObject at(CenterServer s, String array, String field, Object value, int site, String other, Object is) {
        for (JSONObject o : s.where(array, field, value))
            if (o.optInt("IDInstalacion") == site && (other == null || String.valueOf(is).equals(o.optString(other))))
                return o;
        return null;
    }

    private static int memberType(CenterServer s, int person) throws Exception {
        for (JSONObject m : s.where("members", "IDPersona", person))
            return m.getJSONObject("TiposDeClientes").getInt("IDTipoDeCliente");
        return 0;
    }

    private static JSONObject session(CenterServer s, int id) {
        List<JSONObject> found = s.where("classSessions", "Id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String spotName(JSONObject zone, int spot) throws Exception {
        for (JSONObject p : list(zone.optJSONArray("plazas")))
            if (p.getInt("idPlaza") == spot)
                return p.getString("nombrePlaza");
        return "";
    }

    /** Index of the booking with that person or spot (beyond the capacity: the waiting list), or -1. */
    private static int holder(JSONObject c, String field, int value) throws Exception {
        JSONArray booked = c.getJSONArray("reservas");
        for (int i = 0; i < booked.length(); i++)
            if (booked.getJSONObject(i).optInt(field) == value)
                return i;
        return -1;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            out.add(array.optJSONObject(i));
        return out;
    }
}
