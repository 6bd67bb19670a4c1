/*
 * Lists the entries of a single Catalog in a RecyclerView, showing each entry's label and, for
 * totals above one, its count out of total. The row colours come from InstallationState when each
 * view is created. A click passes the entry at the holder's current position to the listener set
 * with setListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Catalog;
import app.theme.InstallationState;

import app.res.LayoutIds;
import app.res.ViewIds;

public class HourlyAdapter extends RecyclerView.Adapter {
    /**
     * The entry count, binding and clicks all read this catalog's entries list directly.
     */
    private final Catalog
            forecast;

    private OnHourlyClickListener listener;

    public interface OnHourlyClickListener {
        void onEntryClick(Catalog.Entry item);
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView, rangeView;

        public HourlyViewHolder(View v) {
            super(v);

            titleView = (TextView) v.findViewById(ViewIds.label_text);
            rangeView = (TextView) v.findViewById(ViewIds.range_text);

            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // The entry is looked up at click time, and the listener is called without a null
            // check, so setListener must run before the first click.
            listener.onEntryClick(forecast.entries.get(getBindingAdapterPosition()));
        }
    }

    public HourlyAdapter(Context context, Catalog
            forecast) {
        this.forecast = forecast;
    }

    @Override
    public int getItemCount() { return forecast.entries.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Catalog.Entry item = forecast.entries.get(position);

        HourlyViewHolder hourlyHolder = (HourlyViewHolder) holder;

        hourlyHolder.titleView.setText(item.label);

        // The range is shown only when total exceeds 1, as count over total: count 2 and
        // total 5 show "2/5".
        if (item.total > 1) {
            // VISIBLE is set explicitly, because a recycled row may still be hidden from an entry
            // whose total was 1 or less.
            hourlyHolder.rangeView.setVisibility(View.VISIBLE);
            hourlyHolder.rangeView.setText(item.count + "/" + item.total);
        } else {
            hourlyHolder.rangeView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(LayoutIds.item_hourly, parent, false);

        // The theme colours are set once, when the view is created; later binds change only text
        // and visibility.
        view.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        ((TextView) view.findViewById(ViewIds.label_text)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((TextView) view.findViewById(ViewIds.range_text)).setTextColor(InstallationState.installationConfig.getTextColor());

        return new HourlyAdapter.HourlyViewHolder(view);
    }

    public void setListener(HourlyAdapter.OnHourlyClickListener listener) {
        this.listener = listener;
    }
}
