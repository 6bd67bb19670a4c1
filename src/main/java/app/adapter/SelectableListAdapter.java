/*
 * Shows a RecyclerView list of ListItem rows, each with a date, name, subtitle and a themed
 * checkbox, and keeps selectedItems in step with which boxes are ticked. onCreateViewHolder builds
 * an ItemViewHolder that styles the row and wires its listeners. onBindViewHolder fills the texts
 * and sets the box from selectedItems while isUpdating is true, so the holder's check listener
 * ignores that change. A user tick or a row tap goes through onCheckedChanged, which updates
 * selectedItems and then tells the OnSelectionChangedListener. setSelectable replaces the whole
 * selection at once.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.model.ListItem;
import app.theme.AppUtils;
import app.theme.InstallationState;
import res.LayoutIds;
import res.ViewIds;

/**
 * Binds ListItem rows that each carry a checkbox. The adapter-wide selectable flag checks or
 * unchecks every row, and selectedItems holds the rows that are checked.
 */
public class SelectableListAdapter extends RecyclerView.Adapter {
    /**
     * Output pattern for the date column: day-month-year with hours and minutes, without seconds.
     */
    private final SimpleDateFormat shortDateFormat;
    /**
     * Pattern the stored item dates are expected to use; onBindViewHolder parses with it and
     * reprints with shortDateFormat.
     */
    private final SimpleDateFormat dateTimeFormat;
    /**
     * Held by reference, and adapter positions index straight into it, so it must still match
     * getItemCount when a row is bound or clicked.
     */
    private final List items;
    public boolean selectable = false;
    /**
     * Checked rows, kept free of duplicates by the contains checks before each add; contains and
     * remove compare items with equals.
     */
    private final List selectedItems;
    /**
     * True only while onBindViewHolder sets the checkbox; onCheckedChanged does nothing while it
     * is set.
     */
    public boolean isUpdating;
    /**
     * May be null; onCheckedChanged checks for that before calling it.
     */
    private OnSelectionChangedListener listener;
    private final Context context;

    public SelectableListAdapter(Context context, List items)
    {
        this.items = items;
        this.context = context;

        selectedItems = new ArrayList();

        // The first locale in the device's preference list wins, and Locale.getDefault is the
        // fallback when that list is empty; both formats share the chosen locale.
        Locale locale = Locale.getDefault();
        if( LocaleListCompat.getDefault().size()>0 )
        {
            locale = LocaleListCompat.getDefault().get(0);
        }

        dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);
        shortDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", locale);
    }

    /**
     * isAnySelected reflects selectedItems after the change has been applied, and item is the row
     * whose box changed.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(boolean isAnySelected, ListItem item);
    }

    public void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = (ListItem) items.get(position);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // The seconds are dropped and slashes become dashes; if parsing throws, the trace is
        // printed and the date view keeps whatever text it had.
        try {
            itemHolder.dateView.setText(
                    shortDateFormat.format(
                            Objects.requireNonNull(dateTimeFormat.parse(item.getDate())
                            )
                    )
            );
        } catch (ParseException e) {
            e.printStackTrace();
        }

        itemHolder.nameView.setText(item.getName());
        itemHolder.subtitleView.setText(item.getSubtitle());

        // Suppresses the check listener while the checkbox state is set during binding
        isUpdating = true;
        // The box is ticked exactly when the item is in selectedItems, so a row's selection
        // survives its view being recycled and rebound.
        itemHolder.checkBox.setChecked(selectedItems.contains(item));
        if (itemHolder.checkBox.isChecked() && !selectedItems.contains(item)) {
            selectedItems.add(item);
        }else if( !itemHolder.checkBox.isChecked() )
        {
            selectedItems.remove(item);
        }
        // Cleared before returning so that later user taps reach onCheckedChanged.
        isUpdating = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.selectable_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it alter the adapter's
     * selection.
     */
    public List getSelectedItems() {
        return selectedItems;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;
        protected CheckBox checkBox;
        protected TextView dateView;
        protected TextView nameView;
        protected TextView subtitleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The background and the text colors are read from the shared installation config
            // once, when the holder is created, so later config changes affect only holders
            // created after them.
            itemView.findViewById(ViewIds.item_container).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());

            checkBox = itemView.findViewById(ViewIds.item_check_box);
            dateView = itemView.findViewById(ViewIds.item_date);
            nameView = itemView.findViewById(ViewIds.item_name);
            subtitleView = itemView.findViewById(ViewIds.item_subtitle);
            container = itemView.findViewById(ViewIds.item_container);

            // Checkbox icons are scaled to 15dp
            float scaleFactor = itemView.getResources().getDisplayMetrics().densityDpi / 160f;
            // Example: densityDpi 480 gives scaleFactor 3.0 and size 45 pixels, while 160 dpi
            // gives 15.
            int size = Math.round(15f * scaleFactor);
            // Both icons must load as BitmapDrawable, or the cast throws ClassCastException; icon
            // 116 is the checked image and 115 the unchecked one.
            BitmapDrawable on = new BitmapDrawable(itemView.getResources(), Bitmap.createScaledBitmap(((BitmapDrawable)AppUtils.loadIcon(116, itemView.getResources(), context)).getBitmap(), size, size, true));
            BitmapDrawable off = new BitmapDrawable(itemView.getResources(), Bitmap.createScaledBitmap(((BitmapDrawable)AppUtils.loadIcon(115, itemView.getResources(), context)).getBitmap(), size, size, true));

            StateListDrawable stateListDrawable = new StateListDrawable();
            // A StateListDrawable uses the first entry that matches, and WILD_CARD matches every
            // state, so the checked entry has to be added first.
            stateListDrawable.addState(new int[]{android.R.attr.state_checked}, on);
            stateListDrawable.addState(StateSet.WILD_CARD, off);

            checkBox.setButtonDrawable(stateListDrawable);

            checkBox.setTextColor(InstallationState.installationConfig.getTextColor());
            dateView.setTextColor(InstallationState.installationConfig.getTextColor());
            nameView.setTextColor(InstallationState.installationConfig.getTextColor());
            subtitleView.setTextColor(InstallationState.installationConfig.getTextColor());

            // Fires for user taps and for setChecked calls alike; the isUpdating flag tells them
            // apart.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(buttonView, isChecked));

            // Tapping anywhere on the row flips the box, which then triggers the check listener
            // above.
            itemView.setOnClickListener((row) -> onItemClick(row));
        }

        /**
         * getBindingAdapterPosition maps the holder back to its item. selectedItems is updated
         * before the listener runs, so isAnyChecked counts the new state: with one row selected,
         * unticking it removes it and reports false.
         */
        private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if( !isUpdating ) {
                ListItem item = (ListItem) items.get(getBindingAdapterPosition());
                if (isChecked && !selectedItems.contains(item)) {
                    selectedItems.add(item);
                } else if (!isChecked) {
                    selectedItems.remove(item);
                }

                if (listener != null) {
                    boolean isAnyChecked = selectedItems.size() > 0;
                    listener.onSelectionChanged(isAnyChecked, (ListItem) items.get(getBindingAdapterPosition()));
                }
            }
        }

        /**
         * Finds the checkbox from the tapped row view rather than from the holder field, then
         * flips it.
         */
        private static void onItemClick(View row) {
            CheckBox chk = row.findViewById(ViewIds.item_check_box);
            chk.setChecked(!chk.isChecked());
        }
    }

    /**
     * true selects every current item and false empties the selection; clearing first keeps addAll
     * from adding duplicates. No notify call is made, so the visible boxes change only when rows
     * are rebound.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        selectedItems.clear();
        if (selectable) selectedItems.addAll(items);
    }
}
