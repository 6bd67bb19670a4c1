/*
 * Lists a person's vouchers as cards in a RecyclerView, one PersonHistoryItem per row, showing the
 * name, the price with a euro suffix, the expiry and the code. onCreateViewHolder inflates each
 * card and applies the installation's primary background and secondary text colours once per
 * holder, and onBindViewHolder only fills in the text.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.PersonHistoryItem;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.theme.InstallationState;

public class VoucherAdapter extends RecyclerView.Adapter {

    /**
     * Elements are cast to PersonHistoryItem on bind, so the list must hold only that type.
     */
    private final List vouchers;

    public VoucherAdapter(List vouchers) {
        this.vouchers = vouchers;
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final PersonHistoryItem voucher = (PersonHistoryItem)vouchers.get(position);
        VoucherHolder holder = (VoucherHolder) viewHolder;
        holder.titleText.setText(voucher.name);
        holder.priceText.setText(voucher.price + " €");


        // An empty expiry clears the text, so a recycled card does not keep another voucher's
        // date; otherwise the date is prefixed with "Caduca en". expiry must not be null, since
        // equalsIgnoreCase is called on it.
        if (voucher.expiry.equalsIgnoreCase(""))
            holder.expiryText.setText("");
        else
            holder.expiryText.setText("Caduca en " + voucher.expiry);
        holder.codeText.setText(voucher.code);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.voucherRow, parent, false);

        // Colours are applied here rather than on bind, so each holder is tinted once and keeps
        // those colours through every rebind.
        itemView.findViewById(ViewIds.cardContainer).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
        ((TextView)itemView.findViewById(ViewIds.secondLineText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
        ((TextView)itemView.findViewById(ViewIds.priceText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
        ((TextView)itemView.findViewById(ViewIds.expiryText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
        ((TextView)itemView.findViewById(ViewIds.codeText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());

        return new VoucherHolder(itemView);
    }

    public static class VoucherHolder extends RecyclerView.ViewHolder {

        protected TextView titleText, priceText, expiryText, codeText;

        public VoucherHolder(View itemView) {
            super(itemView);
            // The voucher name goes into the secondLineText view.
            titleText = (TextView)itemView.findViewById(ViewIds.secondLineText);
            priceText = (TextView)itemView.findViewById(ViewIds.priceText);
            expiryText = (TextView)itemView.findViewById(ViewIds.expiryText);
            codeText = (TextView)itemView.findViewById(ViewIds.codeText);
        }
    }
}
