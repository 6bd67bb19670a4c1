package stub;

import com.alralia.gestores.ApiSecretBuilder;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reservations of courts and free activities: the member's reservations; the bookable activities
 * with their free hours and zones, prices, articles and payment permissions; the booking (paid by
 * card through PaymentsApi's order, by credit or vouchers, later, or free) and the cancel.
 */
class ReservationsApi {
    private static final ApiSecretBuilder.KeyScope SCOPE = ApiSecretBuilder.KeyScope.EspecificaCentro;

    interface Signed {
        Object handle(CenterServer.Request r, int site) throws Exception;
    }

    /** Calls that carry the key of their idInstalacion. */
    private static CenterServer.Handler signed(CenterServer s, Signed h) {
        return r -> s.signed(r, SCOPE, r.intParam("idInstalacion")) ? h.handle(r, r.intParam("idInstalacion")) : CenterServer.status(403, "");
    }

    static void register(CenterServer s) {
        s.route("GET", "/api/Reservas/GetDatosReservasXPersona", signed(s, (r, site) -> {
            JSONArray mine = new JSONArray(), bookable = new JSONArray();
            for (JSONObject o : s.where("reservations", "IDPersona", r.param("idPersona")))
                if (o.getInt("IDInstalacion") == site) {
                    // a card order the gateway settled pays its reservation
                    for (JSONObject order : s.where("tpvOrders", "Estado", "Pagada"))
                        if (order.getJSONObject("Efecto").optInt("IDReserva") == o.getInt("IDReserva"))
                            o.put("Pagada", true).put("TieneAcceso", true);
                    mine.put(new JSONObject(o, new String[]{"IDReserva", "IDInstalacion", "FechaInicio", "FechaFin", "NombreActividad", "Lugar", "Comentario", "Pagada", "TieneAcceso"}));
                }
            for (JSONObject a : activities(s, site))
                bookable.put(new JSONObject(a, new String[]{"IDActividadLibre", "Nombre", "Descripcion"}));
            return new JSONObject().put("listaReservasActivas", mine).put("listaActividadesAReservar", bookable);
        }));
        // a member may hold ReservasMaximasDia reservations of an activity a day; one who owes pending payments there is offered them
        s.route("GET", "/api/activities/(\\d+)/verification/", r -> {
            JSONObject a = s.where("freeActivities", "IDActividadLibre", r.groups[0]).get(0);
            int held = 0;
            for (JSONObject o : s.where("reservations", "IDPersona", r.param("personid")))
                if (o.getInt("IDActividadLibre") == a.getInt("IDActividadLibre") && o.getString("FechaInicio").startsWith(r.param("dateTime").substring(0, 10)))
                    held++;
            String text = held < a.getInt("ReservasMaximasDia") ? "" : "Ya tienes " + held + " reserva(s) de " + a.getString("Nombre") + " ese día";
            boolean owes = s.where("pendingPayments", "IDPersona", r.param("personid")).stream().anyMatch(p -> p.optInt("IDInstalacion") == r.intParam("installationid"));
            return new JSONObject().put("result", new JSONObject().put("texto", text).put("redireccionPagosPendientes", owes));
        });
        // the day's hours from the time asked, with the zones that still have a place
        s.route("GET", "/api/Reservas/GetReservasPosiblesXIDActividadYIDPersona", signed(s, (r, site) -> {
            JSONObject a = activity(s, site, r.intParam("idActividad"));
            if (a == null)
                return CenterServer.status(404, "");
            LocalDateTime from = LocalDateTime.parse(r.param("fechaHoraDeseada"), DateTimeFormatter.ofPattern("d-M-yyyy H:mm"));
            JSONArray hours = new JSONArray(), times = a.getJSONArray("Horas"), zones = a.getJSONArray("Zonas");
            for (int i = 0; ints(a.getJSONArray("DiasSemana")).contains(from.getDayOfWeek().getValue()) && i < times.length(); i++) {
                LocalDateTime hour = from.toLocalDate().atTime(LocalTime.parse(times.getString(i)));
                JSONArray free = new JSONArray();
                for (int z = 0; z < zones.length(); z++) {
                    JSONObject zone = zones.getJSONObject(z);
                    int taken = taken(s, zone.getInt("IDZona"), hour, 1);
                    if (taken < zone.getInt("SimultaneasTotal"))
                        free.put(new JSONObject(zone, new String[]{"IDZona", "NombreZona", "SimultaneasTotal"}).put("SimultaneasOcupadas", taken));
                }
                if (!hour.isBefore(from) && free.length() > 0)
                    hours.put(new JSONObject().put("hora", hour + ":00").put("listaZonas", free));
            }
            return hours;
        }));
        s.route("GET", "/api/Reservas/GetDetallesNuevaReservaXActividadYPersona", signed(s, (r, site) -> {
            JSONObject a = activity(s, site, r.intParam("idActividad"));
            if (a == null)
                return new JSONObject().put("puedeReservar", false).put("mensaje", "La actividad no se puede reservar aquí");
            JSONObject zone = zone(a, r.intParam("idZona"));
            if (taken(s, zone.getInt("IDZona"), LocalDateTime.parse(r.param("fechaHoraDeseada")), 1) >= zone.getInt("SimultaneasTotal"))
                return new JSONObject().put("puedeReservar", false).put("mensaje", "La hora elegida ya no está libre");
            JSONObject reply = new JSONObject(a, new String[]{"permitirPagosPendientes", "permitirPagarPaypal",
                    "permitirPagarTPV", "permitirPagarBonos", "permitirPagarBonosCuota", "listaPrecios", "listaArticulos"});
            return reply.put("puedeReservar", true).put("cantidadBonos", String.valueOf(sessions(vouchers(s, r.param("idPersona"), site, a, "Bonos"))))
                    .put("cantidadBonosCuota", String.valueOf(sessions(vouchers(s, r.param("idPersona"), site, a, "BonosCuota"))))
                    .put("cantidadCredito", String.format(java.util.Locale.ROOT, "%.2f", PaymentsApi.balance(s, site, r.intParam("idPersona")).getDouble("Saldo")));
        }));
        s.route("PUT", "/api/Reservas/PutIntentarReservarPistaContenedorTPV", signed(s, (r, site) -> book(s, r, site)));
        s.route("POST", "/api/Reservas/PostAnularReserva", signed(s, (r, site) -> {
            for (JSONObject o : s.where("reservations", "IDReserva", r.param("idReserva")))
                if (o.getInt("IDPersona") == r.intParam("idPersona") && o.getInt("IDInstalacion") == site) {
                    JSONArray all = s.data.getJSONArray("reservations");
                    for (int i = all.length() - 1; i >= 0; i--)
                        if (all.get(i) == o)
                            all.remove(i);
                    return new JSONObject().put("reservaRealizada", true).put("mensaje", "Se ha anulado la reserva de " + o.getString("NombreActividad"));
                }
            return new JSONObject().put("reservaRealizada", false).put("mensaje", "No se ha encontrado la reserva");
        }));
        // paying a reservation left pending: the card order for what it owes
        s.route("POST", "/api/activities/reservation/(\\d+)/pendingpayments", r -> {
            for (JSONObject o : s.where("reservations", "IDReserva", r.groups[0]))
                if (!o.getBoolean("Pagada") && o.getInt("IDPersona") == r.intParam("personID"))
                    return s.signed(r, SCOPE, o.getInt("IDInstalacion")) ? card(s, o, 0) : CenterServer.status(403, "");
            return CenterServer.status(404, "");
        });
        s.route("GET", "/api/activities/groups", r -> {
            JSONArray result = new JSONArray();
            for (JSONObject g : s.where("activityGroups", "IDInstalacion", r.param("installationid")))
                result.put(new JSONObject(g, new String[]{"idAgrupacion", "nombre", "color"}));
            return new JSONObject().put("result", result);
        });
        s.route("GET", "/api/activities/groups/(\\d+)/activities", r -> {
            JSONArray result = new JSONArray();
            for (JSONObject a : activities(s, r.intParam("installationid")))
                if (a.getString("IDAgrupacion").equals(r.groups[0]))
                    result.put(new JSONObject().put("idActividadLibre", a.get("IDActividadLibre")).put("idAgrupacion", a.get("IDAgrupacion"))
                            .put("nombre", a.get("Nombre")).put("colorHex", a.get("colorHex")));
            return new JSONObject().put("result", result);
        });
        s.route("GET", "/api/activities/(\\d+)/installations", r -> {
            JSONArray result = new JSONArray();
            for (int id : ints(s.where("freeActivities", "IDActividadLibre", r.groups[0]).get(0).getJSONArray("Instalaciones")))
                result.put(s.where("bookingSites", "idInstalacion", id).get(0));
            return new JSONObject().put("result", result);
        });
    }

    /**
     * The booking: the zone must be free for the duration and importeTotal the duration's price
     * (unless the member's sessions pay it: tieneBono, or a priceless duration with sessions booked
     * as free, 5) plus the articles chosen; vouchers (3), quota vouchers (6) or, when sessions pay,
     * either kind must cover the duration's sessions: the
     * member's vouchers of the kinds the activity takes (IDBonos, IDBonosCuota) and credit, in PaymentsApi.
     */
    private static Object book(CenterServer s, CenterServer.Request r, int site) throws Exception {
        JSONObject a = activity(s, site, r.intParam("idActividad")), price = null, zone = zone(a, r.intParam("IDZona"));
        JSONArray prices = a.getJSONArray("listaPrecios");
        for (int i = 0; i < prices.length(); i++)
            if (prices.getJSONObject(i).getInt("duracion") == r.intParam("duracion"))
                price = prices.getJSONObject(i);
        LocalDateTime start = LocalDateTime.parse(r.param("fechaHoraDeseada"));
        if (taken(s, zone.getInt("IDZona"), start, r.intParam("duracion")) >= zone.getInt("SimultaneasTotal"))
            return "\"ReservaOcupada\"";
        String code = r.param("tipoDePago");
        boolean sessions = "true".equals(r.param("tieneBono")) || code.equals("5") && price.isNull("importe") && !price.isNull("sesiones"), vouchers = code.equals("3") || code.equals("6");
        double total = sessions || price.isNull("importe") ? 0 : price.getDouble("importe");
        JSONArray articles = price.optJSONArray("listaSuplementos");
        List<String> chosen = Arrays.asList(r.param("idArticulos").split("\\|"));
        for (int i = 0; articles != null && i < articles.length(); i++)
            if (chosen.contains(articles.getJSONObject(i).getString("IDSuplemento")))
                total += articles.getJSONObject(i).getDouble("Importe");
        if (!vouchers && Math.abs(Double.parseDouble(r.param("importeTotal").replace(',', '.')) - total) > 0.005)
            return "\"ImporteIncorrecto\"";
        JSONObject credit = PaymentsApi.balance(s, site, r.intParam("idPersona"));
        String spend = null;
        for (String kind : code.equals("6") ? new String[]{"BonosCuota"} : code.equals("3") ? new String[]{"Bonos"} : sessions ? new String[]{"Bonos", "BonosCuota"} : new String[0])
            if (spend == null && !price.isNull(field(kind)) && a.optBoolean("permitirPagar" + kind) && sessions(vouchers(s, r.param("idPersona"), site, a, kind)) >= price.getDouble(field(kind)))
                spend = kind;
        if ((sessions || vouchers) && spend == null)
            return refused("No tienes bonos suficientes para esta reserva");
        double toPay = vouchers ? 0 : total;
        if (code.equals("2") && credit.getDouble("Saldo") < toPay)
            return "\"CreditoInsuficiente\"";
        if (!code.matches("[2356]") && !a.optBoolean(code.equals("4") ? "permitirPagosPendientes" : code.equals("1") ? "permitirPagarPaypal" : "permitirPagarTPV"))
            return refused("Esa forma de pago no está permitida");
        int left = spend == null ? 0 : price.getInt(field(spend));
        for (JSONObject v : vouchers(s, r.param("idPersona"), site, a, spend)) { // the sessions, from the member's vouchers in turn
            int used = Math.min(left, v.getInt("SesionesDisponibles"));
            v.put("SesionesDisponibles", v.getInt("SesionesDisponibles") - used);
            left -= used;
        }
        if (code.equals("2"))
            credit.put("Saldo", credit.getDouble("Saldo") - toPay);
        boolean paid = toPay == 0 || code.equals("2");
        JSONArray all = s.data.getJSONArray("reservations");
        int id = 600;
        for (int i = 0; i < all.length(); i++)
            id = Math.max(id, all.getJSONObject(i).getInt("IDReserva"));
        JSONObject o = new JSONObject().put("IDReserva", id + 1).put("IDPersona", r.intParam("idPersona")).put("IDInstalacion", site)
                .put("IDActividadLibre", a.get("IDActividadLibre")).put("IDZona", zone.get("IDZona")).put("FechaInicio", start + ":00")
                .put("FechaFin", start.plusMinutes(r.intParam("duracion")) + ":00").put("NombreActividad", a.get("Nombre")).put("Lugar", zone.get("NombreZona"))
                .put("Pagada", paid).put("TieneAcceso", paid).put("TipoDePago", code).put("Articulos", r.param("idArticulos")).put("Importe", toPay);
        all.put(o);
        if (code.matches("[017]") && !paid)
            return card(s, o, Integer.parseInt(code));
        return new JSONObject().put("status", "OK").put("reservaRealizada", true).put("mensaje", "Reserva de " + a.getString("Nombre") + " en "
                + zone.getString("NombreZona") + " el " + start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'a las' HH:mm")));
    }

    private static JSONObject card(CenterServer s, JSONObject o, int paymentType) throws Exception {
        return PaymentsApi.order(s, o.getInt("IDInstalacion"), o.getInt("IDPersona"), o.getDouble("Importe"), "Reserva de " + o.getString("NombreActividad"),
                paymentType, new JSONObject().put("Tipo", "reserva").put("IDReserva", o.getInt("IDReserva"))).put("status", "OK");
    }

    private static String field(String kind) {
        return kind.equals("Bonos") ? "sesiones" : "sesionesCuota";
    }

    private static JSONObject refused(String message) throws Exception {
        return new JSONObject().put("status", "KO").put("reservaRealizada", false).put("mensaje", message);
    }

    private static List<JSONObject> activities(CenterServer s, int site) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = s.data.getJSONArray("freeActivities");
        for (int i = 0; i < all.length(); i++)
            if (ints(all.getJSONObject(i).getJSONArray("Instalaciones")).contains(site))
                found.add(all.getJSONObject(i));
        return found;
    }

    private static JSONObject activity(CenterServer s, int site, int id) throws Exception {
        for (JSONObject a : activities(s, site))
            if (a.getInt("IDActividadLibre") == id)
                return a;
        return null;
    }

    private static JSONObject zone(JSONObject a, int id) throws Exception {
        JSONArray zones = a.getJSONArray("Zonas");
        for (int i = 0; i < zones.length(); i++)
            if (zones.getJSONObject(i).getInt("IDZona") == id)
                return zones.getJSONObject(i);
        return null;
    }

    /** The places of the zone held by reservations that overlap the minutes from start. */
    private static int taken(CenterServer s, int zone, LocalDateTime start, int minutes) throws Exception {
        int n = 0;
        for (JSONObject o : s.where("reservations", "IDZona", zone))
            if (LocalDateTime.parse(o.getString("FechaInicio")).isBefore(start.plusMinutes(minutes)) && LocalDateTime.parse(o.getString("FechaFin")).isAfter(start))
                n++;
        return n;
    }

    /** The member's usable vouchers at the site of the kinds the activity takes for "Bonos" (IDBonos) or "BonosCuota" (IDBonosCuota). */
    private static List<JSONObject> vouchers(CenterServer s, String person, int site, JSONObject a, String kind) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : s.where("ownedVouchers", "IDPersona", person))
            if (v.getInt("IDInstalacion") == site && a.has("ID" + kind) && ints(a.getJSONArray("ID" + kind)).contains(v.getInt("IDBono")) && PaymentsApi.usable(v))
                found.add(v);
        return found;
    }

    private static int sessions(List<JSONObject> vouchers) throws Exception {
        int n = 0;
        for (JSONObject v : vouchers)
            n += v.getInt("SesionesDisponibles");
        return n;
    }

    private static List<Integer> ints(JSONArray array) throws Exception {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getInt(i));
        return list;
    }
}
