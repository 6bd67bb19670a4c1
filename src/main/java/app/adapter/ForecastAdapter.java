/*
 * Lists Catalog pages in a RecyclerView, showing each page's time and its number of entries. The
 * time comes from parsing the page title as a timestamp. Holders get their background colour, text
 * colours and icon from InstallationState and AppUtils once, when created. A click passes the
 * Catalog at the holder's current position to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.data.Catalog;
import app.theme.AppUtils;
import app.theme.InstallationState;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

public class ForecastAdapter extends RecyclerView.Adapter {
    /**
     * Titles are parsed with this format after their "T" separator is replaced by a space, so
     * titles must be date-time text in yyyy-MM-dd'T'HH:mm:ss form.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private final List<Catalog
            > items;
    private final Context context;

    private OnForecastClickListener listener;

    public interface OnForecastClickListener {
        void onForecastClick(Catalog item);
    }

    public class ForecastViewHolder extends RecyclerView.ViewHolder {
        protected TextView timeView, countView;

        public ForecastViewHolder(View v) {
            super(v);

            timeView = (TextView) v.findViewById(ViewIds.time_text);
            countView = (TextView) v.findViewById(ViewIds.count_text);

            // The theme colours are applied once per holder, at construction, not on each bind.
            v.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            timeView.setTextColor(InstallationState.installationConfig.getTextColor());
            countView.setTextColor(InstallationState.installationConfig.getTextColor());

            ImageView icon = (ImageView) v.findViewById(ViewIds.item_icon);
            icon.setImageDrawable(AppUtils.loadIcon(118, v.getResources(), v.getContext()));
            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // The listener is called without a null check, so setListener must run before the
            // first click.
            listener.onForecastClick(items.get(getBindingAdapterPosition()));
        }
    }

    public ForecastAdapter(Context context, List<Catalog
            > items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Catalog item = items.get(position);

        ForecastViewHolder forecastHolder = (ForecastViewHolder) holder;

        Date pageTime = null;

        // A title that fails to parse is caught, its stack trace is printed, and pageTime stays
        // null.
        try {
            pageTime = dateTimeFormat.parse(item.title.replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Upper-cases the first letter of the localized "EEEE, dd" text, so "monday, 05" becomes
        // "Monday, 05"; the month name is treated the same way below.
        String translatedDay = dayFormat.format(pageTime).substring(0, 1).toUpperCase() + dayFormat.format(pageTime).substring(1);
        String translatedMonth = monthFormat.format(pageTime).substring(0, 1).toUpperCase() + monthFormat.format(pageTime).substring(1);
        int dayNumber = Integer.parseInt(dayOfMonthFormat.format(pageTime));
        String date = translatedDay + " " + context.getString(StringIds.day_month_separator) + " " + translatedMonth;

        if (dayNumber < 10) {
            date.replace("0", "");
        }

        // Only the HH:mm part of the parsed time reaches the screen, for example "14:30".
        String time = timeFormat.format(pageTime);

        forecastHolder.timeView.setText(time);
        // The count is the size of the page's entries list; three entries give the entries_label
        // text, then ": 3".
        forecastHolder.countView.setText(context.getString(StringIds.entries_label) + ": " + item.entries.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(LayoutIds.item_forecast, parent, false);

        return new ForecastAdapter.ForecastViewHolder(view);
    }

    public void setListener(ForecastAdapter.OnForecastClickListener listener) {
        this.listener = listener;
    }
}
