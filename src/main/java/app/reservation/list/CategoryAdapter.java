/*
 * Shows each ActivityGroup as a card with its name, an optional image and an optional background
 * color, and on tap opens a GroupBookingFragment for the tapped group. The adapter holds the list
 * and the context, and CategoryHolder finds its views once when it is created. On a click the
 * holder reads the current item back from the same list. The context must be a NuevaReserva,
 * because clicks cast it in order to add the new fragment.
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

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.NuevaReserva;

import java.util.List;

import booking.GroupBookingFragment;
import app.data.ActivityGroup;
import resources.LayoutIds;
import resources.ViewIds;

/**
 * Adapter para mostrar una lista de categorias para la reserva
 */
public class CategoryAdapter extends RecyclerView.Adapter {

    private final List<ActivityGroup> items;

    private final Context context;

    public CategoryAdapter(Context context, List<ActivityGroup> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActivityGroup item = items.get(position);
        CategoryHolder categoryHolder = (CategoryHolder) holder;
        categoryHolder.title.setText(item.getName());
        // The image is set only when the item has an image string, and the drawable wraps
        // item.getBitmap() with the context resources so it takes the screen density into account.
        if (!TextUtils.isEmpty(item.getImage())) {
            categoryHolder.image.setImageDrawable(new BitmapDrawable(context.getResources(), item.getBitmap()));
        }
        // Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
        // on a format it does not know, so the color string must be one it understands.
        if (!TextUtils.isEmpty(item.getColor())) {
            categoryHolder.background.setBackgroundColor(Color.parseColor(item.getColor()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(LayoutIds.item_category, parent, false);

        return new CategoryHolder(view);
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        protected FrameLayout background;

        protected ImageView image;

        public CategoryHolder(View v) {
            super(v);

            title = v.findViewById(ViewIds.category_title);
            background = v.findViewById(ViewIds.category_background);
            image = v.findViewById(ViewIds.category_image);

            v.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View v) {
            // The position is read at click time, so it matches the item now bound to this row
            // rather than the one bound when the holder was created.
            int position = getBindingAdapterPosition();
            ActivityGroup item = items.get(position);
            // The tapped group is handed whole to GroupBookingFragment.newInstance, and the result
            // is added through the hosting NuevaReserva.
            GroupBookingFragment fragment = GroupBookingFragment.newInstance(item);
            ((NuevaReserva)context).addFragment(fragment);
        }
    }
}
