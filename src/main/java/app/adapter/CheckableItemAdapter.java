/*
 * Shows a list of supplement options as rows with a name, a price and a checkbox, and tracks which
 * options the user has ticked. The checkbox change handler is the only place the shared selected
 * list changes. Row clicks and binding do not touch the list directly; they toggle the box, which
 * fires that handler. After each change the registered listener gets the current selection, or
 * null once nothing is selected. Mandatory options are shown ticked and cannot be changed from a
 * row click.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.data.SupplementOption;
import app.theme.AppUtils;
import app.theme.InstallationState;

/**
 * Adapter whose items are shown with checkboxes; selected items can be retrieved with
 * getSelectedItems()
 */
public class CheckableItemAdapter extends RecyclerView.Adapter {

    // VARS
    private final List<SupplementOption> items;
    /**
     * Options currently ticked, in the order they were ticked; only onCheckChanged adds to or
     * removes from it, and duplicates are kept out there.
     */
    private final List<SupplementOption> selected;
    // PRIVATE
    private final Context context;
    public boolean selectable = false;
    private OnSelectionChangedListener listener;

    public CheckableItemAdapter(Context context, List<SupplementOption> items) {
        this.items = items;
        this.context = context;
        selected = new ArrayList<>();
    }

    /**
     * Only changes the box; the checked-change listener set in the holder then adds the item to
     * selected, so check and uncheck never edit the list themselves.
     */
    private void check(SupplementOption item, CheckBox box) {
        box.setChecked(true);
    }

    private void uncheck(SupplementOption item, CheckBox box) {
        box.setChecked(false);
    }

    /**
     * Returns the adapter's own list rather than a copy, so later ticks and unticks show up in the
     * list a caller already holds.
     */
    public List<SupplementOption> getSelectedItems() {
        return selected;
    }

    public void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    // DATA BINDING
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SupplementOption item = items.get(position);
        CheckableViewHolder viewHolder = (CheckableViewHolder) holder;
        viewHolder.nameView.setText(item.name);
        // Two decimals and a euro sign, so a price of 3.5 shows as "3.50 €" (the decimal separator
        // follows the default locale).
        viewHolder.priceView.setText(String.format("%.2f \u20ac", item.price));

        // A recycled holder may still show the previous row's state, so the box is reset from
        // selected first. The change listener only runs when the state actually flips.
        viewHolder.checkBox.setChecked(selected.contains(item));
        // Mandatory rows are forced on and disabled after the reset above, so they stay ticked
        // whatever selected held.
        if (item.mandatory) {
            check(item, viewHolder.checkBox);
            viewHolder.checkBox.setEnabled(false);
        } else {
            viewHolder.checkBox.setEnabled(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.list_checkable_item, parent, false);
        return new CheckableViewHolder(view);
    }

    public class CheckableViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView priceView;
        protected CheckBox checkBox;

        public CheckableViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(ViewIds.checkbox);
            nameView = view.findViewById(ViewIds.title);
            priceView = view.findViewById(ViewIds.price);
            // Colours are read from the installation config once, when the holder is created, so a
            // config change only reaches newly created holders.
            view.findViewById(ViewIds.checkableContent).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            nameView.setTextColor(InstallationState.installationConfig.getTextColor());
            priceView.setTextColor(InstallationState.installationConfig.getTextColor());
            checkBox.setTextColor(InstallationState.installationConfig.getTextColor());
            nameView.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            priceView.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
            checkBox.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());

            // StateListDrawable uses the first state that matches, so the checked icon must be
            // added before the wildcard; in the other order the wildcard icon would match every
            // state.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_checked}, AppUtils.loadIcon(116, view.getResources(), context));
            states.addState(StateSet.WILD_CARD, AppUtils.loadIcon(115, view.getResources(), context));
            checkBox.setButtonDrawable(states);

            // The box and the whole row each get a handler: ticking the box updates the selection,
            // and clicking the row toggles the box.
            checkBox.setOnCheckedChangeListener((checkBox, isChecked) -> onCheckChanged(checkBox, isChecked));
            view.setOnClickListener(view1 -> onRowClick(view1));
        }

        // EVENT HANDLERS
        private void onCheckChanged(CompoundButton checkBox, boolean isChecked) {
            // The current binding position is looked up at event time, because a holder is reused
            // for different rows.
            SupplementOption item = items.get(getBindingAdapterPosition());

            // Ticking an item that is already selected changes nothing, so each option appears at
            // most once. Unticking removes it.
            if (isChecked && !selected.contains(item)) {
                selected.add(item);
            } else if (isChecked == false) {
                selected.remove(item);
            }
            // redirect message
            if (listener != null) {
                // An empty selection is reported as null rather than an empty list, so the
                // listener must handle null.
                if (selected.size() > 0) {
                    listener.onSelectionChanged(selected);
                } else {
                    listener.onSelectionChanged(null);
                }
            }
        }

        private void onRowClick(View view) {
            SupplementOption item = items.get(getBindingAdapterPosition());
            CheckBox checkBox = view.findViewById(ViewIds.checkbox);
            // Mandatory rows only show a notice. Other rows flip the box, and onCheckChanged then
            // updates selected and notifies the listener.
            if (item.mandatory) {
                Toast.makeText(context, StringIds.mandatory_option_notice, Toast.LENGTH_LONG).show();
            } else if (checkBox.isChecked()) {
                uncheck(item, checkBox);
            } else {
                check(item, checkBox);
            }
        }
    }

    // INTERFACE
    public interface OnSelectionChangedListener {
        void onSelectionChanged(List<SupplementOption> options);
    }
}
