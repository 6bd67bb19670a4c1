/*
 * Shows a member's credit balance, credit history and purchasable credit packs for one month, and
 * starts a credit purchase that ends in a payment screen. A yyyyMM key in currentMonth drives the
 * loading. onCreate, onResume, the two arrow handlers and a successful payment result each call
 * fetchCreditConfig. Its CreditsLoadTask fetches JSON, and parseCreditJson fills creditList,
 * historyItems and balance before the views refresh. comprarCredito opens the purchase panel from
 * creditList, irTPV picks a payment type, makePayment runs PaymentTask, and that task's response
 * launches TPVActivity with request code 1001. The loaded flag gates comprarCredito: each
 * background request clears it, and only a complete parse sets it again.
 */
package com.alralia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.VoucherAdapter;
import app.family.FamilySelectorActivity;
import app.model.ApiUrls;
import app.model.CreditConfig;
import app.model.PersonHistoryItem;
import app.model.TpvOperation;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.alralia.gestores.ApiSecretBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

import tpv.LegacyTpvRequest;

public class CreditoActivity extends FamilySelectorActivity {

    /**
     * Replaced by a new list on every parse and handed to VoucherAdapter; an empty list switches
     * the screen to the empty view.
     */
    List historyItems;
    List creditList;
    /**
     * Pack chosen in the spinner; when null, makePayment falls back to the free amount typed in
     * amountEdit.
     */
    CreditConfig selectedCredit;
    public float balance;
    /**
     * True only after parseCreditJson has read packs, history and balance without error; both
     * tasks reset it on their background thread.
     */
    public boolean loaded=false;
    /**
     * Set when the purchase panel opens, so the back button closes the panel instead of leaving
     * the screen.
     */
    public boolean purchasePending=false;
    /**
     * Month key as yyyyMM, for example "202403"; characters 0-4 are the year and 4-6 the month.
     */
    String currentMonth;
    TextView balanceText;
    TextView monthText;
    TextView emptyText;
    TextView selectedItemText;
    EditText amountEdit;
    Button buyButton;
    Button payButton;
    MaterialSpinner amountSpinner;
    RecyclerView historyList;
    LinearLayout purchasePanel;
    ProgressBar progressBar;
    /**
     * Chosen in onCreate from the first entry of the locale list, and used to name the month in
     * the header.
     */
    java.util.Locale locale;

    private void showListView() {
        historyList.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        historyList.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    private void loadHistoryAdapter() {
        VoucherAdapter voucherAdapter = new VoucherAdapter(historyItems);
        historyList.setAdapter(voucherAdapter);
    }

    private void updateBalanceText() {
        // Formats with the default locale to two decimals, so a balance of 12.5 shows as "12.50"
        // or "12,50" with the prefix and a euro sign.
        balanceText.setText(getString( StringIds.balancePrefix ) + " " + String.format("%.02f", balance) + "€");
    }

    private void updateMonthLabel() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", locale);
        // For "202403" this gives year 2024 and month 3; the Date constructor takes years counted
        // from 1900, so it receives 124, 2 and 1.
        int year = Integer.parseInt(currentMonth.substring(0, 4));
        int month = Integer.parseInt(currentMonth.substring(4, 6));
        // Date months are zero-based, the key holds 01-12
        monthText.setText(dateFormat.format(new Date(year - 1900, month - 1, 1)));
    }

    /**
     * Splits currentMonth into month and year query values, adds a per-center secret key and runs
     * CreditsLoadTask, whose constructor shows the progress bar.
     */
    private void fetchCreditConfig() {
        String monthNumber = currentMonth.substring(4, 6);
        String yearNumber = currentMonth.substring(0, 4);
        String secretKey = new ApiSecretBuilder( ApiSecretBuilder.KeyScope.EspecificaCentro, this ).buildKey( InstallationState.installationId );
        String[] apiUrl = {
                "https://" + InstallationState.installationConfig.getHost()
                        + getString( StringIds.apiPath )
                        + "Creditos/GetConfiguracionCreditos?idInstalacion=" + InstallationState.installationId
                        + "&idPersona=" + InstallationState.getChainCode()
                        + "&mes=" + monthNumber
                        + "&anyo=" + yearNumber
                        + "&secretKey=" + secretKey
        };
        new CreditoActivity.CreditsLoadTask().execute(apiUrl);
    }

    /**
     * An expiryDays of -1 marks an amount with no expiry and is sent as the literal text "null";
     * the float amount goes out through its default string form, so 10 becomes "10.0".
     */
    private void startPurchase(float amount, int expiryDays, int paymentType) {
        String expiryDaysString;
        String secretKey = new ApiSecretBuilder( ApiSecretBuilder.KeyScope.EspecificaCentro, this ).buildKey( InstallationState.installationId );
        if (expiryDays != -1) {
            expiryDaysString = Integer.toString(expiryDays);
        } else {
            expiryDaysString = "null";
        }

        ApiUrls apiReference = new ApiUrls(getApplicationContext());

        String[] paymentUrl = {apiReference.buildCreditPurchaseUrl() +
                        "?idInstalacion=" + InstallationState.installationId
                        + "&idPersona=" + InstallationState.getChainCode()
                        + "&importe=" + amount
                        + "&diasDeCaducidad=" + expiryDaysString
                        + "&tipoDePago=" + paymentType
                        + "&secretKey=" + secretKey
        };
        new CreditoActivity.PaymentTask().execute(paymentUrl);
    }

    /**
     * Both lists are replaced before parsing, so a failure leaves them empty or partly filled, and
     * balance keeps its old value unless SaldoPersona is reached. Any missing key or bad value
     * ends in the error toast with loaded still false.
     */
    public void parseCreditJson(String jsonResponse) {
        creditList = new ArrayList();
        historyItems = new ArrayList();
        try {
            JSONObject creditJson = new JSONObject(jsonResponse);
            JSONArray creditArray = creditJson.getJSONArray("ListaConfiguracionCreditos");
            for (int i = 0; i < creditArray.length(); i++) {
                JSONObject creditItem = creditArray.getJSONObject(i);
                CreditConfig credit = new CreditConfig(creditItem);
                creditList.add(credit);
            }
            JSONArray historyArray = creditJson.getJSONArray("HistoricoPersona");
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject historyJson = historyArray.getJSONObject(i);
                PersonHistoryItem historyItem = new PersonHistoryItem(historyJson);
                historyItems.add(historyItem);
            }
            balance = (float) creditJson.getDouble("SaldoPersona");
            loaded = true;
        } catch (Exception e) {
            Toast.makeText(this, StringIds.errorParsingCredits, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog callback that ignores its arguments and pays with payment type 7.
     */
    private void payWithType7(DialogInterface dialogInterface, int which) {
        makePayment(7);
    }

    /**
     * Dialog callback that ignores its arguments and pays with payment type 0.
     */
    private void payWithType0(DialogInterface dialogInterface, int which) {
        makePayment(0);
    }


    /**
     * A selected pack sends its own amount and expiry. Otherwise the typed text is cleaned, so
     * "12,50 €" becomes "12.50" and then 12.5, and it is sent with no expiry. Zero, negative or
     * unparsable amounts hide the progress bar and show a toast. Blank text does nothing at all.
     */
    public void makePayment(int paymentType) {
        if (selectedCredit != null) {
            progressBar.setVisibility(View.VISIBLE);
            CreditConfig credit = selectedCredit;
            startPurchase(credit.amount, credit.expiryDays, paymentType);
        } else {
            if (!amountEdit.getText().toString().equalsIgnoreCase("")) {
                progressBar.setVisibility(View.VISIBLE);
                String cleanValue = amountEdit.getText().toString().replace("€", "").replace(",", ".").replaceAll("\\s+", "");
                try {
                    float amount = Float.parseFloat(cleanValue);
                    if (amount > 0) {
                        startPurchase(amount, -1, paymentType);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, StringIds.invalidAmount, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, StringIds.invalidAmount, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fills the spinner labels and the long descriptions in the same loop, so a spinner position
     * indexes both lists. The first pack is preselected. With no packs, selectedCredit is cleared
     * and the free amount field is shown instead of the spinner.
     */
    public void comprarCredito( android.view.View v ) {
        if ( loaded ) {
            boolean first = true;

            purchasePending = true;
            List priceDescriptions = new ArrayList();
            List priceLabels = new ArrayList();

            for ( CreditConfig credit : (List<CreditConfig>) creditList ) {
                if ( first ) {
                    selectedCredit = credit;
                    first = false;
                }

                // Built as the prefix, getTotal(), a euro sign, then the amount and bonus in
                // brackets; a 10.0 amount gives the spinner label "10.0€".
                String description = getString( StringIds.creditPrefix ) +
                        credit.getTotal() +
                        "€ (" +
                        credit.amount +
                        " + " +
                        credit.bonus +
                        ")";

                // Only packs with an expiry other than -1 get a second line with the number of
                // days.
                if ( credit.expiryDays != -1 ) {
                    description += "\n " + getString( StringIds.expiresIn ) + credit.expiryDays + getString( StringIds.daysSuffix );
                }

                priceDescriptions.add(description);
                priceLabels.add( credit.amount + "€" );
            }


            String[] priceLabelArray = (String[]) priceLabels.toArray( new String[priceLabels.size()] );

            if ( priceLabelArray.length > 0 ) {
                amountSpinner.setItems( priceLabelArray );
                // The listener captures this call's description list, so a later call that
                // rebuilds creditList also installs a new listener.
                amountSpinner.setOnItemSelectedListener( (view, position, id, item) -> onAmountSelected( priceDescriptions, view, position, id, (String) item ) );
                amountSpinner.setVisibility( View.VISIBLE );
                amountEdit.setVisibility( View.GONE );
            } else {
                selectedCredit = null;
                amountSpinner.setVisibility( View.GONE );
                amountEdit.setVisibility( View.VISIBLE );
            }

            // Shows the first description to match the pack preselected in the loop above.
            if ( priceDescriptions.size() > 0 ) {
                selectedItemText.setText( (CharSequence) priceDescriptions.get( 0 ) );
            }

            purchasePanel.setVisibility( View.VISIBLE );
        } else {
            Toast.makeText( this, getString( StringIds.creditsNotLoaded ),  Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Turns the label back into a float by removing the euro sign, so "10.0€" becomes 10.0, and
     * matches it against each pack amount. When two packs share an amount, the last one in
     * creditList is kept, while the text comes from the clicked position.
     */
    private void onAmountSelected( List priceDescriptions, MaterialSpinner view, int position, long id, String item ) {
        for ( CreditConfig credit : (List<CreditConfig>) creditList ) {
            if ( credit.amount == Float.parseFloat(item.replace("€", "") )) {
                selectedItemText.setText( (CharSequence) priceDescriptions.get( position ) );
                selectedCredit = credit;
            }
        }
    }

    /**
     * Moves one month forward and reloads that month from the server.
     */
    public void derecha(android.view.View v){
        currentMonth = shiftMonth(true);
        fetchCreditConfig();
    }

    /**
     * Hides the panel first. With the secondary TPV enabled, a dialog offers payment type 7 on the
     * positive button and type 0 on the neutral one; otherwise type 0 is used at once.
     */
    public void irTPV(android.view.View v){
        purchasePanel.setVisibility(View.GONE);

        if(InstallationState.installationConfig.isSecondaryTpvEnabled()) {
            AlertDialog.Builder payOptions = new AlertDialog.Builder(this);
            payOptions.setTitle( getString( StringIds.paymentMethodTitle ) );

            payOptions.setPositiveButton( getString( StringIds.paymentOptionAlternative ), this::payWithType7 );

            payOptions.setNeutralButton( getString( StringIds.paymentOptionDefault ), this::payWithType0 );

            payOptions.show();
        } else {
            makePayment(0);
        }
    }

    /**
     * Moves one month back and reloads that month from the server.
     */
    public void izquierda(android.view.View v){
        currentMonth = shiftMonth(false);
        fetchCreditConfig();
    }

    // Moves the yyyyMM key one month forward or back
    private String shiftMonth(boolean forward) {
        // Wraps across years: "202312" moved forward becomes month 13, so year 2024 and month 1,
        // giving "202401"; moving back from "202401" gives "202312". Months below 10 are padded
        // with a zero.
        int month = Integer.parseInt(currentMonth.substring(4, 6));
        int year = Integer.parseInt(currentMonth.substring(0, 4));
        if (forward) {
            month += 1;
        } else {
            month -= 1;
        }
        if (month > 12) {
            year += 1;
            month = 1;
        } else if (month < 1) {
            year -= 1;
            month = 12;
        }
        String monthString = month > 9 ? Integer.toString(month) : "0" + month;
        return year + monthString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code PaymentTask uses for TPVActivity. Only RESULT_OK closes the
        // panel and reloads, so the balance reflects the purchase; other results leave the screen
        // unchanged.
        if (requestCode == 1001 && resultCode == android.app.Activity.RESULT_OK) {
            purchasePanel.setVisibility(View.GONE);
            purchasePending = false;
            fetchCreditConfig();
        }
    }

    @Override
    public void onBackPressed(){
        // While the purchase panel is open, back only closes it and clears the flag.
        if(purchasePending){
            purchasePanel.setVisibility(View.GONE);
            purchasePending = false;
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views, colors, locale and currentMonth must all be set before fetchCreditConfig, because
        // that call and the month label read them.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityCredito);

        loadFamily();

        setTitle(InstallationState.installationConfig.getCenterName());
        balanceText = (TextView) findViewById(ViewIds.balanceText);
        monthText = (TextView) findViewById(ViewIds.headerText);
        emptyText = (TextView) findViewById(ViewIds.emptyText);
        selectedItemText = (TextView) findViewById(ViewIds.selectedCreditText);
        buyButton = (Button) findViewById(ViewIds.buyButton);
        payButton = (Button) findViewById(ViewIds.payButton);
        historyList = (RecyclerView) findViewById(ViewIds.recyclerView);
        purchasePanel = (LinearLayout) findViewById(ViewIds.purchasePanel);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        amountSpinner = (MaterialSpinner)findViewById(ViewIds.amountSpinner);
        amountEdit = (EditText)findViewById(ViewIds.amountInput);

        // RecyclerView shows nothing without a layout manager, so one is set before any adapter
        // arrives.
        historyList.setLayoutManager(new LinearLayoutManager(this));


        findViewById(ViewIds.leftArrow).setBackground( AppUtils.loadIcon( 15, getResources(), getApplicationContext() ) );
        findViewById(ViewIds.rightArrow).setBackground( AppUtils.loadIcon( 16, getResources(), getApplicationContext() ) );

         ((TextView)findViewById(ViewIds.titleText)).setTextColor(InstallationState.installationConfig.getTextColor());

         // Panel and button colors come from the installation config, so every center gets its own
         // theme.
         purchasePanel.setBackgroundColor(InstallationState.installationConfig.getAccentColor());

        amountSpinner.setTextColor(InstallationState.installationConfig.getTextColor());
        amountEdit.setTextColor(InstallationState.installationConfig.getTextColor());

        selectedItemText.setTextColor(InstallationState.installationConfig.getAccentColor());
        buyButton.setTextColor(InstallationState.installationConfig.getTextColor());
        buyButton.setBackgroundColor(InstallationState.installationConfig.getAccentColor());
        payButton.setTextColor(InstallationState.installationConfig.getTextColor());
        payButton.setBackgroundColor(InstallationState.installationConfig.getAccentColor());

        Calendar calendar = Calendar.getInstance();
        locale = java.util.Locale.getDefault();
        // Prefers the first entry of the locale list over Locale.getDefault when the list is not
        // empty.
        if( LocaleListCompat.getDefault().size() > 0 ) {
            locale = LocaleListCompat.getDefault().get(0);
        }

        // "yyy" prints the full year because only two letters truncate it, so a March 2024 date
        // yields "202403".
        SimpleDateFormat keyFormat = new SimpleDateFormat("yyyMM", locale);
        currentMonth = keyFormat.format(calendar.getTime());
        amountEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // onResume runs after this as well, so a first launch issues two credit requests.
        fetchCreditConfig();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the fetch, because the fetch builds its URL from InstallationState fields.
        InstallationState.init( this );

        fetchCreditConfig();
    }

    /**
     * A raw AsyncTask: execute receives the String[] itself as its varargs array, so the cast in
     * doInBackground holds. The constructor touches the progress bar, so the task must be created
     * on the UI thread.
     */
    class CreditsLoadTask extends AsyncTask {
        public CreditsLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String requestCredits( String... params ) {
            // Cleared before the request so comprarCredito refuses while data is in flight.
            loaded = false;
            return HttpUtils.getText(params[0]);
        }

        /**
         * A null result means the request failed, and the literal text "null" in any case means an
         * empty answer. Anything else is parsed, and a failed parse still refreshes the views and
         * shows the empty history view because historyItems is then empty.
         */
        protected void handleCredits(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(CreditoActivity.this, StringIds.emptyResponse, Toast.LENGTH_LONG).show();
                } else {
                    parseCreditJson(result);
                    updateBalanceText();
                    updateMonthLabel();
                    // At least one history entry is needed to show the list; otherwise the empty
                    // text takes its place.
                    if (historyItems.size() >= 1) {
                        loadHistoryAdapter();
                        showListView();
                    } else {
                        showEmptyView();
                    }

                }
            } else {
                Toast.makeText(CreditoActivity.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestCredits( (String[])objects );
        }

        @Override
        protected void onPostExecute( Object result ) {
            handleCredits( (String)result );
        }
    }

    class PaymentTask extends AsyncTask {
        public PaymentTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Sent as an HTTP PUT. Clearing loaded blocks a new purchase until the credits are fetched
         * again, after a successful payment result or on resume.
         */
        protected String requestPayment( String... params ) {
            loaded = false;
            return HttpUtils.httpPut(params[0]);
        }

        /**
         * Exactly "KO" means the payment gateway could not be reached. Any other non-null reply is
         * taken as the operation data for TPVActivity.
         */
        protected void handlePaymentResponse(String result) {
            progressBar.setVisibility( View.INVISIBLE );
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(CreditoActivity.this, StringIds.emptyResponse, Toast.LENGTH_LONG).show();
                } else if(result.equals("KO")) {
                    Toast.makeText(CreditoActivity.this, "No ha sido posible acceder a la pasarela de pago, contacta con tu centro", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        Log.e( "RECILAR", result);
                        Intent intent = new Intent( CreditoActivity.this, TPVActivity.class );
                        intent.putExtra("tipoDePago", 0);
                        intent.putExtra("pagoViene", 1);

                        // The legacy request wrapper is used only when the TPV id is -1 or lower
                        // and the tpvKey string is empty; otherwise TpvOperation wraps the reply.
                        if ( InstallationState.installationConfig.getTpvId() <= -1 && getString( StringIds.tpvKey ).isEmpty() )
                            intent.putExtra( "TPVOperacion", new LegacyTpvRequest(result) );
                        else
                            intent.putExtra( "TPVOperacion", new TpvOperation(result) );

                        // Request code 1001 is the one onActivityResult checks before reloading.
                        startActivityForResult( intent, 1001 );
                    } catch (Exception exc) {

                    }
                }
            } else {
                Toast.makeText(CreditoActivity.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestPayment( (String[])objects );
        }

        @Override
        protected void onPostExecute( Object result ) {
            handlePaymentResponse( (String)result );
        }
    }
}
