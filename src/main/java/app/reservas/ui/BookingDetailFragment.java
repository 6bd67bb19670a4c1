/*
 * Shows one booking's detail and turns the user's choices into a payment request. onCreateView
 * builds the duration spinner from booking.groups, and each new selection calls showSlot, which
 * draws the date, time range, price and a checkable list of that duration's supplements. The pay
 * button opens a dialog of payment methods built from the booking's flags and voucher counts.
 * Session choices can open a second dialog for the supplements, and each path that pays ends in
 * startPayment, which builds the reservation URL and hands it to the host. The booking arrives in
 * the arguments bundle, and the host activity must implement OnPaymentRequestListener.
 */
package app.reservas.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CheckableItemAdapter;
import app.data.ActivityDetail;
import app.data.SupplementGroup;
import app.data.SupplementOption;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.ApiUrls;
import app.theme.InstallationState;

import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.ApiSecretBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookingDetailFragment extends Fragment implements CheckableItemAdapter.OnSelectionChangedListener {

    Date startDate;
    /**
     * Spinner position last drawn; -1 until the first selection, so that first selection never
     * equals it and always draws the slot.
     */
    int selectedIndex = -1;
    /**
     * Parses booking.startDateTime after its 'T' is replaced by a space. Day and month names follow the
     * default locale.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayNumberFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Read once in onCreate. Its groups are indexed by spinner position, since the spinner labels
     * are built from the same list in the same order.
     */
    private ActivityDetail booking;
    /**
     * Set in onAttach and cleared in onDetach; startPayment skips the callback while it is null.
     */
    private OnPaymentRequestListener listener;
    private TextView dateView, timeView, centerView, notesView, priceView;
    private RecyclerView slotsList;
    private Spinner spinner;
    /**
     * Replaced on every showSlot call, so checked supplements last only until the duration is
     * redrawn.
     */
    private CheckableItemAdapter slotAdapter;

    /**
     * Static entry point that the spinner's anonymous listener uses to redraw a position.
     */
    static void selectSlot(BookingDetailFragment fragment, int position) {
        fragment.showSlot(position);
    }

    /**
     * Second-step picker after a session option. The chosen label is matched against each method's
     * text, and every later match overwrites the code, so a label holding two texts gets the last
     * one; no match leaves -1. The price it receives is the remaining supplement amount, and the
     * voucher flag is always true here.
     */
    private void onPayOptionPicked(String[] data, String duration, String processedLists, double price, DialogInterface dialogInterface, int which) {
        String option = data[which];

        int payOption = -1;

        if (option.contains(getString(StringIds.paymentOption))) {
            payOption = 0;
        }

        if (option.contains(getString(StringIds.voucherOption))) {
            payOption = 7;
        }

        if (option.contains(getString(StringIds.requiredPaymentOption))) {
            payOption = 1;
        }

        if (option.contains(getString(StringIds.balanceOption))) {
            payOption = 2;
        }

        if (option.contains(getString(StringIds.cancellableOption))) {
            payOption = 4;
        }

        startPayment(payOption, duration, processedLists, price, true);
    }

    /**
     * Handles the first payment dialog. The label maps to a code as in onPayOptionPicked, with the
     * two session options checked last. Session codes 3 and 6 are checked against voucher counts
     * and may lead to a second dialog, while any other code starts payment at once with the full
     * price and the voucher flag false.
     */
    private void onSessionOptionPicked(String[] data, String duration, double price, float basePrice, String processedLists, boolean voucher, DialogInterface dialogInterface, int which) {
        String option = data[which];

        int payOption = -1;

        if (option.contains(getString(StringIds.paymentOption))) {
            payOption = 0;
        }

        if (option.contains(getString(StringIds.voucherOption))) {
            payOption = 7;
        }


        if (option.contains(getString(StringIds.requiredPaymentOption))) {
            payOption = 1;
        }

        if (option.contains(getString(StringIds.balanceOption))) {
            payOption = 2;
        }

        if (option.contains(getString(StringIds.cancellableOption))) {
            payOption = 4;
        }

        if (option.contains(getString(StringIds.stepSessionsOption))) {
            payOption = 6;
        }

        if (option.contains(getString(StringIds.maxSessionsOption))) {
            payOption = 3;
        }

        if (payOption == 3 || payOption == 6) {

            double sessions = 0, quotaSessions = 0;
            // The last group whose minutes equal the chosen duration sets the thresholds; with no
            // match they stay 0, so any count passes.
            for (SupplementGroup group : booking.groups) {
                if (group.minutes == Integer.parseInt(duration)) {
                    sessions = group.sessions;
                    quotaSessions = group.quotaSessions;
                }
            }

            // voucherCount and quotaVoucherCount are compared as session counts. A negative threshold also counts
            // as not enough.
            if (payOption == 3 && (booking.voucherCount < sessions || sessions < 0))
                Toast.makeText(getContext(), StringIds.notEnoughSessions, Toast.LENGTH_LONG).show();
            else if (payOption == 6 && (booking.quotaVoucherCount < quotaSessions || quotaSessions < 0))
                Toast.makeText(getContext(), StringIds.notEnoughSessions, Toast.LENGTH_LONG).show();
            else {

                // Sessions cover the duration itself, so only the supplements are left to pay,
                // e.g. price 15.5 with basePrice 10 leaves 5.5.
                double remaining = price - basePrice;

                // No supplements and nothing left to pay skips the second dialog and starts
                // payment with code 4.
                if (processedLists.length() == 0 && remaining <= 0) {
                    startPayment(4, duration, processedLists, remaining, true);
                } else {
                    List<String> items = new ArrayList<>();
                    if (booking.allowsTpv) items.add(getString(StringIds.paymentOption));
                    if (voucher) items.add(getString(StringIds.voucherOption));
                    if (booking.allowsPaypal) items.add(getString(StringIds.requiredPaymentOption));
                    if (booking.creditBalance > 0)
                        items.add(getString(StringIds.balanceOption) + booking.creditBalance + " €");
                    if (booking.allowsPendingPayment) items.add(getString(StringIds.cancellableOption));

                    String[] payOptions = items.toArray(new String[items.size()]);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, payOptions);

                    // The second dialog passes remaining, not the full price, on to
                    // onPayOptionPicked.
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext()).setTitle(requireActivity().getString(StringIds.paymentMethodTitle)).setAdapter(adapter, (dialogInterface1, i) -> onPayOptionPicked(payOptions, duration, processedLists, remaining, dialogInterface1, i)).create();
                    dialog.show();
                    dialog.getListView().setSelection(0);
                }
            }
        } else
            startPayment(payOption, duration, processedLists, price, false);

        // Closes the first dialog on every branch, including after a Toast.
        dialogInterface.dismiss();
    }

    /**
     * Builds the first payment dialog. It totals the selected duration's price and the checked
     * supplements, decides which session and payment options apply, and either pays a zero total
     * at once or shows the options.
     */
    private void onPayClick(View v) {
        spinner.getSelectedItem().toString();
        List<String> items = new ArrayList<>();

        // The selected label looks like "60 min - 10.0 € - 5 sesiones". Splitting on '-' gives
        // duration "60" from info[0]; the price is the selected duration's own (0 when it has none).
        String[] info = spinner.getSelectedItem().toString().split("-");
        float priceFirstLine = Math.max(0, booking.groups.get(spinner.getSelectedItemPosition()).price);
        String duration = info[0].replace("min", "").replace(" ", "");

        // hayQuePagar turns true once any group has a price of 0 or more; only then is hayBono
        // read from the installation config, otherwise both stay false.
        boolean hayQuePagar = false;
        boolean hayBono = false;

        for (SupplementGroup group : booking.groups)
            if (group.price >= 0) {
                hayQuePagar = true;
                hayBono = InstallationState.installationConfig.isSecondaryTpvEnabled();
                break;
            }

        boolean hasSessions = false;
        for (SupplementGroup group : booking.groups) {
            if (group.sessions >= 0) {
                hasSessions = true;
                break;
            }
        }

        boolean hasQuotaSessions = false;
        for (SupplementGroup group : booking.groups) {
            if (group.quotaSessions >= 0) {
                hasQuotaSessions = true;
                break;
            }
        }

        // && binds tighter than ||: (quota sessions and quota vouchers) or (sessions and vouchers).
        boolean mostrarZonas = (hasQuotaSessions && booking.quotaVoucherCount > 0) || hasSessions && booking.voucherCount > 0;

        // Example: base 10 with checked supplements of 2.5 and 3 gives 15.5, and processedLists
        // becomes "4|9|" for ids 4 and 9.
        double price = priceFirstLine;
        String processedLists = "";
        for (SupplementOption o : slotAdapter.getSelectedItems()) {

            price += o.price;
            processedLists += o.supplementId + "|";
        }

        // Drops the trailing '|', so "4|9|" becomes "4|9"; with nothing checked it stays empty.
        String listaArticulos = "";
        if (processedLists.length() > 0)
            listaArticulos = processedLists.substring(0, processedLists.length() - 1);

        if (mostrarZonas) {
            double sessionsNeeded = 0, quotaSessionsNeeded = 0;
            for (SupplementGroup group : booking.groups) {
                if (group.minutes == Integer.parseInt(duration)) {
                    sessionsNeeded = group.sessions;
                    quotaSessionsNeeded = group.quotaSessions;
                }
            }

            // When both counts fall short of their thresholds, neither session option is offered.
            if ((booking.quotaVoucherCount < quotaSessionsNeeded && booking.voucherCount < sessionsNeeded)) {
                //No se muestran opción por zona/precio máximo
            } else {
                // Each session option needs its own positive count that covers its threshold; the
                // label shows the count followed by the sessions suffix.
                if (hasQuotaSessions && booking.quotaVoucherCount > 0 && booking.quotaVoucherCount >= quotaSessionsNeeded) {
                    items.add(getString(StringIds.stepSessionsOption) + booking.quotaVoucherCount + " " + getString(StringIds.sessionsSuffix));
                }
                if (hasSessions && booking.voucherCount > 0 && booking.voucherCount >= sessionsNeeded) {
                    items.add(getString(StringIds.maxSessionsOption) + booking.voucherCount + " " + getString(StringIds.sessionsSuffix));
                }
            }
        }

        if (booking.allowsTpv) {
            if (hayQuePagar)
                items.add(getString(StringIds.paymentOption));
            if (hayBono)
                items.add(getString(StringIds.voucherOption));
        }
        if (hayQuePagar && booking.allowsPaypal)
            items.add(getString(StringIds.requiredPaymentOption));
        // The balance option is offered only when the credit balance covers the whole total, and
        // it shows both amounts with two decimals.
        if (hayQuePagar && booking.creditBalance >= price)
            items.add(getString(StringIds.balanceOption) + String.format("%.2f", price) + " €" + " (" + String.format("%.2f", booking.creditBalance) + " €" + ")");
        if (hayQuePagar && booking.allowsPendingPayment)
            items.add(getString(StringIds.cancellableOption));

        // A zero total with at least one duration skips the dialog and pays with code 5.
        if (price == 0 && booking.groups.size() > 0) {
            startPayment(5, duration, listaArticulos, price, false);
        } else {

            String[] payOptions = items.toArray(new String[items.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, payOptions);
            // price, listaArticulos and hayBono are reassigned above, so the lambda needs these
            // effectively final copies.
            double totalPrice = price;
            String articles = listaArticulos;
            boolean voucher = hayBono;
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext()).setTitle(requireActivity().getString(StringIds.paymentOptionsTitle)).setAdapter(adapter, (dialogInterface, i) -> onSessionOptionPicked(payOptions, duration, totalPrice, priceFirstLine, articles, voucher, dialogInterface, i)).create();

            dialog.show();

            dialog.getListView().setSelection(0);
        }
    }

    /**
     * The argument key must match the one read back in onCreate.
     */
    public static BookingDetailFragment newInstance(ActivityDetail booking) {
        BookingDetailFragment fragment = new BookingDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada", booking);
        fragment.setArguments(args);
        return fragment;
    }

    private void showFirstSlot() {
        showSlot(0);
    }

    /**
     * Draws one duration: date and time range, title, description, price text and that duration's
     * supplement list.
     */
    private void showSlot(int position) {

        Date date = null;
        Date endDate = null;

        try {
            date = dateTimeFormat.parse(booking.startDateTime.replace("T", " "));
            endDate = dateTimeFormat.parse(booking.startDateTime.replace("T", " "));
            // startDate keeps the parsed start, while endDate is then moved forward by the group's
            // minutes.
            startDate = endDate;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            // The end time is the start plus the group's minutes, e.g. 10:00 with 60 gives
            // 11:00.
            calendar.add(Calendar.MINUTE, booking.groups.get(position).minutes);
            endDate = calendar.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Capitalizes the first letter of the day and month names from the default locale, e.g.
        // "lunes, 05" becomes "Lunes, 05".
        String finalDate = dayFormat.format(date).substring(0, 1).toUpperCase() + dayFormat.format(date).substring(1) + " " + getString(StringIds.monthSeparator) + " " + monthFormat.format(date).substring(0, 1).toUpperCase() + monthFormat.format(date).substring(1);
        String day = dayNumberFormat.format(date);
        // Removes every '0' character; for days 1 to 9 the day's leading zero is the only zero the
        // date formats produce, so "05" becomes "5".
        if (Integer.parseInt(day) < 10)
            finalDate = finalDate.replace("0", "");

        dateView.setText(Html.fromHtml("<b>" + getString(StringIds.dateLabel) + ": </b>" + finalDate));

        String sTime = "<b>" + getString(StringIds.timeLabel) + ":</b> " + timeFormat.format(date) + " - " + timeFormat.format(endDate);
        timeView.setText(Html.fromHtml(sTime));
        centerView.setText(Html.fromHtml("<b>" + getString(StringIds.centerLabel) + ": </b>" + booking.title));
        notesView.setText(booking.description);

        // Amounts are kept in cents, each rounded to the nearest cent, e.g. 10.5 * 100 adds 1050.
        int price = 0;
        int sessions = 0;
        int init = 0;

        // Labels built in group order, so times[position] describes the drawn duration.
        String[] times = new String[booking.groups.size()];

        if (booking.groups.size() > 0) {

            price += Math.round(Math.max(0, booking.groups.get(position).price) * 100);

            // quotaSessions takes precedence over sessions.
            if (booking.groups.get(position).quotaSessions > 0) {
                sessions += booking.groups.get(position).quotaSessions;
            } else if (booking.groups.get(position).sessions > 0) {
                sessions += booking.groups.get(position).sessions;
            }
        }

        for (SupplementGroup group : booking.groups) {

            times[init] = String.valueOf(group.minutes) + " min";
            if (group.price >= 0)
                times[init] += " - " + group.price + "€";

            if (group.quotaSessions > 0) {
                times[init] += " - " + group.quotaSessions + " sesiones";
            } else if (group.sessions > 0)
                times[init] += " - " + group.sessions + " sesiones";

            init++;
        }

        // Only mandatory supplements count toward this total; checked ones are totalled by
        // onSelectionChanged.
        for (SupplementOption option : booking.getSupplements(position)) {

            if (option.mandatory)
                price += Math.round(option.price * 100);
        }

        // Back from cents, e.g. 1550 becomes 15.5.
        double priceDouble = price / 100D;

        // A fresh adapter per call clears earlier checks whenever a duration is drawn again,
        // including from onResume.
        slotAdapter = new CheckableItemAdapter(getContext(), booking.getSupplements(position));
        slotAdapter.setListener(this);

        LLayoutWrapContentManager layoutManager = new LLayoutWrapContentManager(getContext(), RecyclerView.VERTICAL, false);

        slotsList.setLayoutManager(layoutManager);
        slotsList.setAdapter(slotAdapter);

        String priceText = "";
        // A duration without price shows no amount unless mandatory supplements add one. Sessions
        // are joined with " o ", e.g. "10.00 € o 5 sesiones".
        if (booking.groups.get(position).price >= 0 || priceDouble > 0)
            priceText = String.format("%.2f €", priceDouble);

        if (sessions > 0) {
            priceText += (priceText.length() > 0 ? " o " : "") + sessions + " sesiones";
        } else if (priceText.length() == 0) {
            // Reached only when the group has no price, no mandatory supplement cost and no
            // sessions, so its label is just the minutes: "60 min" has no '-', indexOf returns -1,
            // and substring(0) shows "60 min".
            priceText = times[position].substring(times[position].indexOf('-') + 1);
        }

        priceView.setText(priceText);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The duration chosen in the spinner, if any, else the first one.
        showSlot(Math.max(selectedIndex, 0));
    }

    /**
     * Builds the reservation URL from the booking, installation state and chosen values, then
     * passes it to the host with voucherState 1.
     */
    public void startPayment(int payOption, String duration, String processedList, double price, boolean voucher) {

        ApiSecretBuilder apiKeyBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, getContext());

        String paymentUrl = null;

        try {
            ApiUrls apiUrls = new ApiUrls(getContext());

            // Only the item list is URL-encoded, so "4|9" is sent as "4%7C9"; the amount is
            // formatted with two decimals.
            paymentUrl = apiUrls.buildReservationUrl() + "?tipoDePago=" + payOption + "&idInstalacion=" + InstallationState.installationId + "&idActividad=" + booking.activityId + "&idPersona=" + InstallationState.getChainCode() + "&idTipoCliente=" + InstallationState.getClientTypeId() + "&fechaHoraDeseada=" + booking.startDateTime + "&duracion=" + duration + "&IDZona=" + booking.zoneId + "&idArticulos=" + URLEncoder.encode(processedList, "UTF-8") + "&importeTotal=" + String.format("%.2f", price) + "&secretKey=" + apiKeyBuilder.buildKey(InstallationState.installationId) + "&tieneBono=" + voucher + "&idioma=" + apiUrls.currentLanguage();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A failed encoding leaves paymentUrl null, and it is still passed on.
        if (listener != null) {
            listener.onPaymentStarted(paymentUrl, payOption, 1);

        }
    }

    /**
     * Recomputes the shown total in cents from the selected duration's price (0 when it has none)
     * plus the selected supplements. A null list shows the base price only.
     */
    @Override
    public void onSelectionChanged(List selectedItems) {

        double priceDouble = 0;

        if (selectedItems != null) {

            // The spinner position indexes booking.groups; a negative group price counts as 0.
            float priceFirstLine = Math.max(0, booking.groups.get(spinner.getSelectedItemPosition()).price);

            int price = 0;
            price += Math.round(priceFirstLine * 100);

            for (Object item : selectedItems) {
                SupplementOption o = (SupplementOption) item;
                price += Math.round(o.price * 100);
            }

            // Turns cents back into the amount, e.g. 1550 gives 15.50.
            priceDouble = price / Float.parseFloat("100");

            priceView.setText(String.format("%.2f", priceDouble) + "€");

        } else {
            // Shows the base price alone, without converting it to cents.
            priceDouble = 0;
            priceDouble += Math.max(0, booking.groups.get(spinner.getSelectedItemPosition()).price);

            priceView.setText(String.format("%.2f", priceDouble) + "€");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails attachment with ClassCastException when the host lacks the payment listener.
            listener = (OnPaymentRequestListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments booking stays unset.
        if (getArguments() != null) {
            booking = getArguments().getParcelable("reservaDetallada");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.bookingDetail, container, false);

        dateView = view.findViewById(ViewIds.dateText);
        timeView = view.findViewById(ViewIds.timeText);
        centerView = view.findViewById(ViewIds.centerText);
        notesView = view.findViewById(ViewIds.activityNameText);
        priceView = view.findViewById(ViewIds.priceText);
        spinner = view.findViewById(ViewIds.durationSpinner);
        slotsList = view.findViewById(ViewIds.itemsList);

        // Text and button colors come from the installation config.
        notesView.setTextColor(InstallationState.installationConfig.getTextColor());

        view.findViewById(ViewIds.payButton).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        ((Button) view.findViewById(ViewIds.payButton)).setTextColor(InstallationState.installationConfig.getButtonTextColor());

        int i = 0;
        String[] times = new String[booking.groups.size()];

        // Labels take the form "60 min - 10.0 € - 5 sesiones". The session part appears only when
        // the booking's count covers the group's threshold, checking step before max. onPayClick
        // reads the minutes from it.
        for (SupplementGroup group : booking.groups) {
            times[i] = String.valueOf(group.minutes) + " min";

            if (group.price >= 0)
                times[i] += " - " + group.price + " €";

            if (group.quotaSessions > 0 && booking.quotaVoucherCount >= group.quotaSessions) {
                times[i] += " - " + group.quotaSessions + " sesiones";
            } else if (group.sessions > 0 && booking.voucherCount >= group.sessions)
                times[i] += " - " + group.sessions + " sesiones";

            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, times);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A callback for the position already drawn is ignored, so the supplement list and
                // its checks are not rebuilt.
                if (selectedIndex != i) {
                    selectSlot(BookingDetailFragment.this, i);
                    selectedIndex = i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // With one duration, the spinner is hidden but keeps item 0 selected, so onPayClick still
        // reads it. The minutes go into the title instead.
        if (times.length == 1) {
            // A single duration needs no choice.
            spinner.setVisibility(View.GONE);
            TextView top = view.findViewById(ViewIds.durationTitle);
            top.setText(String.format("%s %s min", top.getText(), booking.groups.get(0).minutes));
        }

        ((Button) view.findViewById(ViewIds.payButton)).setOnClickListener(this::onPayClick);

        return view;
    }

    /**
     * Implemented by the host activity, which receives the built URL and the payment code.
     */
    public interface OnPaymentRequestListener {
        void onPaymentStarted(String paymentUrl, int payOption, int voucherState
        );
    }
}
