/*
 * Shows Facility items as one line of white text each in an AdapterView, reusing row views through
 * a ChoiceViewHolder kept in the view's tag. Tapping a row goes through onItemClick. If the tapped
 * item's id differs from the installation id in InstallationState's current config, a fresh
 * AppSettings is saved there first. The item is then passed to the listener set with setListener.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.AppSettings;
import app.model.Facility;
import app.theme.InstallationState;

import app.res.LayoutIds;
import app.res.ViewIds;

public class ChoiceAdapter extends BaseAdapter {
    public LayoutInflater inflater;

    private OnChoiceListener listener;
    private final List<Facility> items;

    public interface OnChoiceListener {
        void onChoice(Facility item);
    }

    static class ChoiceViewHolder {
        TextView labelView;
    }

    public ChoiceAdapter(Context context, List<Facility> items) {
        this.items = items;
        // The context must be an Activity, because it is cast to one to get its layout inflater.
        this.inflater = ((Activity)context).getLayoutInflater();
    }

    /**
     * The listener is called without a null check, so setListener must run before the first tap.
     */
    private void onItemClick(int position, View v) {
        Facility item = items.get(position);
        if (item.id != InstallationState.installationConfig.getInstallationId()) {
            InstallationState.saveConfig(new AppSettings());
        }
        listener.onChoice(item);
    }

    public void setListener(OnChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids follow positions rather than items when the
        // list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Facility currentItem = items.get(position);
        ChoiceViewHolder viewHolder;

        if (view != null) {
            viewHolder = (ChoiceViewHolder) view.getTag();
        } else {
            view = inflater.inflate(LayoutIds.item_choice, viewGroup, false);
            viewHolder = new ChoiceViewHolder();
            viewHolder.labelView = (TextView) view.findViewById(ViewIds.choice_text);
            view.setTag(viewHolder);
        }

        // The click listener is set again on every bind, because a recycled view still holds the
        // listener for the position it showed before.
        view.setOnClickListener(v -> onItemClick(position, v));

        viewHolder.labelView.setText(currentItem.name);
        viewHolder.labelView.setTextColor(Color.parseColor("#FFFFFF"));

        return view;
    }
}
