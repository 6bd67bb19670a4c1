/*
 * Robolectric tests that open the credit screen from the home menu and check the balance, the
 * history, the credit offers and buying credit by card through the stubbed gateway page. They use
 * the shared helpers: fromMenu opens the screen, payment and page catch the card screen and what
 * its WebView posted, and pay ends the gateway page and hands its result back to the credit
 * screen. The second test runs each background task inline and calls derecha(null) to reach the
 * next month after changing the server's offers.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.CreditoActivity;
import com.alralia.activity.TPVActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.Gateway;

/** CreditoActivity: the credit offers, balance and history; buying credit by card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gateway.Page.class)
public class CreditTest extends PaymentsCase {

    @Test
    public void offersHistoryAndBuyingCreditByCardInTheLegacyGatewayForm() throws Exception {
        // no TPV type (-1): the server prepares the gateway's own redirect form
        server.where("installations", "IDInstalacion", 100).get(0).getJSONObject("Configuracion").put("TipoTPV", -1);
        // The fixture user has 30.00 of credit before any purchase.
        signIn("ana@example.com", "secreto1");
        CreditoActivity credit = fromMenu("credito", CreditoActivity.class);
        TextView balance = credit.findViewById(R.id.balanceText);
        RecyclerView history = credit.findViewById(R.id.recyclerView);
        // waitFor polls until the condition holds, because the balance arrives from a background
        // request after the screen is set up.
        waitFor("the balance", () -> balance.getText().toString().equals("Saldo: 30.00€"));
        assertEquals("no credit bought this month", View.VISIBLE, credit.findViewById(R.id.emptyText).getVisibility());

        // the screen loads the offers twice (onCreate and onResume): buy once the last load is in
        TextView offer = credit.findViewById(R.id.selectedCreditText);
        // The click is inside the poll so it is retried: a click made while only the first load
        // has arrived can leave the offer text empty.
        waitFor("the credit offers", () -> {
            credit.findViewById(R.id.buyButton).performClick();
            return offer.length() > 0;
        });
        // The offer pays 20.0 and adds 2.0, so it gives 22.0 of credit that expires after 365
        // days.
        assertEquals("Crédito: 22.0€ (20.0 + 2.0)\n Caduca en 365 días", offer.getText().toString());
        credit.findViewById(R.id.payButton).performClick();
        TPVActivity tpv = payment(credit);
        Gateway.Page page = page(tpv);
        assertEquals(Gateway.URL, page.postedUrl);
        // The body must hold the signature, the merchant parameters and the signature version, in
        // that order.
        assertTrue(new String(page.postedData, StandardCharsets.UTF_8).matches("DS_SIGNATURE=.+&DS_MERCHANTPARAMETERS=.+&DS_SIGNATUREVERSION=HMAC_SHA256_V1"));
        // The server is sent the 20.0 paid, not the 22.0 credited.
        assertTrue(server.calls.toString().contains("importe=20.0&diasDeCaducidad=365&tipoDePago=0"));

        // A paid gateway ends the page on the OK address, which pay returns.
        gateway.setPaid(true);
        assertTrue(pay(credit, tpv).contains("URL_OK.aspx"));
        // 30.00 plus the 22.00 credited gives 52.00.
        waitFor("the new balance", () -> balance.getText().toString().equals("Saldo: 52.00€"));
        List<String> shown = rows(history);
        // The history shows the top-up for 20.00 and, separately, the 22.00 credited.
        assertTrue(shown.toString(), shown.contains("Recarga 20.00 €") && shown.contains("22.00 €"));
    }

    @Test
    public void aMonthWithoutOffersBuysTheTypedAmountAndTheNextWithOffersShowsThem() throws Exception {
        // each request runs in turn (the screen loads the offers twice on opening)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signIn("ana@example.com", "secreto1");
        CreditoActivity credit = fromMenu("credito", CreditoActivity.class);
        // Runs the queued main-thread work so the offers are in before buy is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        credit.findViewById(R.id.buyButton).performClick();
        TextView offer = credit.findViewById(R.id.selectedCreditText);
        assertEquals("Crédito: 22.0€ (20.0 + 2.0)\n Caduca en 365 días", offer.getText().toString());
        credit.onBackPressed();
        // next month no offers: the amount is typed
        JSONArray offers = server.data.getJSONArray("creditOffers");
        server.data.put("creditOffers", new JSONArray());
        credit.derecha(null);
        shadowOf(Looper.getMainLooper()).idle();
        credit.findViewById(R.id.buyButton).performClick();
        // With no offers the amount is typed instead of chosen.
        assertEquals(View.VISIBLE, credit.findViewById(R.id.amountInput).getVisibility());
        ((EditText) credit.findViewById(R.id.amountInput)).setText("15");
        credit.findViewById(R.id.payButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The typed 15 is sent as 15.0, and with no offer the expiry days are null.
        assertTrue(server.calls.toString(), server.calls.toString().contains("importe=15.0&diasDeCaducidad=null&tipoDePago=0"));
        // the month after has offers again: they are offered
        server.data.put("creditOffers", offers);
        credit.derecha(null);
        shadowOf(Looper.getMainLooper()).idle();
        credit.findViewById(R.id.buyButton).performClick();
        // With offers back the chooser returns and the typed input is hidden again.
        assertEquals(View.VISIBLE, credit.findViewById(R.id.amountSpinner).getVisibility());
        assertEquals(View.GONE, credit.findViewById(R.id.amountInput).getVisibility());
    }
}
