/*
 * Shows a list of Choice rows in a RecyclerView, each with an icon and a label coloured from the
 * installation's primary and secondary colours. The icon reflects the item's position field: a
 * negative value shows the inactive icon, a value equal to the session's person id shows the
 * selected icon, and any other value the default icon. Each ItemHolder sends taps to the current
 * listener together with the Choice at the holder's adapter position.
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

import java.util.List;

import app.data.Choice;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.theme.InstallationState;

public class ItemAdapter extends RecyclerView.Adapter {
    
    private final List items;
    /**
     * Not final, because setListener can replace or clear it after construction; while it is null,
     * taps do nothing.
     */
    private OnItemClickListener listener;
    private final Context context;
    
    public interface OnItemClickListener {
        void onItemClick(Choice item);
    }
    
    public ItemAdapter(Context context, List items, OnItemClickListener callback) {
        this.items = items;
        this.context = context;
        listener = callback;
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Elements are cast to Choice, so the list must hold only Choice objects.
        final Choice item = (Choice)items.get(position);
        Drawable drawable;
        
        // The negative check runs first, so a negative position shows the inactive icon even if it
        // equals the session's person id.
        if (item.position < 0)
            drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, DrawableIds.inactiveIcon);
        else {
            drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, DrawableIds.defaultIcon);
            
            if (item.position == InstallationState.userSession.getPersonId())
                drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, DrawableIds.selectedIcon);
        }
        
        ItemHolder holder = (ItemHolder) viewHolder;
        holder.icon.setImageDrawable(drawable);
        holder.label.setText(item.label);
        
        // Colours are read from the configuration on every bind, so a change there shows up on the
        // next rebind.
        holder.container.setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
        holder.label.setTextColor(InstallationState.installationConfig.getSecondaryColor());
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.choiceRow, parent, false);
        return new ItemHolder(itemView);
    }
    
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    public class ItemHolder extends RecyclerView.ViewHolder {
        
        protected ImageView icon;
        protected TextView label;
        protected RelativeLayout container;
        
        public ItemHolder(View v) {
            super(v);
            container = (RelativeLayout)v.findViewById(ViewIds.rowContainer);
            icon =  (ImageView)v.findViewById(ViewIds.rowIcon);
            label =  (TextView)v.findViewById(ViewIds.rowLabel);
            // The listener is set once per holder, not once per bind; onRowClick reads the
            // position at tap time, so it follows whatever item the row shows now.
            v.setOnClickListener((x) -> onRowClick(x));
        }
        
        private void onRowClick(View v) {
            if (listener != null)
                listener.onItemClick((Choice)items.get(getBindingAdapterPosition()));
        }
    }
}
