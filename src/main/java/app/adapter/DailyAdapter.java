/*
 * Shows VoucherAmount offers in a RecyclerView, each with a title, an optional description, a
 * validity line, a session count and a euro price. The text colours and card background come from
 * InstallationState's config when each row is created. Binding only fills text and toggles
 * visibility. A click reads the holder's current binding position at click time and passes that
 * item to an optional listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.VoucherAmount;
import app.theme.InstallationState;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

public class DailyAdapter extends RecyclerView.Adapter {
    private final List<VoucherAmount> items;
    private final Context context;
    /**
     * This is built once in the constructor and is used only for validity dates more than 90 days
     * out.
     */
    private final SimpleDateFormat dateFormat;

    private OnDailyClickListener listener;

    public interface OnDailyClickListener {
        void onVoucherAmountClick(VoucherAmount item);
    }

    private class DailyViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView, daysView, valueView, descriptionView, priceView;
        protected RelativeLayout container;

        public DailyViewHolder(View v) {
            super(v);

            titleView = (TextView) v.findViewById(ViewIds.title_text);
            daysView = (TextView) v.findViewById(ViewIds.validity_text);
            valueView = (TextView) v.findViewById(ViewIds.sessions_text);
            descriptionView = (TextView) v.findViewById(ViewIds.description_text);
            priceView = (TextView) v.findViewById(ViewIds.price_text);
            container = (RelativeLayout) v.findViewById(ViewIds.container_layout);

            // The listener is attached once per holder. The position is looked up when the click
            // happens, so a recycled holder reports the item it currently shows.
            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // Clicks are ignored until a listener is set.
            if (listener != null) {
                listener.onVoucherAmountClick(items.get(getBindingAdapterPosition()));
            }
        }
    }

    public DailyAdapter(Context context, List<VoucherAmount> items) {
        this.items = items;
        this.context = context;

        // Uses the first locale of the default locale list and falls back to the device
        // default when none is set.
        Locale locale = Locale.getDefault();
        if (LocaleListCompat.getDefault().size() > 0) {
            locale = LocaleListCompat.getDefault().get(0);
        }

        dateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DailyViewHolder dailyHolder = (DailyViewHolder) holder;
        VoucherAmount item = items.get(position);

        if (item.name != null && dailyHolder.titleView != null) {
            dailyHolder.titleView.setText(item.name);
        }
        // Visibility is reset before each bind, because a recycled holder may still be hidden from
        // the item it showed before.
        dailyHolder.descriptionView.setVisibility(View.VISIBLE);
        if (item.description != null) {
            dailyHolder.descriptionView.setText(item.description);
        } else {
            dailyHolder.descriptionView.setVisibility(View.GONE);
        }

        dailyHolder.daysView.setVisibility(View.VISIBLE);
        // A daysValid of 0 hides the line. From 1 to 90 the line reads as the valid_for text plus
        // a day count, for example 30 days. Above 90 the count becomes an absolute date instead:
        // 120 gives today plus 120 days in "dd MMMM yyyy" form, after the valid_until text.
        if (item.daysValid != 0) {
            String daysValid = context.getString(StringIds.valid_for) + item.daysValid + " " + context.getString(StringIds.days);
            if (item.daysValid > 90) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DATE, item.daysValid);

                daysValid = context.getString(StringIds.valid_until) + dateFormat.format(cal.getTime());
            }

            dailyHolder.daysView.setText(daysValid);
        } else {
            dailyHolder.daysView.setVisibility(View.GONE);
        }

        // The text is cleared so that a recycled row keeps no old session text when this item's
        // sessionsTotal is 0. The view itself stays visible.
        dailyHolder.valueView.setText("");
        if (item.sessionsTotal != 0 && dailyHolder.valueView != null) {
            // The plural word is used only when sessionsTotal is above 1. A total of 10 gives the
            // prefix, then "10", then sessions_plural; a total of 1 takes sessions_singular.
            String value =  context.getString(StringIds.sessions_prefix) + " " + formatNumber(item.sessionsTotal) + " " + context.getString((item.sessionsTotal > 1) ? StringIds.sessions_plural : StringIds.sessions_singular);
            dailyHolder.valueView.setText(value);
        }

        if (dailyHolder.priceView != null) {
            // An amount of 12.0 shows as "12 €", and 12.5 shows as "12.5 €".
            String price = formatNumber(item.amount) + " €";
            dailyHolder.priceView.setText(price);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(LayoutIds.item_daily, parent, false);
        // The theme colours are applied once per created view, not on bind. A view already created
        // keeps the colours from when it was inflated.
        view.findViewById(ViewIds.container_layout).setBackgroundColor(InstallationState.installationConfig.getSurfaceColor());
        ((TextView) view.findViewById(ViewIds.title_text)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((TextView) view.findViewById(ViewIds.description_text)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((TextView) view.findViewById(ViewIds.validity_text)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((TextView) view.findViewById(ViewIds.price_text)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((TextView) view.findViewById(ViewIds.sessions_text)).setTextColor(InstallationState.installationConfig.getTextColor());

        return new DailyViewHolder(view);
    }

    /**
     * The double is truncated to a long. If nothing was lost, the whole number is printed with no
     * decimal point; otherwise the double's own string form is used. So 3.0 gives "3" and 2.5
     * gives "2.5".
     */
    public String formatNumber(double d) {
        long l = (long)d;

        if (d == l)
            return String.format("%d",l);
        else
            return String.format("%s",d);
    }

    public void setListener(DailyAdapter.OnDailyClickListener listener) {
        this.listener = listener;
    }
}
