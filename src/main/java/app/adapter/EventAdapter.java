/*
 * Shows a list of reservations, one row per item, with a day heading, the activity name, the place
 * and start time, and a label for items without access. Each bind parses the start time once and
 * formats it with several date formats in the default locale. The formatted day and month names
 * are capitalised and joined with " de ". Colours come from the installation config, and row
 * clicks are passed to the listener set through setListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.model.Reserva;
import app.theme.AppUtils;
import app.theme.InstallationState;

public class EventAdapter extends RecyclerView.Adapter {
    /**
     * Formats used in onBindViewHolder: dateFormat parses the start time, and the other four
     * format parts of it.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private final List<Reserva> items;
    private OnEventClickListener listener;

    // PRIVATE
    private final Context context;

    public EventAdapter(Context context, List<Reserva> items) {
        this.items = items;
        this.context = context;
    }

    // DATA BINDING
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Reserva item = items.get(position);
        EventViewHolder viewHolder = (EventViewHolder) holder;

        Date startDate = null;

        try {
            // The start time arrives as "yyyy-MM-ddTHH:mm:ss", and the T is replaced to fit the
            // pattern. If parsing fails, startDate stays null and the day and time are left empty.
            startDate = dateFormat.parse(item.getStartDateTime().replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Capitalises the first letter of the weekday text and of the month name and joins them
        // with " de ". For example, a weekday formatted as "lunes, 05" and a month formatted as
        // "marzo" give "Lunes, 05 de Marzo". A failed parse gives an empty string.
        String day = startDate == null ? "" : dayFormat.format(startDate).substring(0, 1).toUpperCase() + dayFormat.format(startDate).substring(1, dayFormat.format(startDate).length()) + " de " + monthFormat.format(startDate).substring(0, 1).toUpperCase() + monthFormat.format(startDate).substring(1, monthFormat.format(startDate).length());
        // Drop the leading zero of single-digit days
        if (startDate != null && Integer.parseInt(dayOfMonthFormat.format(startDate)) < 10) {
            day = day.replace("0", "");
        }

        viewHolder.dayView.setText(day);
        viewHolder.titleView.setText(item.getActivityName());
        // Place, a localised time label and the start time as HH:mm. The time part is empty if
        // parsing failed.
        viewHolder.timeView.setText(item.getPlace() + " - " + context.getString(StringIds.time_label) + ": " + (startDate == null ? "" : timeFormat.format(startDate)));
        // The label is hidden first so recycled rows reset, and it is shown again only for items
        // without access.
        viewHolder.label.setVisibility(View.GONE);
        if (!item.hasAccess()) {
            viewHolder.label.setVisibility(View.VISIBLE);
        }

        // apply style
        viewHolder.dayView.setTextColor(InstallationState.installationConfig.getTextColor());
        viewHolder.titleView.setTextColor(InstallationState.installationConfig.getTextColor());
        viewHolder.timeView.setTextColor(InstallationState.installationConfig.getTextColor());

        // The list background colour is applied to every text view and to the row root so the row
        // looks uniform.
        viewHolder.dayView.setBackgroundColor(InstallationState.installationConfig.getListBackgroundColor());
        viewHolder.titleView.setBackgroundColor(InstallationState.installationConfig.getListBackgroundColor());
        viewHolder.timeView.setBackgroundColor(InstallationState.installationConfig.getListBackgroundColor());
        viewHolder.root.setBackgroundColor(InstallationState.installationConfig.getListBackgroundColor());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.list_event, parent, false);

        // The icon is set once, when the row view is created, because it is the same for every
        // item.
        Drawable d = AppUtils.loadIcon(118, parent.getResources(), context);
        ImageView imageView = view.findViewById(ViewIds.imageView);
        imageView.setImageDrawable(d);

        return new EventViewHolder(view);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        protected TextView dayView;
        protected TextView timeView;
        protected TextView titleView;
        protected ImageView icon;
        protected TextView label;
        protected RelativeLayout root;

        public EventViewHolder(View view) {
            super(view);
            dayView = view.findViewById(ViewIds.day);
            timeView = view.findViewById(ViewIds.time);
            titleView = view.findViewById(ViewIds.event_title);
            icon = view.findViewById(ViewIds.imageView);
            label = view.findViewById(ViewIds.label);
            root = view.findViewById(ViewIds.event_list_content);

            view.setOnClickListener(view1 -> onRowClick(view1));
        }

        private void onRowClick(View view) {
            // The listener is called without a null check, so setListener must run before any row
            // can be clicked.
            Reserva item = items.get(getBindingAdapterPosition());
            listener.onEventClick(item);
        }
    }

    // SETTER
    public void setListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    // INTERFACE
    public interface OnEventClickListener {
        void onEventClick(Reserva session);
    }
}
