/*
 * Binds QR entries to rows showing a title, a date line and an info line, with a button that opens
 * the QR detail screen. The date and info texts are reset on every bind, then filled in order from
 * validFrom, the used/total counts and validUntil. A later step overwrites what an earlier one
 * wrote. Button and icon colours reverse the installation config's text and background colours.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.QR.VerQR;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.model.QrItem;
import app.theme.AppUtils;
import app.theme.InstallationState;

public class QrItemAdapter extends RecyclerView.Adapter {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Parses server timestamps such as "yyyy-MM-ddTHH:mm:ss"; the output formats use the default
     * locale.
     */
    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final List<QrItem> items;

    // PRIVATE
    private final Context context;

    public QrItemAdapter(Context context, ArrayList<QrItem> items) {
        this.context = context;
        this.items = items;
    }

    // DATA BINDING
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        QrItem item = items.get(position);
        QrViewHolder viewHolder = (QrViewHolder) holder;
        viewHolder.titleView.setText(item.title);
        // Default texts are written first so a recycled row never keeps an earlier item's date or
        // info.
        viewHolder.dateView.setText(context.getString(StringIds.qr_default_date));
        viewHolder.infoView.setText("");
        // The literal text "null" is treated the same as an empty value, so no parse is attempted.
        if (!TextUtils.isEmpty(item.validFrom) && !item.validFrom.equalsIgnoreCase("null")) {
            try {
                Date date = inputFormat.parse(item.validFrom);
                viewHolder.dateView.setText(context.getString(StringIds.qr_valid_from) + " " + dateFormat.format(date));
            } catch (Exception e) {
                Log.e("QR", e.toString());
            }
        }

        // Counts are shown only once at least one use exists; a null or zero used count leaves the
        // info line empty.
        if (item.used != null && item.used > 0) {
            String used = item.used.toString();
            String total = item.total.toString();

            // Whole numbers drop their decimals: used 3.0 and total 10.0 show "3/10", while a used
            // value of 2.5 keeps its toString form and shows "2.5/10".
            if (item.used % 1 == 0) {
                used = String.format("%.0f", item.used);
            }

            if (item.total % 1 == 0) {
                total = String.format("%.0f", item.total);
            }
            viewHolder.infoView.setText(context.getString(StringIds.qr_uses) + " " + used + "/" + total);
        }

        // When validUntil parses, it replaces both lines, with the end date on the date line and
        // its HH:mm time on the info line, overwriting the validFrom text and any usage count.
        if (!TextUtils.isEmpty(item.validUntil) && !item.validUntil.equalsIgnoreCase("null")) {
            try {
                Date date = inputFormat.parse(item.validUntil);
                viewHolder.dateView.setText(dateFormat.format(date));
                viewHolder.infoView.setText(timeFormat.format(date));
            } catch (Exception e) {
                Log.e("QR", e.toString());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.qr_item, parent, false);
        return new QrViewHolder(view);
    }

    public class QrViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView infoView;
        Button qrButton;

        public QrViewHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds.qr_title);
            dateView = view.findViewById(ViewIds.qr_date);
            infoView = view.findViewById(ViewIds.qr_info);
            qrButton = view.findViewById(ViewIds.qrButton);

            view.findViewById(ViewIds.container).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            titleView.setTextColor(InstallationState.installationConfig.getTextColor());
            dateView.setTextColor(InstallationState.installationConfig.getTextColor());
            infoView.setTextColor(InstallationState.installationConfig.getTextColor());

            // The button swaps the config colours: its text uses the background colour and its
            // fill uses the text colour. The icon is tinted to match the text.
            qrButton.setTextColor(InstallationState.installationConfig.getBackgroundColor());
            qrButton.setBackgroundColor(InstallationState.installationConfig.getTextColor());
            Drawable drawable = AppUtils.loadIcon(122, context.getResources(), context);
            drawable.setColorFilter(InstallationState.installationConfig.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to 60 by
            // 60 pixels first; without bounds the icon would not appear.
            drawable.setBounds(0, 0, 60, 60);
            qrButton.setCompoundDrawables(drawable, null, null, null);

            qrButton.setOnClickListener(view1 -> onQrClick(view1));
        }

        private void onQrClick(View view) {
            // Opens the QR detail screen and passes the QR data and title as extras under "QRItem"
            // and "Nombre".
            QrItem item = items.get(getBindingAdapterPosition());
            Intent detailIntent = new Intent(context, VerQR.class);
            detailIntent.putExtra("QRItem", item.qrData);
            detailIntent.putExtra("Nombre", item.title);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the adapter holds a
            // non-Activity context.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(detailIntent);
        }
    }
}
