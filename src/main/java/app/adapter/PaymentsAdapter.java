/*
 * Binds a list of Invoice items to RecyclerView rows built from payment_item, showing each
 * invoice's date reformatted for display, its description and its amount. Each holder colors its
 * views from InstallationState.installationConfig once, when created; onBindViewHolder then fills
 * the texts and sets a click listener on the invoice id view. That listener starts
 * DetallesPagoActivity with the invoice id under the "idFactura" extra. The two date formats are
 * built once per adapter and reused on every bind, one to parse the stored date and one to format
 * it.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.DetallesPagoActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.model.Invoice;
import res.LayoutIds;
import res.ViewIds;
import app.theme.InstallationState;

public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.PaymentViewHolder> {

    /**
     * Raw List; each element is cast to Invoice when its row is bound.
     */
    private final List payments;
    /**
     * Used by openDetails to build the Intent and start the details screen.
     */
    private final Context context;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dateFormat;

    public PaymentsAdapter(Context context, List payments) {
        this.payments = payments;
        this.context = context;

        // Prefers the first locale of the default locale list and falls back to the
        // system default when none is set.
        Locale locale = LocaleListCompat.getDefault().size() > 0 ?
                LocaleListCompat.getDefault().get(0) :
                Locale.getDefault();

        // Parse pattern for Invoice dates, on the 24-hour clock.
        this.timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);
        // Display drops the seconds and uses dashes, so "dd/MM/yyyy HH:mm:ss" input is shown as
        // "dd-MM-yyyy HH:mm".
        this.dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", locale);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        final Invoice item = (Invoice)payments.get(position);

        try {
            // If the stored date does not match the dd/MM/yyyy HH:mm:ss pattern, parse throws
            // ParseException, the trace is printed, and the date view is left unchanged while the
            // other fields are still filled.
            holder.dateView.setText(dateFormat.format(Objects.requireNonNull(timeFormat.parse(item.getDate()))));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.descriptionView.setText(item.getDescription());
        holder.amountView.setText(item.getAmount());

        // A new listener is set on every bind, so a click always opens the invoice most recently
        // bound to this holder, captured in the final item variable.
        holder.invoiceIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDetails(item, view);
            }
        });
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.payment_item, parent, false);
        return new PaymentViewHolder(view);
    }

    /**
     * Colors are applied only in the constructor, not in onBindViewHolder, so a later change to
     * installationConfig shows only in holders created after it.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        protected TextView invoiceIdView;
        protected TextView dateView;
        protected TextView descriptionView;
        protected TextView amountView;
        protected LinearLayout rowLayout;

        public PaymentViewHolder(View view) {
            super(view);

            view.findViewById(ViewIds.row_container).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());

            this.invoiceIdView = (TextView)view.findViewById(ViewIds.invoice_id);
            this.dateView = (TextView)view.findViewById(ViewIds.date);
            this.descriptionView = (TextView)view.findViewById(ViewIds.description);
            this.amountView = (TextView)view.findViewById(ViewIds.amount);
            this.rowLayout = (LinearLayout)view.findViewById(ViewIds.row_container);
            rowLayout.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            invoiceIdView.setTextColor(InstallationState.installationConfig.getTextColor());
            invoiceIdView.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            dateView.setTextColor(InstallationState.installationConfig.getTextColor());
            dateView.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            descriptionView.setTextColor(InstallationState.installationConfig.getTextColor());
            descriptionView.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            amountView.setTextColor(InstallationState.installationConfig.getTextColor());
            amountView.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        }
    }

    /**
     * The Intent carries only item.getId(), so the details screen receives no other field of the
     * invoice.
     */
    private void openDetails(Invoice item, View btn) {
        Intent intent = new Intent(context, DetallesPagoActivity.class);
        intent.putExtra("idFactura", item.getId());
        context.startActivity(intent);
    }
}
