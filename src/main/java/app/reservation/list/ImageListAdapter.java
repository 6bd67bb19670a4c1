/*
 * Lists facilities with their name and image for a slot booking, and on tap opens a
 * SlotBookingFragment for the tapped facility. The fragment also gets this adapter's activity name
 * and id. Counting, binding and clicks all read filteredItems, which the constructor points at the
 * same list as items. The context must be a NuevaReserva so that clicks can add the fragment.
 */
package app.reservation.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.NuevaReserva;

import java.util.List;

import booking.SlotBookingFragment;
import app.data.Facility;
import resources.LayoutIds;
import resources.ViewIds;
import app.theme.AppUtils;

/**
 * Adapter para mostrar una lista de instalaciones para la reserva de tipo slot
 */
public class ImageListAdapter extends RecyclerView.Adapter {

    private final List<Facility> items;

    private final Context context;

    private String activityName;

    private int activityId;

    private List<Facility> filteredItems;

    public ImageListAdapter(Context context, List<Facility> items, String activityName, int activityId) {
        this.items = items;
        // Both fields refer to the one list passed in, so a change made to that list is seen
        // through either reference.
        this.filteredItems = items;
        this.context = context;
        this.activityName = activityName;
        this.activityId = activityId;
    }

    @Override
    public int getItemCount() {
        // The row count comes from filteredItems, and so do the lookups in binding and clicks,
        // which keeps positions consistent between them.
        return filteredItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Facility item = filteredItems.get(position);
        ImageHolder instHolder = (ImageHolder) holder;
        instHolder.text.setText(item.getName());
        // Every bind sets the image, either to the facility bitmap or to a default icon from
        // AppUtils. This way a recycled row never keeps the previous facility's picture.
        if (!TextUtils.isEmpty(item.getImage())) {
            instHolder.image.setImageBitmap(item.getBitmap());
        } else {
            instHolder.image.setImageDrawable(AppUtils.loadIcon(0, context.getResources(), context));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(LayoutIds.item_image_list, parent, false);
        return new ImageListAdapter.ImageHolder(view);
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        protected TextView text;

        protected ImageView image;

        protected FrameLayout background;

        public ImageHolder(View v) {
            super(v);
            text = v.findViewById(ViewIds.image_list_text);
            image = v.findViewById(ViewIds.image_list_image);
            background = v.findViewById(ViewIds.image_list_background);

            // The listener reads the position only when tapped, so the same holder works for
            // whichever facility it is later bound to.
            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            int position = getBindingAdapterPosition();
            // The third argument is an empty string here. The facility id and name come from the
            // tapped row in filteredItems.
            SlotBookingFragment fragment = SlotBookingFragment.newInstance(
                    activityName,
                    activityId,
                    "",
                    filteredItems.get(position).facilityId,
                    filteredItems.get(position).name);
            ((NuevaReserva)context).addFragment(fragment);
        }
    }
}
