/*
 * Lists ActivityItem entries as cards with a name, image and background color, and on tap opens a
 * booking screen for the tapped activity. Which screen opens depends on the static
 * InstallationState.featureEnabled flag, read at click time. When it is set, an
 * ActivityBookingFragment is built from the item. Otherwise a SlotBookingFragment is built from
 * the item's name and id plus the current InstallationState.installationId. The context must be a
 * NuevaReserva so that clicks can add the fragment.
 */
package app.reservation.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.NuevaReserva;

import java.util.List;

import booking.ActivityBookingFragment;
import booking.SlotBookingFragment;
import app.data.ActivityItem;
import resources.LayoutIds;
import resources.ViewIds;
import app.theme.InstallationState;

/**
 * Adapter para mostrar una lista de actividades para la reserva
 */
public class ServiceAdapter extends RecyclerView.Adapter {

    private final List<ActivityItem> items;

    private final Context context;

    public ServiceAdapter(Context context, List<ActivityItem> items){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActivityItem item = items.get(position);
        ServiceHolder serviceHolder = (ServiceHolder) holder;
        serviceHolder.title.setText(item.getName());
        // Both checks clear the image or background when the item has none, so a recycled card
        // does not show the previous activity's image or color.
        if (!TextUtils.isEmpty(item.getImage())) {
            serviceHolder.image.setImageDrawable(new BitmapDrawable(context.getResources(), item.getBitmap()));
        } else {
            serviceHolder.image.setImageDrawable(null);
        }
        if (!TextUtils.isEmpty(item.getColor())) {
            // Color.parseColor takes strings such as "#00FF00" and throws IllegalArgumentException
            // on formats it does not know.
            serviceHolder.background.setBackgroundColor(Color.parseColor(item.getColor()));
        } else {
            serviceHolder.background.setBackground(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(LayoutIds.item_service, parent, false);

        return new ServiceHolder(view);
    }

    public class ServiceHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        protected ConstraintLayout container;

        protected FrameLayout background;

        protected ImageView image;

        public ServiceHolder(View v) {
            super(v);

            title = v.findViewById(ViewIds.service_title);
            // The container is looked up and kept on the holder, but binding only touches the
            // title, image and background.
            container = v.findViewById(ViewIds.service_container);
            background = v.findViewById(ViewIds.service_background);
            image = v.findViewById(ViewIds.service_image);

            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            int position = getBindingAdapterPosition();
            // The item is taken from the list at the position read at click time, so it is the
            // activity currently bound to this card.
            ActivityItem item = items.get(position);
            Fragment fragment;

            // The flag is read on every click, so changing it changes which fragment later taps
            // open without rebinding the list.
            if (InstallationState.featureEnabled) {
                fragment = ActivityBookingFragment.newInstance(item);
            } else {
                // Empty strings fill the third and last arguments, and the installation id comes
                // from the shared state rather than from the item.
                fragment = SlotBookingFragment.newInstance(
                        item.getName(),
                        item.getActivityId(),
                        "",
                        InstallationState.installationId,
                        ""
                );
            }
            ((NuevaReserva)context).addFragment(fragment);
        }
    }
}
