/*
 * Lists the entries of a single Catalog as tappable labels, and on tap opens a BookingFragment for
 * the chosen entry. Each click copies values into a new ActivityDetail: the entry's code and
 * label, the adapter's activity and installation values, and the catalog title as the start time.
 * Colors come from the shared InstallationState configuration when rows and holders are created.
 * The context must be a NuevaReserva so that clicks can add the fragment.
 */
package app.reservation.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.NuevaReserva;

import app.booking.BookingFragment;
import app.data.ActivityDetail;
import app.data.Catalog;
import resources.LayoutIds;
import resources.ViewIds;
import app.theme.InstallationState;

/**
 * Adapter para mostrar una lista de slots para la reserva
 */
public class SlotAdapter extends RecyclerView.Adapter {

    /**
     * The catalog whose entries are the rows. Its title is used as the start date and time of
     * every booking made from this list.
     */
    private final Catalog hour;

    private Context context;

    private String activityName;

    private int activityId;

    private int installationId;

    private String installationName;

    public SlotAdapter(Context context, Catalog hour,
                       int activityId, String activityName,
                       int installationId, String installationName) {
        this.hour = hour;
        this.context = context;
        this.activityName = activityName;
        this.activityId = activityId;
        this.installationId = installationId;
        this.installationName = installationName;
    }

    @Override
    public int getItemCount() {
        // The row count follows hour.entries, so an empty entry list shows no rows.
        return hour.entries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Catalog.Entry item = hour.entries.get(position);
        SlotHolder slotHolder = (SlotHolder) holder;
        // Binding only sets the label text; colors were already fixed when the view was created.
        slotHolder.label.setText(item.label);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(LayoutIds.item_slot, parent, false);
        // Colors are applied once when the row view is inflated, so
        // InstallationState.installationConfig must be set by then.
        view.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        TextView text = view.findViewById(ViewIds.slot_label);
        text.setTextColor(InstallationState.installationConfig.getTextColor());

        return new SlotHolder(view);
    }

    public class SlotHolder extends RecyclerView.ViewHolder {
        protected TextView label;

        public SlotHolder(View v) {
            super(v);

            label = v.findViewById(ViewIds.slot_label);
            label.setTextColor(InstallationState.installationConfig.getTextColor());

            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            int position = getBindingAdapterPosition();
            // The entry is read at click time from the same list that binding uses, so it matches
            // the tapped label.
            Catalog.Entry item = hour.entries.get(position);
            ActivityDetail detail = new ActivityDetail();
            // The entry code becomes the zone id and the label becomes the title, while the
            // activity name goes into the description field.
            detail.zoneId = item.entryCode;
            detail.title = item.label;
            detail.description = activityName;
            detail.activityId = activityId;
            detail.startDateTime = hour.title;
            detail.location = installationName;
            // installationId is passed alongside the detail instead of being stored in it.
            BookingFragment fragment = BookingFragment.newInstance(detail, installationId);
            ((NuevaReserva)context).addFragment(fragment);
        }
    }
}
