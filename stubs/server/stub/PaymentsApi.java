package stub;

import com.alralia.gestores.ApiSecretBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vouchers, credit, payments and the portal's token: the member's vouchers and those for sale,
 * credit offers, balance and history, invoices with their receipts (PDF), pending payments and
 * charge notes. A card payment becomes an order (tpvOrders) that the {@link Gateway} settles.
 * The member's vouchers (ownedVouchers) and credit (creditBalances) are the ones class and court
 * bookings spend too (ClassesApi, ReservationsApi).
 */
public class PaymentsApi {
    private static final String MOVIL = "https://localhost:8443/Movil/";

    static void register(CenterServer s) {
        s.route("GET", "/api/Bonos/GetBonosDisponiblesPersona", signed(s, r -> new JSONArray(mine(s, "ownedVouchers", r))));
        s.route("GET", "/api/Bonos/GetBonosParaComprar", signed(s, r -> {
            int installation = r.intParam("idInstalacion");
            JSONArray list = new JSONArray();
            for (JSONObject v : s.where("vouchersForSale", "IDInstalacion", installation))
                if (v.getJSONArray("TiposCliente").toString().matches(".*\\b" + r.param("idTipoCliente") + "\\b.*"))
                    list.put(v);
            return new JSONObject(s.where("voucherSale", "IDInstalacion", installation).get(0).toString())
                    .put("ListaBonos", list).put("Credito", balance(s, installation, r.intParam("idPersona")).getDouble("Saldo"));
        }));
        s.route("PUT", "/api/Bonos/PutComprarBonoContenedorTPV", signed(s, r -> {
            int installation = r.intParam("idInstalacion"), person = r.intParam("idPersona"), type = r.intParam("tipoDePago");
            JSONObject v = null;
            for (JSONObject o : s.where("vouchersForSale", "IDInstalacion", installation))
                if (o.getInt("Actividad") == r.intParam("idTipoDeActividad") && r.intParam("idBono") == o.getInt(o.getInt("Actividad") == 220 ? "IDBonoImporte" : "IDBono"))
                    v = o;
            if (v == null || v.getDouble("Importe") != Double.parseDouble(r.param("importe")))
                return CenterServer.status(404, "");
            double price = v.getDouble("Importe");
            if (type == 0 || type == 7)
                return order(s, installation, person, price, v.getString("Nombre"), type, new JSONObject().put("Tipo", "bono").put("IDBono", v.getInt("IDBono")));
            JSONObject balance = balance(s, installation, person);
            if (type != 2 || balance.getDouble("Saldo") < price)
                return new JSONObject().put("compraBonoRealizada", false).put("mensaje", type == 2 ? "No tienes crédito suficiente" : "Forma de pago no disponible");
            balance.put("Saldo", balance.getDouble("Saldo") - price);
            give(s, installation, person, v);
            return new JSONObject().put("compraBonoRealizada", true).put("mensaje", v.getString("Nombre") + " pagado con tu crédito");
        }));

        s.route("GET", "/api/Creditos/GetConfiguracionCreditos", signed(s, r -> {
            JSONArray history = new JSONArray();
            for (JSONObject h : mine(s, "creditHistory", r))
                if (h.getString("Fecha").startsWith(r.param("anyo") + "-" + r.param("mes")))
                    history.put(h);
            return new JSONObject().put("ListaConfiguracionCreditos", new JSONArray(s.where("creditOffers", "IDInstalacion", r.param("idInstalacion"))))
                    .put("HistoricoPersona", history).put("SaldoPersona", balance(s, r.intParam("idInstalacion"), r.intParam("idPersona")).getDouble("Saldo"));
        }));
        s.route("PUT", "/api/Creditos/PutComprarCreditoContenedorTPV", signed(s, r -> {
            double amount = Double.parseDouble(r.param("importe"));
            JSONObject effect = new JSONObject().put("Tipo", "credito").put("Importe", amount).put("Bonificacion", 0.0)
                    .put("DiasCaducidad", "null".equals(r.param("diasDeCaducidad")) ? -1 : r.intParam("diasDeCaducidad"));
            for (JSONObject offer : s.where("creditOffers", "IDInstalacion", r.param("idInstalacion")))
                if (offer.getDouble("Importe") == amount)
                    effect.put("Bonificacion", offer.getDouble("Bonificacion"));
            return amount <= 0 ? CenterServer.status(400, "")
                    : order(s, r.intParam("idInstalacion"), r.intParam("idPersona"), amount, "Recarga de crédito", r.intParam("tipoDePago"), effect);
        }));

        s.route("GET", "/api/Pagos/GetPagosXPersona", signed(s, r -> new JSONObject()
                .put("PagosRealizados", new JSONArray(mine(s, "invoices", r))).put("PagosPendientes", new JSONArray(mine(s, "pendingPayments", r)))
                .put("NotasDeCargo", new JSONArray(mine(s, "chargeNotes", r)))));
        s.route("GET", "/api/Pagos/GetDetallePagoRealizadoXID", signed(s, r -> {
            for (JSONObject i : s.where("invoices", "ID", r.param("idFactura")))
                if (i.getInt("IDInstalacion") == r.intParam("idInstalacion"))
                    return i;
            return CenterServer.status(404, "");
        }));
        s.route("GET", "/api/payment/receipt", r -> {
            for (JSONObject i : s.where("invoices", "ID", r.param("receipt")))
                if (i.getInt("IDInstalacion") == r.intParam("installationid") && i.getInt("IDPersona") == r.intParam("personid"))
                    return pdf(i);
            return CenterServer.status(404, "");
        });
        // card operations for pending payments (REST, no key) and for charge notes
        s.route("POST", "/api/person/(\\d+)/pendingpayments", r -> pay(s, "pendingPayments", r.intParam("installationid"),
                Integer.parseInt(r.groups[0]), r.param("paymentsList"), r.intParam("paymentType")));
        s.route("PUT", "/api/tpv/PutGenerarOperacionYContenedorTPV", signed(s, r -> pay(s, "chargeNotes", r.intParam("idInstalacion"),
                r.intParam("idPersona"), r.param("notasDeCargo"), r.intParam("tipoDePago"))));

        // the portal's token, by NIF, nick or e-mail and password, or by person id; the portal's receipts
        s.route("POST", "/api/login/", r -> {
            JSONObject body = r.json();
            for (JSONObject m : s.where("members", "IDInstalacion", body.getInt("idInstallation")))
                if (Arrays.asList(m.optString("Nif"), m.optString("Nick"), m.optString("Email")).contains(body.getString("NifNickEmail"))
                        && m.getString("Password").equals(body.getString("password")))
                    return token(s, m);
            return CenterServer.status(401, "");
        });
        s.route("POST", "/api/login/byid", r -> {
            for (JSONObject m : s.where("members", "IDPersona", r.param("personid")))
                if (m.getInt("IDInstalacion") == r.intParam("idInstallation"))
                    return token(s, m);
            return CenterServer.status(404, "");
        });
        s.route("GET", "/portal/micuenta/imprimirrecibo", r -> {
            List<String> auth = r.headers.get("Authorization");
            for (JSONObject t : s.where("portalTokens", "Token", auth == null ? "" : auth.get(0).replace("Bearer ", "")))
                for (JSONObject i : s.where("invoices", "ID", r.param("id")))
                    if (i.getInt("IDPersona") == t.getInt("IDPersona"))
                        return pdf(i);
            return CenterServer.status(401, "");
        });
    }

    /**
     * A card order and the reply that sends the member to the gateway: the signed redirect form
     * when the member's centre has no TPV type (TipoTPV -1 or less), else a TpvOperation (Resultado,
     * Url, Cuerpo); for PayPal (1) the gateway page's address under DS_MERCHANT_MERCHANTCODE. A
     * free order is settled at once and its page is the merchant's OK page. The effect (Tipo
     * "bono", "credito", "pendingPayments", "chargeNotes", or another area's) applies when paid.
     */
    public static JSONObject order(CenterServer s, int installation, int person, double amount, String concept, int paymentType, JSONObject effect) throws Exception {
        if (!s.data.has("tpvOrders"))
            s.data.put("tpvOrders", new JSONArray());
        String id = String.format(Locale.ROOT, "%012d", s.data.getJSONArray("tpvOrders").length() + 1), ok = MOVIL + "URL_OK.aspx?pedido=" + id;
        JSONObject order = new JSONObject().put("Pedido", id).put("IDInstalacion", installation).put("IDPersona", person)
                .put("Importe", amount).put("Concepto", concept).put("Estado", "Pendiente").put("Efecto", effect);
        s.data.getJSONArray("tpvOrders").put(order);
        JSONObject form = Gateway.form(new JSONObject().put("DS_MERCHANT_ORDER", id).put("DS_MERCHANT_AMOUNT", String.valueOf(Math.round(amount * 100)))
                .put("DS_MERCHANT_CURRENCY", "978").put("DS_MERCHANT_MERCHANTCODE", "999008881").put("DS_MERCHANT_TERMINAL", paymentType == 7 ? "2" : "1")
                .put("DS_MERCHANT_URLOK", ok).put("DS_MERCHANT_URLKO", MOVIL + "URL_KO.aspx?pedido=" + id));
        if (amount == 0)
            settle(s, order);
        if (paymentType == 1)
            return new JSONObject().put("DS_MERCHANT_MERCHANTCODE", Gateway.URL + "?" + Gateway.query(form));
        int centre = s.where("members", "IDPersona", person).get(0).getInt("IDInstalacion"); // the member's own, whose settings the app reads
        if (s.where("installations", "IDInstalacion", centre).get(0).getJSONObject("Configuracion").optInt("TipoTPV", -1) <= -1)
            return form;
        return new JSONObject().put("Resultado", 0).put("Url", amount == 0 ? ok : Gateway.URL).put("Cuerpo", Gateway.query(form));
    }

    /** The order is paid: its effect applies and, for an amount, an invoice is issued. */
    static void settle(CenterServer s, JSONObject order) throws Exception {
        order.put("Estado", "Pagada");
        int installation = order.getInt("IDInstalacion"), person = order.getInt("IDPersona");
        double amount = order.getDouble("Importe");
        JSONObject e = order.getJSONObject("Efecto");
        String type = e.getString("Tipo");
        if (type.equals("bono"))
            give(s, installation, person, s.where("vouchersForSale", "IDBono", e.getInt("IDBono")).get(0));
        if (type.equals("credito")) {
            JSONObject balance = balance(s, installation, person);
            double credit = e.getDouble("Importe") + e.getDouble("Bonificacion");
            balance.put("Saldo", balance.getDouble("Saldo") + credit);
            s.data.getJSONArray("creditHistory").put(new JSONObject().put("IDPersona", person).put("IDInstalacion", installation)
                    .put("Fecha", LocalDate.now().toString()).put("Nombre", "Recarga " + money(e.getDouble("Importe")) + " €").put("Importe", money(credit))
                    .put("FechaCaducidad", e.getInt("DiasCaducidad") < 0 ? "" : LocalDate.now().plusDays(e.getInt("DiasCaducidad")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                    .put("Codigo", "CR-" + order.getString("Pedido").substring(8)));
        }
        JSONArray items = e.has("IDs") ? s.data.getJSONArray(type) : new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--)
            if (e.getJSONArray("IDs").toString().matches(".*\\b" + items.getJSONObject(i).getInt("ID") + "\\b.*"))
                items.remove(i);
        if (amount == 0)
            return;
        JSONArray invoices = s.data.getJSONArray("invoices");
        int id = 3001 + invoices.length();
        double base = Math.round(amount / 1.21 * 100) / 100.0;
        invoices.put(new JSONObject().put("ID", id).put("IDPersona", person).put("IDInstalacion", installation).put("Importe", money(amount))
                .put("FC", order.getString("Concepto")).put("Fecha", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")))
                .put("Recibo", "R-" + LocalDate.now().getYear() + "/" + String.format(Locale.ROOT, "%04d", id - 3000))
                .put("CodigoCliente", String.format(Locale.ROOT, "C-%06d", person)).put("Iva", 21).put("BaseImponible", (int) Math.round(base))
                .put("ListaConceptos", new JSONArray().put(new JSONObject().put("Concepto", order.getString("Concepto")).put("Base", money(base))))
                .put("ListaIva", new JSONArray().put(new JSONObject().put("Iva", "21").put("Base", money(base))
                        .put("Subtotal", money(amount - base)).put("Importe", money(amount)))));
    }

    /** A card order for the listed pending payments or charge notes of the person; none of them: no operation. */
    private static Object pay(CenterServer s, String array, int installation, int person, String ids, int paymentType) throws Exception {
        double amount = 0;
        JSONArray paid = new JSONArray();
        StringBuilder concept = new StringBuilder();
        for (String id : ids.split(","))
            for (JSONObject item : s.where(array, "ID", id.trim()))
                if (item.getInt("IDPersona") == person && item.getInt("IDInstalacion") == installation) {
                    amount += item.getDouble("Importe");
                    paid.put(item.getInt("ID"));
                    concept.append(concept.length() > 0 ? ", " : "").append(item.getString("Nombre"));
                }
        return paid.length() == 0 ? new JSONObject().put("Resultado", -1)
                : order(s, installation, person, amount, concept.toString(), paymentType, new JSONObject().put("Tipo", array).put("IDs", paid));
    }

    private static void give(CenterServer s, int installation, int person, JSONObject v) throws Exception {
        JSONArray owned = s.data.getJSONArray("ownedVouchers");
        owned.put(new JSONObject().put("IDPersona", person).put("IDInstalacion", installation).put("IDBono", v.getInt("IDBono"))
                .put("IDBonoPersona", 501 + owned.length()).put("Actividad", v.getInt("Actividad")).put("Nombre", v.getString("Nombre"))
                .put("Descripcion", v.opt("Descripcion")).put("FechaCaducidad", LocalDate.now().plusDays(v.getInt("DiasCaducidad")) + "T23:59:59")
                .put("SesionesTotales", v.getInt("SesionesTotales")).put("SesionesDisponibles", v.getInt("SesionesTotales")));
    }

    /** Sessions left and not past its expiry date. */
    static boolean usable(JSONObject voucher) throws Exception {
        return voucher.getInt("SesionesDisponibles") > 0 && LocalDateTime.parse(voucher.getString("FechaCaducidad")).isAfter(LocalDateTime.now());
    }

    /** The member's credit at the installation (a record at 0 when there is none yet). */
    static JSONObject balance(CenterServer s, int installation, int person) throws Exception {
        for (JSONObject b : s.where("creditBalances", "IDPersona", person))
            if (b.getInt("IDInstalacion") == installation)
                return b;
        JSONObject b = new JSONObject().put("IDPersona", person).put("IDInstalacion", installation).put("Saldo", 0.0);
        s.data.getJSONArray("creditBalances").put(b);
        return b;
    }

    private static List<JSONObject> mine(CenterServer s, String array, CenterServer.Request r) {
        List<JSONObject> found = s.where(array, "IDPersona", r.param("idPersona"));
        found.removeIf(o -> !r.param("idInstalacion").equals(String.valueOf(o.optInt("IDInstalacion"))));
        return found;
    }

    private static Object token(CenterServer s, JSONObject member) throws Exception {
        String token = UUID.randomUUID().toString();
        if (!s.data.has("portalTokens"))
            s.data.put("portalTokens", new JSONArray());
        s.data.getJSONArray("portalTokens").put(new JSONObject().put("Token", token).put("IDPersona", member.getInt("IDPersona")));
        return JSONObject.quote(token);
    }

    private static CenterServer.Reply pdf(JSONObject invoice) throws Exception {
        return new CenterServer.Reply(200, "%PDF-1.4\n% Recibo " + invoice.getString("Recibo") + " - " + invoice.getString("FC") + " - "
                + invoice.getString("Importe") + " EUR\n%%EOF\n", "application/pdf");
    }

    /** The handler, for requests that carry the installation's key (idInstalacion); others get 403. */
    private static CenterServer.Handler signed(CenterServer s, CenterServer.Handler h) {
        return r -> r.param("idInstalacion") != null && s.signed(r, ApiSecretBuilder.KeyScope.EspecificaCentro, r.intParam("idInstalacion"))
                ? h.handle(r) : CenterServer.status(403, "");
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
