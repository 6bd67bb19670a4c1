/*
 * Fills list rows from TextRecord items, inflating one invoice_item layout per row and reusing
 * rows through a ViewHolder kept as the view's tag. getView reads the record at a position, paints
 * the row background and each text view with InstallationState.installationConfig colors, and puts
 * value3, value1 and value2 into the code, title and subtitle views. value4 and value5 go into the
 * tertiary and secondary views only when non-empty.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.model.TextRecord;
import res.LayoutIds;
import res.ViewIds;
import app.theme.InstallationState;

public class InvoiceAdapter extends BaseAdapter {

    /**
     * Raw List; getView casts each element to TextRecord, so an element of another type fails with
     * ClassCastException when its row is drawn.
     */
    private final List items;

    public LayoutInflater inflater;

    public InvoiceAdapter(Context context, List objects) {
        items = objects;
        // The context must be an Activity, since it is cast to one to get the inflater; any other
        // Context throws ClassCastException here.
        inflater = ((Activity)context).getLayoutInflater();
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means no recycled row is available, so a row is inflated and its holder
        // attached with setTag; otherwise the holder stored earlier is recovered from the tag.
        if (view == null) {
            view = inflater.inflate(LayoutIds.invoice_item, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(ViewIds.date);
            holder.subtitleView = (TextView)view.findViewById(ViewIds.subtitle);
            holder.codeView = (TextView)view.findViewById(ViewIds.code);
            holder.rowLayout = (LinearLayout)view.findViewById(ViewIds.row_layout);
            holder.secondaryView = (TextView)view.findViewById(ViewIds.secondary);
            holder.tertiaryView = (TextView)view.findViewById(ViewIds.tertiary);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        // The text views are looked up again on every call, for new and recycled rows alike, while
        // rowLayout keeps the reference set when the row was inflated.
        holder.titleView = (TextView)view.findViewById(ViewIds.date);
        holder.subtitleView = (TextView)view.findViewById(ViewIds.subtitle);
        holder.codeView = (TextView)view.findViewById(ViewIds.code);
        holder.secondaryView = (TextView)view.findViewById(ViewIds.secondary);
        holder.tertiaryView = (TextView)view.findViewById(ViewIds.tertiary);

        TextRecord record = (TextRecord)items.get(position);
        holder.rowLayout.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        holder.titleView.setTextColor(InstallationState.installationConfig.getTextColor());
        holder.subtitleView.setTextColor(InstallationState.installationConfig.getTextColor());
        holder.codeView.setTextColor(InstallationState.installationConfig.getTextColor());
        holder.secondaryView.setTextColor(InstallationState.installationConfig.getTextColor());
        holder.tertiaryView.setTextColor(InstallationState.installationConfig.getTextColor());
        holder.codeView.setText(record.value3);
        holder.titleView.setText(record.value1);
        holder.subtitleView.setText(record.value2);

        // Clearing first matters for recycled rows: when the new record's value4 or value5 is
        // empty, the view would otherwise keep the text of the record shown there before.
        holder.tertiaryView.setText("");
        holder.secondaryView.setText("");
        if (!TextUtils.isEmpty(record.value4)) {
            holder.tertiaryView.setText(record.value4);
        }

        if (!TextUtils.isEmpty(record.value5)) {
            holder.secondaryView.setText(record.value5);
        }

        return view;
    }

    /**
     * Holds one row's child views so a recycled row reaches them without inflating again.
     */
    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView codeView;
        TextView secondaryView;
        TextView tertiaryView;
        LinearLayout rowLayout;
    }
}
