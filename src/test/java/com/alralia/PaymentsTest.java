/*
 * Drives the payments and receipt screens under Robolectric. Each test signs in, opens
 * PagosActivity from the menu or builds a screen from an Intent, and then checks three things: the
 * rows its RecyclerViews show, the activities it starts, and what the stub server has recorded in
 * server.calls or holds in its tables. Card payments go through TPVActivity using the payment and
 * pay helpers. In these tests the page ends on URL_OK.aspx when gateway.setPaid(true) ran first
 * and on URL_KO.aspx when it did not. The Gateway.Page shadow from @Config applies to every test
 * here.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.DetallesPagoActivity;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.TPVActivity;

import app.model.TpvOperation;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowToast;

import stub.Gateway;
import stub.PaymentsApi;
import tpv.TpvRequest;

/** PagosActivity and DetallesPagoActivity: payments, receipts and their PDF; TPVActivity's other callers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gateway.Page.class)
public class PaymentsTest extends PaymentsCase {
    /**
     * Set inside the waitFor lambda, which cannot assign a local variable; it keeps the Intent
     * that getNextStartedActivity returned, because a second call would return the one after it.
     */
    Intent opened;

    /**
     * Builds TPVActivity straight from an Intent carrying the tipoDePago and pagoViene extras,
     * with TPVOperacion added only when an operation is given. The cast means the operation must
     * be Parcelable, or the cast throws ClassCastException; setup() takes the screen through
     * create, start and resume.
     */
    private TPVActivity tpv(Object operation, int paymentType, int from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TPVActivity.class).putExtra("tipoDePago", paymentType)
                .putExtra("pagoViene", from);
        if (operation != null)
            intent.putExtra("TPVOperacion", (android.os.Parcelable) operation);
        return Robolectric.buildActivity(TPVActivity.class, intent).setup().get();
    }

    @Test
    public void paymentsAReceiptWithItsLinesAndTotalsAndItsPdf() throws Exception {
        signIn("ana@example.com", "secreto1");
        PagosActivity pagos = fromMenu("pagosPendientes", PagosActivity.class);
        RecyclerView done = pagos.findViewById(R.id.paymentsList);
        // The adapter is only set after the payments reply has arrived, so a null adapter means
        // the reply is still pending.
        waitFor("the payments", () -> done.getAdapter() != null);
        List<String> shown = rows(done);
        assertTrue(shown.toString(), shown.containsAll(List.of("05-05-2024 15:30", "Cuota mensual mayo", "35.00")));
        row(done, "Cuota mensual mayo").findViewById(R.id.invoice_id).performClick();
        Intent intent = shadowOf(pagos).getNextStartedActivity();
        // The tapped row's invoice_id starts the receipt screen with that payment's invoice id,
        // which is 3001 for the May fee.
        assertEquals(3001, intent.getIntExtra("idFactura", 0));

        DetallesPagoActivity receipt = Robolectric.buildActivity(DetallesPagoActivity.class, intent).setup().get();
        RecyclerView lines = receipt.findViewById(R.id.recyclerView);
        waitFor("the receipt", () -> lines.getAdapter() != null);
        shown = rows(lines);
        // The receipt lists its number, date, customer code, each line with its amount, the 21 VAT
        // rate, the base, tax and total, and the amount paid as "35.0 €" without the second
        // decimal.
        assertTrue(shown.toString(), shown.containsAll(List.of("R-2024/0001", "05/05/2024 15:30:00", "C-000012", "Cuota mensual", "24.79",
                "Alquiler de toalla", "4.13", "21", "28.92 €", "6.08 €", "35.00 €", "35.0 €")));
        // The action button sits in the last row of the receipt list, which is the row that
        // produces the PDF.
        lines.getChildAt(lines.getChildCount() - 1).findViewById(R.id.actionButton).performClick();
        waitFor("the PDF viewer", () -> (opened = shadowOf(receipt).getNextStartedActivity()) != null);
        // The started Intent wraps the actual viewer Intent in EXTRA_INTENT, and that inner Intent
        // carries the PDF type.
        Intent view = opened.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The file name is the receipt number with its slash removed: "R-2024/0001" becomes
        // "R-20240001.pdf" in the app's files directory.
        String pdf = new String(Files.readAllBytes(new File(receipt.getFilesDir(), "R-20240001.pdf").toPath()));
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("R-2024/0001"));

        // An invoice id the server does not know ends in a toast rather than a receipt.
        Robolectric.buildActivity(DetallesPagoActivity.class, new Intent().putExtra("idFactura", 9999)).setup();
        waitFor("the refusal", () -> "No se ha podido cargar el recibo".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkedPendingPaymentsArePaidByCard() throws Exception {
        signIn("ana@example.com", "secreto1");
        PagosActivity pagos = fromMenu("pagosPendientes", PagosActivity.class);
        RecyclerView pending = pagos.findViewById(R.id.pendingList);
        waitFor("the pending payments", () -> pending.getAdapter() != null);
        View payButton = pagos.findViewById(R.id.payPendingButton);
        // The pay button stays hidden until at least one pending row has been checked.
        assertEquals(View.GONE, payButton.getVisibility());
        row(pending, "Cuota junio").performClick();
        assertEquals(View.VISIBLE, payButton.getVisibility());
        payButton.performClick();
        TPVActivity tpv = payment(pagos);
        // Set before pay so that the gateway page finishes on the success URL.
        gateway.setPaid(true);
        assertTrue(pay(pagos, tpv).contains("URL_OK.aspx"));
        // The pending-payments request carries the checked payment's id (71) in paymentsList,
        // along with the person, installation and origin.
        assertTrue(server.calls.toString().contains("/api/person/12/pendingpayments?origen=1&paymentsList=71&installationid=100&paymentType=0"));
        // Once it is paid, the row leaves the pending list, while the unchecked "Pádel 2 horas"
        // stays there and the paid one moves to the payments list.
        waitFor("the pending payment paid", () -> !rows(pending).contains("Cuota junio"));
        assertTrue(rows(pending).contains("Pádel 2 horas"));
        assertTrue(rows(pagos.findViewById(R.id.paymentsList)).contains("Cuota junio"));
    }

    @Test
    public void checkedChargeNotesArePaidByCard() throws Exception {
        signIn("ana@example.com", "secreto1");
        PagosActivity pagos = fromMenu("pagosPendientes", PagosActivity.class);
        RecyclerView notes = pagos.findViewById(R.id.chargeNotesList);
        waitFor("the charge notes", () -> notes.getAdapter() != null);
        assertTrue(rows(notes).toString(), rows(notes).contains("03-06-2024 18:00")); // the 24-hour time
        row(notes, "Taquilla junio").performClick();
        // unpaid: the page ends on the failure URL and the note stays due
        pagos.findViewById(R.id.payPendingButton).performClick();
        // This first attempt runs without setPaid, so it ends on URL_KO.aspx.
        assertTrue(pay(pagos, payment(pagos)).contains("URL_KO.aspx"));
        assertTrue(server.calls.toString().contains("notasDeCargo=81&idInstalacion=100"));
        // After the failed payment, the charge note with ID 81 is still on the server exactly
        // once.
        assertEquals(1, server.where("chargeNotes", "ID", 81).size());
        // The same note is still checked, so the button pays it again, and this time the gateway
        // succeeds.
        pagos.findViewById(R.id.payPendingButton).performClick();
        TPVActivity tpv = payment(pagos);
        gateway.setPaid(true);
        assertTrue(pay(pagos, tpv).contains("URL_OK.aspx"));
        waitFor("the charge note paid", () -> !rows(notes).contains("Taquilla junio"));
        // A paid charge note is removed from the server's chargeNotes table and appears in the
        // payments list instead.
        assertTrue(server.where("chargeNotes", "ID", 81).isEmpty());
        assertTrue(rows(pagos.findViewById(R.id.paymentsList)).contains("Taquilla junio"));
    }

    @Test
    public void operationResultsAndPayPal() throws Exception {
        signIn("ana@example.com", "secreto1");
        // Each pair is a Resultado code and the message its dialog must show; each dialog's
        // positive button must then close the screen.
        String[][] results = {{"1", "Pago rechazado"}, {"-1", "Sin operación"}, {"3", "Error en el pago"}};
        for (String[] result : results) {
            // A TpvOperation built from JSON holding only Resultado makes TPVActivity show the
            // result dialog at once instead of a payment page.
            TPVActivity tpv = tpv(new TpvOperation("{\"Resultado\":" + result[0] + "}"), 0, 1);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains(result[1]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the screen closed", tpv::isFinishing);
        }

        // PayPal (1): the page of TPVActivity.pendingUrl, as the reservation screens set it
        JSONObject reply = PaymentsApi.order(server, 100, 12, 15.0, "Pádel 1 hora", 1, new JSONObject().put("Tipo", "reserva"));
        // The order reply's DS_MERCHANT_MERCHANTCODE field serves as the page URL that TPVActivity
        // loads.
        TPVActivity.pendingUrl = reply.getString("DS_MERCHANT_MERCHANTCODE");
        TpvRequest request = new TpvRequest();
        request.loadFromJson(reply.toString());
        // Payment type 1 with a TpvRequest loaded from the order reply; the status text shows that
        // the page is being processed.
        TPVActivity paypal = tpv(request, 1, 1);
        assertEquals("Procesando el pago...", ((TextView) paypal.findViewById(R.id.tpv_status)).getText().toString());
        gateway.setPaid(true);
        // a leave-page prompt of the page lets it go on and a script prompt is dismissed: its script does not stall
        WebView view = paypal.findViewById(R.id.tpv_webview);
        boolean[] left = {false};
        // The JsResult callback records whether the page was allowed to leave.
        page(paypal).getWebChromeClient().onJsBeforeUnload(view, TPVActivity.pendingUrl, "¿Salir?", new JsResult(r -> left[0] = r.getResult()));
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        page(paypal).getWebChromeClient().onJsPrompt(view, TPVActivity.pendingUrl, "Código", "", prompt);
        assertTrue(left[0] && shadowOf(prompt).wasCancelled());
        // gateway.finish returns the URL where the page ended; success also sets RESULT_OK, marks
        // the order "Pagada" and creates an invoice for its concept.
        assertTrue(gateway.finish(paypal.findViewById(R.id.tpv_webview)).contains("URL_OK.aspx"));
        assertEquals(Activity.RESULT_OK, shadowOf(paypal).getResultCode());
        assertEquals("Pagada", server.where("tpvOrders", "Concepto", "Pádel 1 hora").get(0).getString("Estado"));
        assertFalse(server.where("invoices", "FC", "Pádel 1 hora").isEmpty());
    }
}
