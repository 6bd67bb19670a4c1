/*
 * Lists Catalog entries as rows that show a time and how many entries each Catalog holds, and on
 * tap opens an EntryBookingFragment for the tapped Catalog. The activity and installation ids and
 * names given to the constructor are not shown on the rows; they are only passed on to the
 * fragment. Row colors and the arrow icon come from the shared InstallationState configuration and
 * are applied once, when each DateHolder is built. The context must be a NuevaReserva so that
 * clicks can add the fragment.
 */
package app.reservation.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.NuevaReserva;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import booking.EntryBookingFragment;
import app.data.Catalog;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.theme.AppUtils;
import app.theme.InstallationState;

/**
 * Adapter para mostrar una lista de fechas para la reserva
 */
public class DateAdapter extends RecyclerView.Adapter {

    /**
     * Every format uses the device default locale. The first one parses catalog titles, and the
     * last one gives the HH:mm time shown on each row.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Each Catalog is one row, and its entries list is what the row counts.
     */
    private final List<Catalog> items;

    private final Context context;

    private int activityId;

    private String activityName;

    private int installationId;

    private String installationName;

    public DateAdapter(Context context, List<Catalog> items,
                       int activityId,
                       String activityName,
                       int installationId,
                       String installationName) {
        this.items = items;
        this.context = context;
        this.activityId = activityId;
        this.activityName = activityName;
        this.installationId = installationId;
        this.installationName = installationName;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Catalog date = items.get(position);
        DateHolder dateHolder = (DateHolder) holder;

        Date parseDate = null;
        try {
            // Titles may separate the date and the time with a T. Swapping it for a space lets the
            // yyyy-MM-dd HH:mm:ss pattern parse them.
            parseDate = dateTimeFormat.parse(date.title.replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String day = dayFormat.format(parseDate).substring(0, 1).toUpperCase() + dayFormat.format(parseDate).substring(1);
        String complete = day + " " + context.getString(StringIds.date_separator)
                + " " + monthFormat.format(parseDate).substring(0, 1).toUpperCase() + monthFormat.format(parseDate).substring(1);
        if(Integer.parseInt(dayOfMonthFormat.format(parseDate)) < 10) {
            complete.replace("0", "");
        }

        // Only hours and minutes are shown, so a title ending in 09:30:00 is displayed as 09:30.
        String time = timeFormat.format(parseDate);

        dateHolder.dateText.setText(time);
        // Shows the localized count label followed by the size of the entries list, so a catalog
        // with 3 entries reads "<label>: 3".
        dateHolder.countText.setText(context.getString(StringIds.count_label) + ": " + date.entries.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(LayoutIds.item_date, parent, false);

        return new DateHolder(view);
    }

    public class DateHolder extends RecyclerView.ViewHolder {
        protected TextView dateText;

        protected TextView countText;

        public DateHolder(View v) {
            super(v);

            dateText = v.findViewById(ViewIds.date_text);
            countText = v.findViewById(ViewIds.count_text);

            // InstallationState.installationConfig is read when the holder is created, so it must
            // be set before the list is shown. Views keep these colors across rebinds, because
            // binding only changes the text.
            v.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            dateText.setTextColor(InstallationState.installationConfig.getTextColor());
            countText.setTextColor(InstallationState.installationConfig.getTextColor());

            ImageView icon = v.findViewById(ViewIds.arrow_icon);
            Drawable arrow = AppUtils.loadIcon(118, v.getResources(), v.getContext());
            icon.setImageDrawable(arrow);

            // A single listener is set per holder; it looks up the bound item on each click
            // instead of capturing one item.
            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // The position is read at click time so it matches the item currently bound to this
            // row.
            int position = getBindingAdapterPosition();
            Catalog item = items.get(position);

            // The fragment receives the whole Catalog, plus the activity and installation values
            // that were passed to this adapter's constructor.
            EntryBookingFragment fragment = EntryBookingFragment.newInstance(
                    item,
                    activityName,
                    activityId,
                    installationId,
                    installationName
            );

            ((NuevaReserva)context).addFragment(fragment);
        }
    }
}
