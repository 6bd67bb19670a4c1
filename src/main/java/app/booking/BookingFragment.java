/*
 * Shows the details of one activity slot, lets the user pick a duration and optional articles, and
 * sends a booking with a chosen payment method. When the arguments carry only a summary, onCreate
 * starts DetailLoadTask, which fetches durations, prices, articles, vouchers and credit, fills the
 * ActivityDetail and draws the first slot. showSlot renders one duration, and fillDurationSpinner
 * builds the duration choices whose selection calls showSlot again. The book button runs
 * showPaymentDialog, which totals the order and either books a zero total at once or offers the
 * allowed payment methods; startPayment then sends a PUT through BookingTask, whose reply opens
 * TPVActivity or shows a result dialog. All these steps share detail, articleAdapter and the view
 * fields, so onCreateView must have bound the views before any slot is drawn.
 */
package app.booking;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.TPVActivity;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.ApiSecretBuilder;

import app.adapter.CheckableItemAdapter;
import app.data.ActivityDetail;
import app.data.Supplement;
import app.data.SupplementGroup;
import app.data.SupplementOption;
import app.model.ApiUrls;
import app.model.TpvOperation;
import app.network.HttpUtils;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.theme.InstallationState;
import tpv.LegacyTpvRequest;
import tpv.TpvRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the listener of CheckableItemAdapter, so ticking or unticking an article re-prices
 * the booking in onSelectionChanged.
 */
public class BookingFragment extends Fragment implements CheckableItemAdapter.OnSelectionChangedListener {

    private TextView dateText;
    private TextView timeText;
    private TextView instructorText;
    private TextView nameText;
    private TextView descriptionText;
    private TextView priceText;
    private RecyclerView articlesList;
    private TextView durationText;
    private Spinner durationSpinner;
    /**
     * Stays null until it comes from the arguments or from a DetailLoadTask that returned at least
     * one duration. showSlot, showPaymentDialog and onSelectionChanged read detail.groups without
     * a null check, so they depend on it being set.
     */
    private ActivityDetail detail;
    /**
     * Installation id from the "idInstalaicon" argument. It goes into both the detail request and
     * the booking URL, and it is the input of the secret key in both.
     */
    private int centerId;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    /**
     * Rebuilt by showSlot for each duration. showPaymentDialog reads its selected items, so the
     * dialog prices whatever article list the current duration shows.
     */
    private CheckableItemAdapter articleAdapter ;
    /**
     * Holds the spinner position last drawn through the listener; -1 means none yet, so the first
     * selection event always draws. It stops repeated events for the same position from redrawing
     * the slot.
     */
    int selectedIndex = -1;
    /**
     * Parsed from detail.startDateTime in showSlot, where it is the base to which the duration's
     * minutes are added.
     */
    Date startDate;


    //Variables para formatear las fechas con el formato esperado
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * These patterns use the device's default locale, so the weekday and month names follow the
     * device language. dayFormat yields text such as "monday, 05" before showSlot capitalises it.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Static, so every instance shares it, and it holds the location of the detail most recently
     * passed to newInstance. showSlot shows it when detail.location is empty.
     */
    private static String centerName;

    /**
     * Builds the duration labels from detail.groups and installs them with a selection listener
     * that redraws the slot. With no detail or no groups the spinner gets an empty adapter;
     * onCreateView calls it that way before data arrives. showSlot calls it again for duration 0
     * once data exists.
     */
    private void fillDurationSpinner() {

        String[] spinnerArray = new String[0];

        if (detail != null )
            if (detail.groups != null ) {
                spinnerArray = new String[detail.groups.size()];

                int index = 0;
                for (SupplementGroup duration : detail.groups) {
                    // Labels read "<minutes> min[ - <price> €][ - <n> sesiones]".
                    // showPaymentDialog splits them on '-' to read the minutes back, so the
                    // minutes must come first.
                    spinnerArray[index] = duration.minutes + " min";

                    // A price of -1 marks a null "importe" from DetailLoadTask. For example, 60
                    // minutes at 12.5 gives "60 min - 12.5 €".
                    if (duration.price >= 0) {
                        spinnerArray[index] += " - " + duration.price + " €";
                    }

                    // Session counts appear only on durations without supplements, and only when
                    // the user holds quota vouchers or vouchers. The quota
                    // count takes precedence.
                    if (duration.quotaSessions > 0 && detail.quotaVoucherCount > 0 && duration.supplements.size() == 0)
                        spinnerArray[index] += " - " + duration.quotaSessions + " sesiones";
                    else if (duration.sessions > 0 && detail.voucherCount > 0 && duration.supplements.size() == 0)
                        spinnerArray[index] += " - " + duration.sessions + " sesiones";


                    index++;
                }

            }

        // Setting a new adapter replaces the previous one and moves the spinner selection back to
        // the first entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_spinner_item, spinnerArray
                );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);

        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // The new adapter also reports a selection of its first entry. Comparing with
                // selectedIndex lets only a change of position reach showSlot.
                if (selectedIndex != i) {
                    showSlot(i);
                    selectedIndex = i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With a single duration the spinner is hidden and its minutes follow the label text.
        if (spinnerArray.length == 1) {
            durationSpinner.setVisibility(View.GONE);

            // detail.groups.get(0) can be read here because a single label means detail and its
            // groups were present.
            durationText.setText(String.format("%s %s min", getString(StringIds.durationLabel), detail.groups.get(0).minutes));
        }

    }


    /**
     * Maps the tapped dialog entry to the numeric payment type the booking call sends, then
     * applies the voucher rules before calling startPayment. Labels are matched with contains
     * because the credit and voucher entries carry appended amounts. Later checks win when one
     * label contains another's text. The dialog is dismissed whether or not the choice was
     * accepted.
     */
    private void onPaymentMethodChosen(
            String[] options,
            String articlePart,
            String durationMinutes,
            double totalAmount,
            DialogInterface dialog,
            int which) {

        String selectedOption = options[which];
        // Codes: 0 TPV, 7 secondary TPV, 1 PayPal, 2 credit, 3 vouchers, 4 pending, 6 quota
        // vouchers. Only showPaymentDialog uses 5, for a zero total.
        int paymentType = -1;

        if (selectedOption.contains(getString(StringIds.paymentOptionTpv))) paymentType = 0;
        if (selectedOption.contains(getString(StringIds.paymentOptionSecondaryTpv))) paymentType = 7;
        if (selectedOption.contains(getString(StringIds.paymentOptionPaypal))) paymentType = 1;
        if (selectedOption.contains(getString(StringIds.paymentOptionVouchers))) paymentType = 3;
        if (selectedOption.contains(getString(StringIds.paymentOptionCredit))) paymentType = 2;
        if (selectedOption.contains(getString(StringIds.paymentOptionPending))) paymentType = 4;
        if (selectedOption.contains(getString(StringIds.paymentOptionQuotaVouchers))) paymentType = 6;
        boolean choiceRejected = false;

        // Neither kind of voucher can be combined with articles. Each kind also needs at least one
        // voucher: voucherCount holds "cantidadBonos" and quotaVoucherCount holds "cantidadBonosCuota".
        if ((paymentType == 3 || paymentType == 6) && articlePart.length() > 0) {
            choiceRejected = true;
            Toast.makeText(getContext(), StringIds.vouchersWithArticlesNotAllowed, Toast.LENGTH_LONG).show();
        } else if (paymentType == 3 && detail.voucherCount < 1) {
            choiceRejected = true;
            Toast.makeText(getContext(), StringIds.notEnoughVouchers, Toast.LENGTH_LONG).show();
        } else if (paymentType == 6 && detail.quotaVoucherCount < 1) {
            choiceRejected = true;
            Toast.makeText(getContext(), StringIds.notEnoughVouchers, Toast.LENGTH_LONG).show();
        }

        // A rejected choice only shows its toast; the user must press the book button again to
        // pick another method.
        if (!choiceRejected)
            startPayment(paymentType, durationMinutes, articlePart, totalAmount);
        dialog.dismiss();
    }


    /**
     * Collects the payment methods this booking allows and totals the selected duration plus the
     * ticked articles. It then either books a zero total at once with type 5 or lists the methods
     * and hands the tapped entry to onPaymentMethodChosen. It reads the spinner position and
     * articleAdapter, so it assumes showSlot has already run.
     */
    private void showPaymentDialog(View view) {
        String selectedDuration = durationSpinner.getSelectedItem().toString();
        boolean timePaid = false;
        boolean creditsIncluded = false;
        boolean hasSessions = false;
        boolean hasQuotaSessions = false;

        String paymentOptions[];
        List<String> aList = new ArrayList<>();


        // A price (>= 0) on any duration enables the money-based options, since -1 marks a
        // missing value.
        for (SupplementGroup group : detail.groups) {
            if (group.price >= 0) {
                timePaid = true;
                // The secondary TPV entry needs both a priced duration and the installation
                // setting. It also needs allowsTpv below.
                creditsIncluded = InstallationState.installationConfig.isSecondaryTpvEnabled();
                break;
            }
        }

        // sessions and quotaSessions are -1 when the server sent null, so >= 0 means the value was
        // present, even when it is 0.
        for (SupplementGroup group : detail.groups) {
            if (group.sessions >= 0) {
                hasSessions = true;
                break;
            }
        }

        for (SupplementGroup group : detail.groups) {
            if (group.quotaSessions >= 0) {
                hasQuotaSessions = true;
                break;
            }
        }

        // Each money-based entry needs a priced duration and its permission flag from the detail
        // reply; credit also needs a positive balance.
        if (timePaid && detail.allowsTpv)
            aList.add(getString(StringIds.paymentOptionTpv));
        if (creditsIncluded && detail.allowsTpv)
            aList.add(getString(StringIds.paymentOptionSecondaryTpv));
        if (timePaid && detail.allowsPaypal)
            aList.add(getString(StringIds.paymentOptionPaypal));
        // The credit option shows the balance held in creditBalance ("cantidadCredito").
        if (timePaid && detail.creditBalance > 0)
            aList.add(getString(StringIds.paymentOptionCredit) + detail.creditBalance + "€");

        // At most one voucher entry is offered, and quota vouchers take precedence when both kinds
        // are available.
        if (hasQuotaSessions && detail.quotaVoucherCount > 0)
            aList.add(getString(StringIds.paymentOptionQuotaVouchers) + detail.quotaVoucherCount + " "+getString(StringIds.sessionsUnit));
        else if (hasSessions && detail.voucherCount > 0)
            aList.add(getString(StringIds.paymentOptionVouchers) + detail.voucherCount + " "+getString(StringIds.sessionsUnit));

        if (timePaid && detail.allowsPendingPayment)
            aList.add(getString(StringIds.paymentOptionPending));


        // For example, "60 min - 12.5 € - 3.0 sesiones" splits into "60 min ", " 12.5 € " and "
        // 3.0 sesiones"; only the first part is used.
        String[] durationParts = durationSpinner.getSelectedItem().toString().split("-");

        // The selected duration's own price, so "60 min - 12.5 € - 3 sesiones" gives 12.5 and a
        // duration without a price ("60 min - 3 sesiones", "60 min") gives 0.
        double calculatedTotal = Math.max(0, detail.groups.get(durationSpinner.getSelectedItemPosition()).price);

        // Article ids are joined with '|' and the trailing separator is cut, so ids 4 and 9 give
        // "4|9" and no articles give an empty string. Prices are summed here as doubles, not in
        // cents.
        StringBuilder articleIdsBuilder = new StringBuilder();
        List<SupplementOption> selectedSupplements = articleAdapter.getSelectedItems();

        for (SupplementOption articleItem : selectedSupplements) {
            calculatedTotal += articleItem.price;
            articleIdsBuilder.append(articleItem.supplementId).append("|");
        }

        String articlePart = articleIdsBuilder.length() > 0
                ? articleIdsBuilder.substring(0, articleIdsBuilder.length() - 1)
                : "";

        // "60 min " loses "min" and every space, leaving "60" for the duracion parameter.
        String durationMinutes = durationParts[0].replace("min", "").replace(" ", "");

        // A zero total with at least one duration skips the dialog and books with type 5, whatever
        // methods would have been listed.
        if (calculatedTotal == 0 && detail.groups.size() > 0) {
            startPayment(5, durationMinutes, articlePart, calculatedTotal);
            return;
        }

        paymentOptions = aList.toArray(new String[aList.size()]);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, paymentOptions);

        // Copied into an effectively final local so the click lambda can capture it.
        double dialogTotal = calculatedTotal;
        AlertDialog mAlertDialog = new AlertDialog.Builder(requireContext()).setTitle(requireActivity().getString(StringIds.choosePaymentTitle)).setAdapter(arrayAdapter, (dialog, which) -> {
                    onPaymentMethodChosen(paymentOptions, articlePart, durationMinutes, dialogTotal, dialog, which);
                }).create();
        mAlertDialog.show();
        mAlertDialog.getListView().setSelection(0);

    }

    /**
     * Packs the summary detail and the installation id into the arguments that onCreate reads, and
     * sets the shared centerName. The detail is stored under "detalleAReservar", so onCreate takes
     * the loading path unless the arguments also hold "reservaDetallada".
     */
    public static BookingFragment newInstance(ActivityDetail reservaAReservar, int idInstalicon) {
        BookingFragment fragment = new BookingFragment();
        Bundle args = new Bundle();
        args.putParcelable("detalleAReservar", reservaAReservar);
        args.putInt("idInstalaicon", idInstalicon);
        args.putString("nomInstalaicon", reservaAReservar.location);
        centerName = reservaAReservar.location;
        fragment.setArguments(args);
        return fragment;
    }

    private void showFirstSlot() {
        showSlot(0);
    }

    /**
     * Renders duration i: the date line, the start and end time, the activity, the location, the
     * description, the starting price and the article list. It rebuilds the duration spinner only
     * for i == 0, then swaps the progress bar for the content.
     */
    private void showSlot(int i) {
        int minValue = 0;

        String startText = detail.startDateTime;
        // The start time comes from startDateTime with a 'T' between date and time. It must become a
        // space to match dateTimeFormat.
        startText = startText.replace("T", " ");
        Date fechaInicio = null, finDate = null;
        try {
            // parse(String) reads from the start of the text and ignores any trailing characters
            // after the seconds. Text too short for the pattern throws, and the exception is only
            // printed.
            fechaInicio = dateTimeFormat.parse(startText);
            startDate = dateTimeFormat.parse(startText);
            // the end stays at the start if the duration can't be added
            finDate = startDate;
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            // minutes comes from "duracion", so a 09:30 start with 45 ends
            // at 10:15.
            c.add(Calendar.MINUTE, detail.groups.get(i).minutes);
            finDate = c.getTime();
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Capitalises the first letter of both the weekday and the month and joins them with the
        // connector string. For example, "monday, 05" and "may" give "Monday, 05 <connector> May".
        String fechaActual = dayFormat.format(fechaInicio).substring(0, 1).toUpperCase() + dayFormat.format(fechaInicio).substring(1) + " " +
                getString(StringIds.dateMonthConnector) + " " +
                monthFormat.format(fechaInicio).substring(0, 1).toUpperCase() + monthFormat.format(fechaInicio).substring(1);
        // For days 1 to 9 every '0' is removed, turning "Monday, 05" into "Monday, 5". Days 10 to
        // 31 keep their text, because removing zeros would break 10, 20 and 30. Only the day part
        // holds digits.
        String replaceFecha = Integer.parseInt(dayOfMonthFormat.format(fechaInicio)) < 10 ? fechaActual.replace("0", "") : fechaActual;

        dateText.setText(Html.fromHtml("<b>" + getString(StringIds.dateLabel) + ": </b>" + replaceFecha));

        // Fecha Hora
        String fechaHora = "<b>" + getString(StringIds.timeLabel) + ":</b> "+ (timeFormat.format(fechaInicio) + " - " + timeFormat.format(finDate));
        timeText.setText(Html.fromHtml(fechaHora));

        instructorText.setText(Html.fromHtml("<b>" + getString(StringIds.activityLabel) + ": </b>" + detail.title));
        // detail.location must be non-null here; when it is empty, the shared centerName is shown
        // instead.
        if (!detail.location.isEmpty())
            nameText.setText(Html.fromHtml("<b>" + getString(StringIds.installationLabel) + ": </b>" + detail.location));
        else
            nameText.setText(Html.fromHtml("<b>" + getString(StringIds.installationLabel) + ": </b>" + centerName));

        descriptionText.setText(detail.description);

        // A second set of labels without the voucher-count conditions of fillDurationSpinner. Here
        // it serves only to pick the session text shown when the duration has no price.
        String[] spinnerArray = new String[detail.groups.size()];

        if (detail.groups.size() > 0) {
            // Prices are summed in cents as an int. Each float is scaled by 100 and rounded to the
            // nearest cent, so 12.5 gives 1250. A missing price (-1) adds nothing.
            minValue += Math.round(Math.max(0, detail.groups.get(i).price) * 100);
        }

        int index = 0;
        for (SupplementGroup duration : detail.groups) {
            spinnerArray[index] = duration.minutes + " min";

            if (duration.price >= 0) {
                spinnerArray[index] += " - " + duration.price + "€";
            }

            if (duration.quotaSessions > 0)
                spinnerArray[index] += " - " + duration.quotaSessions + " sesiones";
            else if (duration.sessions > 0) {
                spinnerArray[index] += " - " + duration.sessions + " sesiones";
            }

            index++;
        }

        synchronized (durationSpinner.getAdapter()) {
            durationSpinner.getAdapter().notify();
        }

        // Mandatory articles of duration i add to the starting price. A 12.5 duration with a
        // mandatory 2.0 article gives 1450 cents, shown as "14.50 €".
        for (SupplementOption articuloReserva : detail.getSupplements(i)) {
            if (articuloReserva.mandatory)
                minValue += Math.round(articuloReserva.price * 100);
        }

        double realMinValue = minValue / 100.0;

        // A fresh adapter for each duration drops any ticks made under the previous one.
        articleAdapter = new CheckableItemAdapter(getContext(), detail.getSupplements(i));
        articleAdapter.setListener(this);

        LLayoutWrapContentManager llManager = new LLayoutWrapContentManager(getContext(), RecyclerView.VERTICAL, false);
        articlesList.setLayoutManager(llManager);
        articlesList.setAdapter(articleAdapter);


        // Rebuilding the spinner only for duration 0 keeps the choice of another duration from
        // resetting the spinner to its first entry.
        if (i == 0)
            fillDurationSpinner();

        // Si es un tiempo libre con precio minimo ponemos su precio sino ponemos la duracion y el precio de las sesiones
        if (detail.groups.get(i).price >= 0 || realMinValue > 0)
            priceText.setText(String.format("%.2f €", realMinValue));
        else {
            // This branch is reached when the duration has no price and the minimum is 0. It shows
            // the label text after the first '-', such as " 3.0 sesiones" from "60 min - 3.0
            // sesiones". A label without '-' is shown whole ("60 min"), since indexOf gives -1.
            String sesion = spinnerArray[i].substring(spinnerArray[i].indexOf('-') + 1);
            priceText.setText(sesion);
        }

        // The content is revealed only after everything is drawn, so the progress bar covers the
        // fetch and the rendering.
        scrollView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the arguments supplied the detail, the slot is drawn here. On the loading path
        // detail is still null at the first resume, and DetailLoadTask draws the slot instead.
        // Later resumes redraw duration 0.
        if (detail != null)
            showFirstSlot();

    }

    /**
     * Builds the booking URL for the chosen payment mode and sends it with BookingTask. duration
     * is the minutes string, articulos the '|'-joined ids, and total the computed amount,
     * formatted to two decimals.
     */
    public void startPayment(int paymentMode, String duration, String articulos, double total) {
        String url = null;
        ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, getContext());
        try {
            ApiUrls apiUrls = new ApiUrls(getContext());
            String host = apiUrls.buildReservationUrl();

            // The booking parameters travel in the query string of a PUT. Only the article list is
            // URL-encoded, since it contains '|'. fechaHoraDeseada is sent exactly as received in
            // startDateTime.
            url = host
                    + "?tipoDePago=" + paymentMode
                    + "&idInstalacion=" + centerId
                    + "&idActividad=" + detail.activityId
                    + "&idPersona=" + InstallationState.getChainCode()
                    + "&idTipoCliente=" + InstallationState.getClientTypeId()
                    + "&fechaHoraDeseada=" + detail.startDateTime
                    + "&duracion=" + duration
                    + "&IDZona=" + detail.zoneId
                    + "&idArticulos=" + URLEncoder.encode(articulos, "UTF-8")
                    + "&importeTotal=" + String.format("%.2f", total)
                    + "&secretKey=" + secretBuilder.buildKey(centerId)
                    + "&idioma=" + apiUrls.currentLanguage();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Passing a String[] to execute(Object...) makes that array the params array itself, which
        // is why doInBackground can cast its argument back to String[].
        new BookingTask(paymentMode).execute(new String[]{url});
    }

    @Override
    public void onSelectionChanged(List<SupplementOption> selected) {

        if (selected != null) {
            // Recomputes the total in cents from the duration's price (0 when it has none) plus the
            // selected articles, so 12.50 € and 3.20 € give 1570 cents and "15.70€".
            int cents = Math.round(Math.max(0, detail.groups.get(durationSpinner.getSelectedItemPosition()).price) * 100);

            for (SupplementOption option : selected) {
                cents += Math.round(option.price * 100);
            }

            float precio = cents / Float.parseFloat("100");
            priceText.setText(String.format("%.2f", precio) + "€");
        } else {
            // A null list prices only the duration, using the float directly rather than cents.
            float precio = Math.max(0, detail.groups.get(durationSpinner.getSelectedItemPosition()).price);
            priceText.setText(String.format("%.2f", precio) + "€");
        }
    }

    /**
     * Sends the booking PUT off the main thread and routes the reply by payment type. Types 0 and
     * 7 (TPV) and type 1 (PayPal) open TPVActivity and finish the host activity; every other type
     * shows the server's message. The raw AsyncTask type means params and result are cast by hand.
     */
    class BookingTask extends AsyncTask {

        private final int paymentType;

        public BookingTask(int paymentMode) {
            paymentType = paymentMode;
            // Runs on the thread that creates the task, which is the main thread when the booking
            // starts from a click, so the bar shows before the request begins.
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String sendBooking(String... url) {
            // A null result is handled in handleBookingResponse as a connection error.
            return HttpUtils.httpPut(url[0]);
        }

        protected void handleBookingResponse(String result) {
            // INVISIBLE keeps the bar's space in the layout, unlike the GONE used in showSlot.
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {

                // These replies arrive as bare JSON strings, so the comparison includes the
                // surrounding quotes. Each one ends the handling after its toast.
                if (result.equalsIgnoreCase("\"ImporteIncorrecto\"")) {
                    Toast.makeText(getContext(), StringIds.incorrectAmount, Toast.LENGTH_LONG).show();
                    return;
                } else if (result.equalsIgnoreCase("\"ReservaOcupada\"")) {
                    Toast.makeText(getContext(), StringIds.bookingTaken, Toast.LENGTH_LONG).show();

                    return;
                } else if (result.equalsIgnoreCase("\"CreditoInsuficiente\"")) {
                    Toast.makeText(getContext(), StringIds.insufficientCredit, Toast.LENGTH_LONG).show();

                    return;
                }

                try {
                    JSONObject resultado = new JSONObject(result);

                    Log.e("RECILAR", result);
                    if (paymentType == 0 || paymentType == 7) {
                        Intent intent = new Intent(getContext(), TPVActivity.class);
                        intent.putExtra("tipoDePago", paymentType);
                        intent.putExtra("pagoViene", 1);
                        // A configured TPV id or a non-empty tpvConfig resource selects
                        // TpvOperation; otherwise the reply is wrapped as LegacyTpvRequest. Both
                        // travel under the same "TPVOperacion" extra.
                        if (InstallationState.installationConfig.getTpvId() > -1 || !getString(StringIds.tpvConfig).isEmpty()) {
                            TpvOperation operacion = new TpvOperation(result);
                            intent.putExtra("TPVOperacion", operacion);
                        } else {
                            LegacyTpvRequest operacion = new LegacyTpvRequest(result);
                            intent.putExtra("TPVOperacion", operacion);
                        }

                        startActivity(intent);
                        requireActivity().finish();
                    } else if (paymentType == 1) {

                        // Written to a static field of TPVActivity before that activity is
                        // launched.
                        TPVActivity.pendingUrl = resultado.getString("DS_MERCHANT_MERCHANTCODE");
                        TpvRequest operacion = new TpvRequest();
                        operacion.loadFromJson(result);
                        Intent intent = new Intent(getContext(), TPVActivity.class);
                        intent.putExtra("TPVOperacion", operacion);
                        intent.putExtra("tipoDePago", 1);
                        intent.putExtra("pagoViene", 1);

                        startActivity(intent);
                        requireActivity().finish();

                    } else {
                        // The title stays empty when the reply has neither "reservaRealizada" nor
                        // "status". A missing "mensaje" throws and ends in the response-error
                        // toast.
                        String titulo = "";
                        if (resultado.has("reservaRealizada"))
                            titulo = resultado.getBoolean("reservaRealizada") ? getString(StringIds.bookingDone) : getString(StringIds.bookingFailed);
                        else if (resultado.has("status"))
                            titulo = resultado.getString("status").equalsIgnoreCase("ok") ? getString(StringIds.bookingDone) : getString(StringIds.bookingFailed);

                        String mensaje = resultado.getString("mensaje");

                        // Confirming closes the host activity, so the booking screen ends after
                        // any result shown here.
                        AlertDialog mAlertDialog = new AlertDialog.Builder(requireContext()).setTitle(titulo).setMessage(mensaje).setPositiveButton("Ok", (dialog, which) -> {
                            dialog.dismiss();
                            requireActivity().finish();
                        }).create();
                        mAlertDialog.show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getContext(), StringIds.paymentResponseError, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendBooking((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A screen left before the reply has no context to show it in.
            if (isAdded())
                handleBookingResponse((String) o);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Two start paths. A complete detail under "reservaDetallada" is used as it is. Otherwise
        // the summary under "detalleAReservar" seeds a DetailLoadTask built from its activity id,
        // start time and zone. Without arguments nothing loads and detail stays null.
        if (getArguments() != null) {
            centerId = getArguments().getInt("idInstalaicon");
            if (getArguments().getParcelable("reservaDetallada") != null) {
                detail = getArguments().getParcelable("reservaDetallada");
            } else {
                ActivityDetail detalleAReservar = getArguments().getParcelable("detalleAReservar");
                DetailLoadTask task = new DetailLoadTask(detalleAReservar);
                ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, getContext());
                ApiUrls apiUrls = new ApiUrls(getContext());
                // Built from the configured host and the API path resource. fechaHoraDeseada is
                // sent exactly as received, and the secret key is keyed with centerId, as in the
                // booking call.
                task.execute(new String[]{
                        "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.apiPath)
                                + "Reservas/GetDetallesNuevaReservaXActividadYPersona?idInstalacion=" + centerId
                                + "&idActividad=" + detalleAReservar.activityId
                                + "&idPersona=" + InstallationState.getChainCode()
                                + "&idTipoCliente=" + InstallationState.getClientTypeId()
                                + "&fechaHoraDeseada=" + detalleAReservar.startDateTime
                                + "&secretKey=" + secretBuilder.buildKey(centerId)
                                + "&idZona=" + detalleAReservar.zoneId
                                + "&idioma=" + apiUrls.currentLanguage()});
            }
        }
    }


    /**
     * Fetches the full booking detail with a GET and copies it into the summary object it was
     * given. The fragment's detail is replaced only when at least one duration came back, so
     * showFirstSlot finds duration 0.
     */
    class DetailLoadTask extends AsyncTask {

        /**
         * Shadows the fragment's detail field; the fragment's field is set from this one at the
         * end of showDetails.
         */
        private final ActivityDetail detail;

        public DetailLoadTask(ActivityDetail detalleAReservar) {
            detail = detalleAReservar;
        }

        protected String fetchDetails(String... url) {
            return HttpUtils.getText(url[0]);
        }

        /**
         * Finishes the host by casting the context, which requires the fragment's context to be an
         * Activity.
         */
        private void closeDialogAndFinish(DialogInterface dialog, int which) {
            dialog.dismiss();
            ((Activity) requireContext()).finish();
        }

        /**
         * Parses the reply in a fixed order: booking permission, payment flags and balances,
         * durations with their supplements, then articles. A refused booking shows the server's
         * message and closes the screen on OK, leaving detail untouched. A missing required key
         * raises JSONException, which shows the load-error toast and leaves the screen on its
         * progress bar.
         */
        protected void showDetails(String result) {

            if (result != null) {
                try {
                    JSONObject resultado = new JSONObject(result);
                    boolean puedeReservar = true;
                    // "puedeReservar" is required; a reply without it goes straight to the
                    // load-error toast.
                    if (resultado.getBoolean("puedeReservar"))
                        puedeReservar = true;
                    else {
                        puedeReservar = false;
                        AlertDialog mAlertDialog = new AlertDialog.Builder(requireContext()).setTitle("No se permite la reserva").setMessage(resultado.getString("mensaje")).setPositiveButton("Ok", (dialog, which) -> closeDialogAndFinish(dialog, which)).create();
                        mAlertDialog.show();
                    }
                    if (puedeReservar) {
                        // Numbers arrive as strings and are parsed to float. voucherCount, creditBalance,
                        // allowsTpv, allowsPaypal and allowsPendingPayment then drive the options in
                        // showPaymentDialog.
                        detail.voucherCount = Float.parseFloat(resultado.getString("cantidadBonos"));
                        detail.creditBalance = Float.parseFloat(resultado.getString("cantidadCredito"));
                        detail.allowsPendingPayment = resultado.getBoolean("permitirPagosPendientes");
                        detail.allowsPaypal = resultado.getBoolean("permitirPagarPaypal");
                        detail.allowsTpv = resultado.getBoolean("permitirPagarTPV");
                        detail.allowsVouchers = resultado.getBoolean("permitirPagarBonos");

                        // These two keys are optional; without them, allowsQuotaVouchers and quotaVoucherCount keep
                        // their previous values.
                        if (resultado.has("permitirPagarBonosCuota")) {
                            detail.allowsQuotaVouchers = resultado.getBoolean("permitirPagarBonosCuota");
                        }

                        if (resultado.has("cantidadBonosCuota")) {
                            detail.quotaVoucherCount = Float.parseFloat(resultado.getString("cantidadBonosCuota"));
                        }

                        // Fresh lists on each load keep a repeated load from appending to earlier
                        // results.
                        detail.groups = new ArrayList<>();
                        detail.extras = new ArrayList<>();
                        JSONArray precios = resultado.getJSONArray("listaPrecios");

                        for (int i = 0; i < precios.length(); i++) {
                            JSONObject objmarcadores = precios.getJSONObject(i);

                            SupplementGroup duration = new SupplementGroup();
                            duration.minutes = objmarcadores.getInt("duracion");

                            // isNull is true both for a JSON null and for an absent key, so either
                            // one becomes -1. The rest of the fragment tests for that value with
                            // >= 0 or > 0.
                            if (objmarcadores.isNull("importe")) {
                                duration.price = -1.0f;
                            } else {
                                duration.price = Float.parseFloat(objmarcadores.getString("importe"));
                            }

                            if (objmarcadores.isNull("sesiones")) {
                                duration.sessions = -1.0f;
                            } else {
                                duration.sessions = Float.parseFloat(objmarcadores.getString("sesiones"));
                            }

                            if (objmarcadores.isNull("sesionesCuota")) {
                                duration.quotaSessions = -1.0f;
                            } else {
                                duration.quotaSessions = Float.parseFloat(objmarcadores.getString("sesionesCuota"));
                            }

                            // An absent or null supplement list leaves the group without
                            // supplements from this reply.
                            if (!objmarcadores.isNull("listaSuplementos")) {
                                JSONArray articulosReserva = objmarcadores.getJSONArray("listaSuplementos");
                                for (int j = 0; j < articulosReserva.length(); j++) {
                                    duration.supplements.add(Supplement.fromJson(articulosReserva.getJSONObject(j)));
                                }
                            }

                            detail.groups.add(duration);
                        }

                        // "listaArticulos" is required, unlike a duration's supplement list. Each
                        // article needs an id, a name, a price and the mandatory flag.
                        JSONArray articulos = resultado.getJSONArray("listaArticulos");
                        for (int i = 0; i < articulos.length(); i++) {
                            JSONObject objmarcadores = articulos.getJSONObject(i);
                            SupplementOption article = new SupplementOption();

                            article.supplementId = objmarcadores.getInt("idArticulo");
                            article.name = objmarcadores.getString("nombre");
                            article.price = Float.parseFloat(objmarcadores.getString("importe"));
                            article.mandatory = objmarcadores.getBoolean("esObligatorio");

                            detail.extras.add(article);
                        }

                        if (detail.groups.size() > 0) {
                            BookingFragment.this.detail = detail;
                            showFirstSlot();
                        } else {
                            Toast.makeText(getContext(), StringIds.noPricesAvailable, Toast.LENGTH_LONG).show();
                        }


                    }
                } catch (JSONException e) {
                    Log.e("error loading", e.getMessage());
                    Toast.makeText(getContext(), StringIds.detailLoadError, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchDetails((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A screen left before the reply has no context to show it in.
            if (isAdded())
                showDetails((String) o);
        }
    }


    /**
     * Inflates the layout, binds every view the other methods write to, applies the installation's
     * colours and wires the book button to showPaymentDialog. The content stays hidden behind the
     * progress bar until showSlot runs. The fillDurationSpinner call installs the spinner adapter
     * and listener even while detail is still null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragmentBooking, container, false);

        dateText = rootView.findViewById(ViewIds.dateText);
        timeText = rootView.findViewById(ViewIds.timeText);
        instructorText = rootView.findViewById(ViewIds.instructorText);
        nameText = rootView.findViewById(ViewIds.nameText);
        descriptionText = rootView.findViewById(ViewIds.descriptionText);
        priceText = rootView.findViewById(ViewIds.priceText);
        durationSpinner = rootView.findViewById(ViewIds.durationSpinner);
        articlesList = rootView.findViewById(ViewIds.articlesList);
        durationText = rootView.findViewById(ViewIds.durationText);
        progressBar = rootView.findViewById(ViewIds.progressBar);
        scrollView = rootView.findViewById(ViewIds.scrollView);

        descriptionText.setTextColor(InstallationState.installationConfig.getTextColor());
        rootView.findViewById(ViewIds.bookButton).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        ((Button) rootView.findViewById(ViewIds.bookButton)).setTextColor(InstallationState.installationConfig.getButtonTextColor());

        scrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        (rootView.findViewById(ViewIds.bookButton)).setOnClickListener(v -> showPaymentDialog(v));

        fillDurationSpinner();
        return rootView;
    }
}
