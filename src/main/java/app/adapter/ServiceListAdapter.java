/*
 * Shows Plaza items as grid cells in a RecyclerView, sizing each cell from the screen width and
 * the column count, with a name, an image loaded through ImageLoader and a badge shown when
 * isOcupada() is true. Items whose name is null are bound as invisible cells that still take up
 * their space. Clicks go from each holder to an optional OnItemClickListener set with setListener,
 * which receives the Plaza at the clicked position. Any exception thrown while binding is
 * swallowed, leaving the cell as it was.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ImageLoader;
import app.model.Plaza;
import app.theme.InstallationState;

import java.util.List;

import res.LayoutIds;
import res.ViewIds;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder> {

    /**
     * Stays null until setListener is called; clicks before then do nothing.
     */
    private OnItemClickListener listener;
    private final List items;
    private final int columns;
    private final Context context;

    public ImageLoader imageLoader;

    public int installationId;

    public ServiceListAdapter(Context context, List objects, int cols, int rows, int installationId) {
        this.items = objects;
        this.context = context;

        // One ImageLoader per adapter, shared by every bind.
        this.imageLoader = new ImageLoader(context);
        this.columns = cols;
        this.installationId = installationId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ServiceViewHolder holder, int position) {
        final Plaza item = (Plaza)items.get(position);

        try {
            // Action bar height in pixels from the current theme, or 0 if the attribute is
            // missing; it is read again on every bind.
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.actionBarSize });
            int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            RelativeLayout.LayoutParams layoutParams;
            // Below 6 columns, the width subtracts two action-bar heights from the screen width
            // before dividing, while the height divides the full width, so cells are taller than
            // wide: width 1080, bar 112 and 3 columns give (1080-224)/3 = 285 by 1080/3 = 360.
            // From 6 columns on, each cell is a square of width/6, so more columns do not shrink
            // it further.
            if (columns < 6) {
                layoutParams = new RelativeLayout.LayoutParams((Resources.getSystem().getDisplayMetrics().widthPixels - (mActionBarSize * 2)) / columns,
                        (Resources.getSystem().getDisplayMetrics().widthPixels) / columns);
            } else {
                layoutParams = new RelativeLayout.LayoutParams((Resources.getSystem().getDisplayMetrics().widthPixels / 6),
                        (Resources.getSystem().getDisplayMetrics().widthPixels / 6));
            }

            // Pins the cell to the bottom of its parent, which these RelativeLayout params require
            // to be a RelativeLayout.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.itemLayout.setLayoutParams(layoutParams);

            if (item.getName() != null) {
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.nameView.setText(item.getName());
                // The item id is passed both as an int and as its string form.
                this.imageLoader.load(item.getId(), this.installationId, holder.imageView, holder.progressBar, Integer.toString(item.getId()), 1);
                if (item.isOcupada()) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the cell's size, so the other items stay in
                // their grid positions.
                holder.itemLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // errors while binding an item are ignored
        }
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.service_item, parent, false);

        return new ServiceViewHolder(view);
    }

    /**
     * Handles clicks itself and is registered on the whole row view.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ProgressBar progressBar;
        protected ImageView imageView;
        protected TextView nameView;
        protected View badgeView;
        protected RelativeLayout itemLayout;

        public ServiceViewHolder(View view) {
            super(view);

            this.progressBar = (ProgressBar)view.findViewById(ViewIds.progress);
            this.imageView = (ImageView)view.findViewById(ViewIds.image);
            this.nameView = (TextView)view.findViewById(ViewIds.name);
            this.badgeView = view.findViewById(ViewIds.badge);
            this.itemLayout = (RelativeLayout)view.findViewById(ViewIds.item_layout);
            nameView.setTextColor(InstallationState.installationConfig.getTextColor());

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so the Plaza returned is the one currently bound
            // to this holder, not the one it was created for.
            Plaza item = (Plaza)items.get(this.getBindingAdapterPosition());

            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    }

    public void setListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Callback for cell clicks, given the Plaza at the clicked position.
     */
    public interface OnItemClickListener{
        void onItemClick(Plaza item);
    }

}
