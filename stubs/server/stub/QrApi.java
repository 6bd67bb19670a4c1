package stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Access QR codes: the member's last access at the reader, the entitlements that carry a QR (fees,
 * vouchers, bookings; expired ones are left out) and the QR image of one entitlement, a PNG in
 * Base64 drawn from the entitlement the app posts back.
 */
class QrApi {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[][] LISTS = {{"cuota", "cuotasQR"}, {"bono", "bonosQR"}, {"reserva", "reservasQR"}};

    static void register(CenterServer s) {
        // code 10 with the latest access of the member at the installation in the access log (AccountApi's), 80 when there is none
        s.route("GET", "/api/access/last", r -> {
            int installation = r.intParam("installationid");
            if (s.member(installation, r.param("personid")) == null)
                return CenterServer.status(404, "");
            JSONObject last = null;
            for (JSONObject a : s.where("accesses", "IDPersona", r.param("personid")))
                if (a.getInt("IDInstalacion") == installation && (last == null || when(a).isAfter(when(last))))
                    last = a;
            if (last == null)
                return new JSONObject().put("code", 80).put("result", JSONObject.NULL);
            return new JSONObject().put("code", 10).put("result", new JSONObject().put("fecha", last.getString("Fecha"))
                    .put("hora", last.getString("Hora")).put("mensaje", last.getString("Mensaje")));
        });
        s.route("GET", "/api/access/qrcode/byid", r -> {
            int installation = r.intParam("installationid");
            if (s.member(installation, r.param("personid")) == null)
                return CenterServer.status(404, "");
            JSONObject result = new JSONObject();
            List<JSONObject> centre = s.where("qrCentres", "IDInstalacion", installation);
            result.put("mostrarQRPersonal", !centre.isEmpty() && centre.get(0).getBoolean("MostrarQRPersonal"));
            for (String[] list : LISTS)
                result.put(list[1], new JSONArray());
            for (JSONObject e : s.where("qrEntitlements", "IDPersona", r.param("personid")))
                for (String[] list : LISTS)
                    if (e.getInt("IDInstalacion") == installation && e.getString("tipo").equals(list[0]) && current(e))
                        result.getJSONArray(list[1]).put(e);
            return new JSONObject().put("result", result);
        });
        // the body is an entitlement as byid gave it; the code names installation, member, kind and id
        s.route("POST", "/api/access/qrcode/bytype", r -> {
            JSONObject posted = r.json();
            for (JSONObject e : s.where("qrEntitlements", "id", posted.opt("id")))
                if (e.getString("tipo").equals(posted.optString("tipo")) && e.getInt("IDPersona") == posted.optInt("IDPersona")
                        && e.getInt("IDInstalacion") == posted.optInt("IDInstalacion") && current(e))
                    return new JSONObject().put("result", png(e.getInt("IDInstalacion") + "|" + e.getInt("IDPersona")
                            + "|" + e.getString("tipo") + "|" + e.get("id")));
            return CenterServer.status(404, "");
        });
    }

    private static LocalDateTime when(JSONObject access) throws Exception {
        return LocalDateTime.of(LocalDate.parse(access.getString("Fecha"), DAY),
                LocalTime.parse(access.getString("Hora"), HOUR));
    }

    /** Not past its end date. */
    private static boolean current(JSONObject e) throws Exception {
        return e.isNull("fechaFin") || LocalDateTime.parse(e.getString("fechaFin")).isAfter(LocalDateTime.now());
    }

    private static String png(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
