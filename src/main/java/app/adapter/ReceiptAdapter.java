/*
 * Renders one receipt as a RecyclerView of mixed rows: a header, one row per concept, a totals
 * block, one row per tax line, and a final row with overall amounts and a download button. The
 * caller supplies viewTypes, giving the row type of each adapter position, and both
 * getItemViewType and onBindViewHolder index it directly, so its length and order must match
 * getItemCount and the offsets used for concepts and tax lines. Row views are tinted once, in
 * onCreateViewHolder, from the installation's primary, secondary and accent colours. The button
 * builds a receipt URL, runs PdfDownloadTask to fetch the file off the main thread and then offers
 * a chooser to open it as a PDF, with the shared progress bar visible in the meantime.
 */
package app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import app.api.ApiClient;
import app.model.LabelPair;
import app.model.PaymentItem;
import app.model.Receipt;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.theme.InstallationState;

public class ReceiptAdapter extends RecyclerView.Adapter {

    private final Receipt receipt;
    /**
     * Row type per adapter position, chosen by the caller: 0 header, 1 concept, 2 totals block, 3
     * tax line, 4 button row. onCreateViewHolder returns null for any other value.
     */
    int [] viewTypes;
    int itemOffset;
    /**
     * Shared with PdfDownloadTask, which hides it once the download has finished or failed.
     */
    ProgressBar progressBar;

    public ReceiptAdapter(Receipt receipt, int [] viewTypes, ProgressBar progressBar) {
        this.receipt = receipt;
        this.viewTypes = viewTypes;
        this.itemOffset = receipt.concepts.size() + 1 + 1;
        this.progressBar = progressBar;
    }

    @Override
    public int getItemCount() {
        if (receipt != null) {
            // Three fixed rows (header, totals block, button row) plus one per concept and one per
            // tax line, so 3 concepts and 2 tax lines give 8 rows at positions 0 to 7.
            return receipt.taxLines.size() + receipt.concepts.size() + 3;
        }
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Positions past the end of viewTypes throw, so the array needs an entry for every
        // position counted by getItemCount.
        return viewTypes[position];
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = viewTypes[position];
        switch (viewType) {
            case 0:
                ReceiptHeaderHolder ticketHolder = (ReceiptHeaderHolder) holder;
                ticketHolder.firstLine.setText(receipt.receiptNumber);
                ticketHolder.secondLine.setText(receipt.date);
                ticketHolder.thirdLine.setText(receipt.customerCode);
                break;
            case 1:
                LineItemHolder lineHolder = (LineItemHolder) holder;
                // Concepts begin at position 1, so position p shows concept p-1; with 3 concepts,
                // positions 1 to 3 show concepts 0 to 2.
                final LabelPair labelPair = (LabelPair) receipt.concepts.get(position - 1);
                lineHolder.titleText.setText(labelPair.key);
                lineHolder.amountText.setText(labelPair.value);
                break;
            case 3:
                PaymentHolder paymentHolder = (PaymentHolder) holder;
                final PaymentItem item = (PaymentItem) receipt.taxLines.get(position - itemOffset);
                // The fields land in views whose names differ: vat fills the concept view, base
                // the priceText view, subtotal the amountText view and amount the total view, and
                // each amount gets a euro suffix.
                paymentHolder.concept.setText(item.vat);
                paymentHolder.unitPrice.setText(item.base + " €");
                paymentHolder.units.setText(item.subtotal + " €");
                paymentHolder.total.setText(item.amount + " €");
                break;
            case 4:
                ButtonHolder buttonHolder = (ButtonHolder) holder;
                // totalSubtotal goes into the conceptText view held as taxText, totalBase into
                // subtotalText and totalAmount into discountText.
                buttonHolder.taxText.setText(receipt.totalSubtotal + " €");
                buttonHolder.subtotalText.setText(receipt.totalBase + " €");
                buttonHolder.discountText.setText(receipt.totalAmount + " €");
                // Set on every bind; the holder is passed on so the task can take its Context from
                // the row's view.
                buttonHolder.payButton.setOnClickListener( (v) -> downloadReceipt(holder, v) );
                break;
        }

    }

    /**
     * Shows the progress bar and builds the download URL from the API host string resource, the
     * receipt's invoice id, the session's installation id and InstallationState.getChainCode() as
     * the personid parameter.
     */
    private void downloadReceipt(RecyclerView.ViewHolder holder, View v) {

        progressBar.setVisibility(View.VISIBLE);
        String baseUrl = "https://"+v.getContext().getString(StringIds.apiHost)+"/api/payment/receipt?";
        baseUrl += "receipt="+receipt.invoiceId + "&installationid="+ InstallationState.userSession.installationId + "&personid=" + InstallationState.getChainCode();
        String[] urls = new String[1];
        urls[0] = baseUrl;

        // The receipt number becomes the file title; AsyncTask runs doInBackground on a worker
        // thread and onPostExecute back on the main thread, where the bar is hidden.
        new PdfDownloadTask(holder.itemView.getContext(), receipt.receiptNumber).execute(urls);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Stays null, and is returned as null, for any view type outside 0 to 4.
        RecyclerView.ViewHolder holder = null;
        View itemView;

        switch (viewType) {
            case 0:
                // In the header, labels get the primary background with secondary text and values
                // the reverse; titleText and amountText are tinted too, so the header layout must
                // contain all eight views, as every findViewById result is used without a null
                // check.
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.receiptHeader, parent, false);
                itemView.findViewById(ViewIds.headerLabel).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.secondLineLabel).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.thirdLineLabel).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());

                ((TextView)itemView.findViewById(ViewIds.headerLabel)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.secondLineLabel)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.thirdLineLabel)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.firstLineText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.secondLineText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.thirdLineText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());

                ((TextView)itemView.findViewById(ViewIds.firstLineText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                ((TextView)itemView.findViewById(ViewIds.secondLineText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                ((TextView)itemView.findViewById(ViewIds.thirdLineText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.titleText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.amountText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                ((TextView)itemView.findViewById(ViewIds.titleText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.amountText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                holder = new ReceiptHeaderHolder(itemView);
                break;
            case 1:
                // Concept rows use the opposite scheme to the header labels: secondary background
                // with primary text.
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.receiptLine, parent, false);
                itemView.findViewById(ViewIds.titleText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.amountText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());

                ((TextView)itemView.findViewById(ViewIds.titleText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                ((TextView)itemView.findViewById(ViewIds.amountText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());


                holder = new LineItemHolder(itemView);
                break;
            case 2:
                // In the totals block, all four views get the primary background with secondary
                // text.
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.receiptTotal, parent, false);
                itemView.findViewById(ViewIds.headerLabel).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.subtotalText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.conceptText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.totalText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());

                ((TextView)itemView.findViewById(ViewIds.headerLabel)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.subtotalText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.conceptText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.totalText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                holder = new TotalHolder(itemView);
                break;
            case 3:
                // Tax rows reuse the concept rows' secondary background with primary text for all
                // four of their views.
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.receiptPayment, parent, false);
                itemView.findViewById(ViewIds.conceptText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.totalText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.amountText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.priceText).setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());

                ((TextView)itemView.findViewById(ViewIds.conceptText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                ((TextView)itemView.findViewById(ViewIds.totalText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                ((TextView)itemView.findViewById(ViewIds.priceText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                ((TextView)itemView.findViewById(ViewIds.amountText)).setTextColor(InstallationState.installationConfig.getPrimaryColor());
                holder = new PaymentHolder(itemView);
                break;
            case 4:
                // The button row's four text views follow the totals block's colours; the action
                // button takes the accent background with secondary text and is made visible here,
                // whatever its layout visibility.
                itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.receiptButtons, parent, false);

                itemView.findViewById(ViewIds.headerLabel).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.subtotalText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.conceptText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                itemView.findViewById(ViewIds.discountText).setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());

                ((TextView)itemView.findViewById(ViewIds.headerLabel)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.subtotalText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.conceptText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                ((TextView)itemView.findViewById(ViewIds.discountText)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.actionButton).setBackgroundColor(InstallationState.installationConfig.getAccentColor());
                ((Button)itemView.findViewById(ViewIds.actionButton)).setTextColor(InstallationState.installationConfig.getSecondaryColor());
                itemView.findViewById(ViewIds.actionButton).setVisibility(View.VISIBLE);
                holder = new ButtonHolder(itemView);
                break;
        }
        return holder;
    }

    /**
     * Holds the three value views, which onBindViewHolder fills with the receipt number, date and
     * customer code.
     */
    public static class ReceiptHeaderHolder extends RecyclerView.ViewHolder {

        protected TextView firstLine, secondLine, thirdLine;

        public ReceiptHeaderHolder(View itemView) {
            super(itemView);
            firstLine =  (TextView)itemView.findViewById(ViewIds.firstLineText);
            secondLine =  (TextView)itemView.findViewById(ViewIds.secondLineText);
            thirdLine =  (TextView)itemView.findViewById(ViewIds.thirdLineText);
        }
    }

    /**
     * Holds the key and value views of one concept row.
     */
    public static class LineItemHolder extends RecyclerView.ViewHolder {

        protected TextView titleText, amountText;

        public LineItemHolder(View itemView) {
            super(itemView);
            titleText =  (TextView)itemView.findViewById(ViewIds.titleText);
            amountText =  (TextView)itemView.findViewById(ViewIds.amountText);
        }
    }

    /**
     * Holds the four views of a tax row; units comes from amountText and unitPrice from priceText.
     */
    public static class PaymentHolder extends RecyclerView.ViewHolder {

        protected TextView concept, unitPrice, units, total;

        public PaymentHolder(View itemView) {
            super(itemView);
            concept =  (TextView)itemView.findViewById(ViewIds.conceptText);
            units =  (TextView)itemView.findViewById(ViewIds.amountText);
            unitPrice =  (TextView)itemView.findViewById(ViewIds.priceText);
            total =  (TextView)itemView.findViewById(ViewIds.totalText);
        }
    }

    /**
     * taxText comes from the conceptText view; payButton is the action button that starts the
     * download.
     */
    public static class ButtonHolder extends RecyclerView.ViewHolder {

        protected TextView subtotalText, taxText, discountText;
        protected Button payButton;

        public ButtonHolder(View itemView) {
            super(itemView);
            subtotalText =  (TextView)itemView.findViewById(ViewIds.subtotalText);
            taxText =  (TextView)itemView.findViewById(ViewIds.conceptText);
            discountText =  (TextView)itemView.findViewById(ViewIds.discountText);
            payButton =  (Button)itemView.findViewById(ViewIds.actionButton);
        }
    }

    /**
     * Looks up the same four view ids as PaymentHolder, within the totals layout.
     */
    public static class TotalHolder extends RecyclerView.ViewHolder {

        protected TextView totalLabel, totalAmount, taxAmount, netAmount;

        public TotalHolder(View itemView) {
            super(itemView);
            totalLabel =  (TextView)itemView.findViewById(ViewIds.conceptText);
            totalAmount =  (TextView)itemView.findViewById(ViewIds.amountText);
            taxAmount =  (TextView)itemView.findViewById(ViewIds.priceText);
            netAmount =  (TextView)itemView.findViewById(ViewIds.totalText);
        }
    }

    /**
     * Non-static, so it reaches the adapter's progressBar; it downloads the PDF through
     * ApiClient.downloadPdf and opens it on completion, treating a null or empty path from the
     * download as a failure.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, String> {
        private final Context context;
        private final String fileTitle;

        PdfDownloadTask(Context context, String fileTitle) {
            this.context = context;
            this.fileTitle = fileTitle;
        }

        @Override
        protected String doInBackground(final String... params) {
            return downloadFile(params);
        }

        protected String downloadFile(final String... params) {
            String url = params[0];

            // Slashes are removed so the receipt number works as a single file name, e.g. "A/15"
            // becomes "A15".
            String filename = fileTitle.replace("/", "");

            return ApiClient.downloadPdf(url, filename, context);
        }

        @Override
        protected void onPostExecute(final String path) {
            openPdf(path);
        }

        /**
         * Every branch, including the catch, hides the progress bar, so a failure does not leave
         * it visible.
         */
        protected void openPdf(final String path) {
            try {
                if (path == null || path.isEmpty()) {
                    progressBar.setVisibility(View.GONE);

                    Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
                } else {
                    File file = new File(path);
                    // The file must lie in a directory exposed by the FileProvider registered
                    // under the package name plus ".provider"; otherwise getUriForFile throws
                    // IllegalArgumentException, which the outer catch reports as a download error.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

                    final Intent openPdf = new Intent(Intent.ACTION_VIEW);
                    openPdf.setDataAndType(uri, "application/pdf");
                    openPdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The read grant is what lets the chosen viewer open the content URI.
                    openPdf.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    progressBar.setVisibility(View.GONE);

                    // The chooser lets the user pick a viewer; ActivityNotFoundException here
                    // means no installed app handles PDFs.
                    Intent openIntent = Intent.createChooser(openPdf, "Abrir con");
                    try {
                        context.startActivity(openIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "No se encuentra en tu dispositivo ninguna aplicación que pueda leer PDF", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any other exception, such as a bad path or provider failure, gets the same
                // download-error message as an empty result.
                progressBar.setVisibility(View.GONE);

                Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
