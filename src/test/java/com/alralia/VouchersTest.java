/*
 * Drives BonosActivity under Robolectric against the stub centre server and card gateway inherited
 * from PaymentsCase, covering the owned vouchers, the vouchers for sale, and buying one by credit,
 * free or by card. Each test signs in, opens the screen from the menu and then the sale list with
 * the buy button. Both lists fill asynchronously, so tests wait on their adapters. Each purchase
 * is checked on screen through its dialogs, toasts and rows, and on the server through its stored
 * records and request log. dialogAfter lets a test wait for the next dialog by passing the one it
 * already holds.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.BonosActivity;
import com.alralia.activity.TPVActivity;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Gateway;

/** BonosActivity: the member's vouchers, and buying one by credit, free, or by card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gateway.Page.class)
public class VouchersTest extends PaymentsCase {
    /**
     * The screen under test and its two lists, set by openVouchersForSale or directly by a test
     * that signs in itself.
     */
    BonosActivity bonos;
    RecyclerView owned, forSale;

    /**
     * Order matters: the owned list must have an adapter before the buy button is pressed, and the
     * sale list is read only after its own adapter appears, so rows() never runs on an empty
     * RecyclerView.
     */
    private void openVouchersForSale() throws Exception {
        signIn("ana@example.com", "secreto1");
        bonos = fromMenu("bonos", BonosActivity.class);
        owned = bonos.findViewById(R.id.bonos_list);
        forSale = bonos.findViewById(R.id.buy_list);
        waitFor("the member's vouchers", () -> owned.getAdapter() != null);
        bonos.findViewById(R.id.buy_button).performClick();
        waitFor("the vouchers for sale", () -> forSale.getAdapter() != null);
    }

    /**
     * Polls until the newest dialog differs from previous, so passing null waits for any first
     * dialog and passing the open choice dialog waits for the one it leads to.
     */
    private AlertDialog dialogAfter(Object previous) throws Exception {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ownedVouchersWithTheirUsedSessionsAndBuyingOneByCredit() throws Exception {
        openVouchersForSale();
        List<String> shown = rows(owned);
        assertTrue(shown.toString(), shown.contains("Bono 10 baños"));
        // The member has an expired voucher on the server that must not appear among the owned
        // rows.
        assertFalse("expired voucher hidden", shown.contains("Bono verano"));
        row(owned, "Bono 10 baños").findViewById(R.id.details_button).performClick();
        String used = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The details dialog lists the used sessions with the 18:30 entry ahead of the 10:00
        // entry.
        assertTrue(used, used.contains("18:30 - Piscina") && used.indexOf("18:30 - Piscina") < used.indexOf("10:00 - Piscina"));

        // Opening the sale list shows the overlay that holds it.
        assertEquals(View.VISIBLE, bonos.findViewById(R.id.overlay_layout).getVisibility());
        List<String> sale = rows(forSale);
        assertTrue(sale.toString(), sale.containsAll(List.of("Bono 5 sesiones", "Entrada de prueba", "Bono anual")) && !sale.contains("Bono infantil"));
        row(forSale, "Bono 5 sesiones").performClick();
        AlertDialog choose = dialogAfter(null);
        // Without a second gateway configured, position 1 of the method list is the credit option.
        assertEquals("Crédito", choose.getListView().getAdapter().getItem(1));
        choose.getListView().performItemClick(null, 1, 1);
        AlertDialog result = dialogAfter(choose);
        assertTrue(texts(result.getWindow().getDecorView()).contains("Bono comprado correctamente"));
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the bought voucher", () -> rows(owned).contains("Bono 5 sesiones"));
        // Credit drops from 30 to 5 after the 25 € voucher: 30 - 25 = 5.
        assertEquals(5.0, server.where("creditBalances", "IDPersona", 12).get(0).getDouble("Saldo"), 0.001);
        // The request log records the purchase with voucher id 2, amount 25.0 and the payment code
        // that follows from the credit choice.
        assertTrue(server.calls.toString().contains("idBono=2&importe=25.0&tipoDePago=2"));
    }

    @Test
    public void aFreeVoucherIsConfirmedAndACardPaymentNeedsTheGateway() throws Exception {
        openVouchersForSale();
        row(forSale, "Entrada de prueba").performClick();
        // A free voucher asks only for confirmation, and its positive button leads on to the
        // payment screen.
        dialogAfter(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TPVActivity tpv = payment(bonos);
        // The free voucher reaches TPVActivity with payment code 5, and the main gateway shows its
        // status text.
        assertEquals(5, started.intent.getIntExtra("tipoDePago", -1));
        assertEquals("Procesando...", ((TextView) tpv.findViewById(R.id.tpv_status)).getText().toString());
        // The gateway ends on its success page, and the success toast follows.
        assertTrue(pay(bonos, tpv).contains("URL_OK.aspx"));
        assertEquals("Pago realizado correctamente", ShadowToast.getTextOfLatestToast());
        waitFor("the free voucher", () -> rows(owned).contains("Entrada de prueba"));

        // 300 € against 30 € of credit: the card is the only method, so no dialog; unpaid first
        bonos.findViewById(R.id.buy_button).performClick();
        row(forSale, "Bono anual").performClick();
        tpv = payment(bonos);
        // With the card as the only method, the gateway page is posted straight away, with no
        // choice dialog.
        assertEquals(Gateway.URL, page(tpv).postedUrl);
        // The gateway declines at first, ending on the failure page.
        assertTrue(pay(bonos, tpv).contains("URL_KO.aspx"));
        assertEquals("El pago no se ha completado", ShadowToast.getTextOfLatestToast());
        assertTrue(tpv.isFinishing());
        assertEquals("overlay closed after the failed payment", View.INVISIBLE, bonos.findViewById(R.id.overlay_layout).getVisibility());
        bonos.onBackPressed();
        assertFalse("back after a card payment stays on the screen", bonos.isFinishing());
        // The declined order stays on the server with state Denegada.
        assertEquals("Denegada", server.where("tpvOrders", "Concepto", "Bono anual").get(0).getString("Estado"));

        // From here on the gateway accepts, so buying the same voucher again completes.
        gateway.setPaid(true);
        bonos.findViewById(R.id.buy_button).performClick();
        row(forSale, "Bono anual").performClick();
        assertTrue(pay(bonos, payment(bonos)).contains("URL_OK.aspx"));
        waitFor("the paid voucher", () -> rows(owned).contains("Bono anual"));
        // The invoice records the full 300 € price with two decimals.
        assertEquals("300.00", server.where("invoices", "FC", "Bono anual").get(0).getString("Importe"));
    }

    @Test
    public void aFailedLoadOfTheVouchersForSaleIsAskedAgainAndARefusedPurchaseStaysClosed() throws Exception {
        // the centre's sale settings missing at first: the server fails the list
        JSONArray sale = server.data.getJSONArray("voucherSale");
        server.data.put("voucherSale", new JSONArray());
        signIn("ana@example.com", "secreto1");
        bonos = fromMenu("bonos", BonosActivity.class);
        bonos.findViewById(R.id.buy_button).performClick();
        waitFor("the failed list", () -> "No está permitido comprar bonos".equals(ShadowToast.getTextOfLatestToast()));
        // then there, but buying is not allowed
        server.data.put("voucherSale", sale);
        // sale is the same array put back, so changing its first object changes what the server
        // serves next.
        sale.getJSONObject(0).put("PermitirComprar", false);
        // The failed load already showed the same text, so only the toast count tells a fresh
        // refusal apart.
        int toasts = ShadowToast.shownToastCount();
        bonos.findViewById(R.id.buy_button).performClick();
        // datosCargados turning true shows the list was fetched again, not refused because of the
        // earlier failure.
        waitFor("the list asked for again", () -> bonos.datosCargados && ShadowToast.shownToastCount() > toasts);
        assertEquals("No está permitido comprar bonos", ShadowToast.getTextOfLatestToast());
        // The count is checked with no wait, so this refusal must come straight from the click.
        bonos.findViewById(R.id.buy_button).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("No está permitido comprar bonos", ShadowToast.getTextOfLatestToast());
        // The overlay with the sale list never opened.
        assertEquals(View.INVISIBLE, bonos.findViewById(R.id.overlay_layout).getVisibility());
    }

    @Test
    public void theChosenMethodSetsThePaymentCodeAndAWithdrawnVoucherIsRefused() throws Exception {
        // Enabling the secondary card gateway on installation 100 adds a third payment method.
        server.where("installations", "IDInstalacion", 100).get(0).getJSONObject("Configuracion").put("PermitirTPVSecundario", true);
        openVouchersForSale();
        row(forSale, "Bono 5 sesiones").performClick();
        AlertDialog choose = dialogAfter(null);
        assertEquals(3, choose.getListView().getAdapter().getCount());
        // The secondary gateway takes position 1, ahead of credit.
        assertEquals("Tarjeta (pasarela 2)", choose.getListView().getAdapter().getItem(1));
        choose.getListView().performItemClick(null, 1, 1);
        TPVActivity tpv = payment(bonos);
        // Choosing it starts TPVActivity with payment code 7, and the status text stays hidden,
        // unlike the main gateway's Procesando.
        assertEquals(7, started.intent.getIntExtra("tipoDePago", -1));
        assertEquals(View.INVISIBLE, tpv.findViewById(R.id.tpv_status).getVisibility());
        assertTrue(server.calls.toString().contains("importe=25.0&tipoDePago=7"));

        // The server drops its third voucher for sale while the screen still lists it, so buying
        // Bono anual afterwards must be refused.
        server.data.getJSONArray("vouchersForSale").remove(2);
        row(forSale, "Bono anual").performClick();
        // Passing choose makes the test wait for the new method dialog instead of taking the one
        // from the first purchase.
        dialogAfter(choose).getListView().performItemClick(null, 0, 0);
        waitFor("the refusal", () -> "El servidor no ha devuelto datos".equals(ShadowToast.getTextOfLatestToast()));
    }
}
