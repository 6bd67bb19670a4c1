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

    private final Catalog court;

    private Context context;

    private String courtName;

    private int courtId;

    private int slotId;

    private String slotName;

    public SlotAdapter(Context context, Catalog court,
                       int courtId, String courtName,
                       int slotId, String slotName) {
        this.court = court;
        this.context = context;
        this.courtName = courtName;
        this.courtId = courtId;
        this.slotId = slotId;
        this.slotName = slotName;
    }

    @Override
    public int getItemCount() {
        return court.entries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Catalog.Entry item = court.entries.get(position);
        SlotHolder instHolder = (SlotHolder) holder;
        instHolder.label.setText(item.label);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(LayoutIds.item_slot, parent, false);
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
            Catalog.Entry item = court.entries.get(position);
            ActivityDetail detail = new ActivityDetail();
            detail.duration = item.entryCode;
            detail.title = item.label;
            detail.description = courtName;
            detail.activityId = courtId;
            detail.imageUrl = court.title;
            detail.location = slotName;
            BookingFragment fragment;
            fragment = BookingFragment.newInstance(detail, slotId);
            ((NuevaReserva)context).addFragment(fragment);
        }
    }
}
