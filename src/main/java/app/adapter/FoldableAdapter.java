/*
 * Shows Voucher items as FoldableView cards, each set up with a cover layout and a details layout.
 * onBindViewHolder writes the title, validity and sessions text into a view and its *Copy twin,
 * then applies the theme colours from InstallationState. When the voucher has used sessions, it
 * also builds an AlertDialog.Builder that lists them, and either button opens that dialog. Only
 * items with a non-empty description get fold toggling on tap. For those, foldStates, keyed by
 * adapter position, records the state each animation ends in, so a rebound holder is restored
 * without animation. Positions with no recorded state start folded.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.UsedSession;
import app.model.Voucher;
import app.theme.InstallationState;

import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.widget.FoldableView;

public class FoldableAdapter extends RecyclerView.Adapter {
    /**
     * Maps an adapter position to TRUE for folded or FALSE for unfolded. An entry is written only
     * when a fold animation ends. Keys are positions, so a saved state stays with the position,
     * not the voucher, if the list changes.
     */
    private final Map<Integer, Boolean> foldStates = new HashMap<>();
    /**
     * These formats use the default locale and build each used-session line of the details dialog.
     */
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private final List<Voucher> items;
    private final Context context;

    private static class FoldableViewHolder extends RecyclerView.ViewHolder {
        /**
         * This is assigned during binding, and only for items with used sessions; both buttons are
         * hidden otherwise, so a click always opens the current item's list.
         */
        public AlertDialog.Builder dialogBuilder;
        protected FoldableView foldView;
        protected RelativeLayout topLayout, bottomLayout;
        protected TextView titleView, subtitleView, amountView;
        protected Button detailsButton;
        protected ImageView firstIcon, secondIcon;
        protected TextView titleCopyView, subtitleCopyView, amountCopyView, noteView;
        protected Button actionButton;

        public FoldableViewHolder(FoldableView v) {
            super(v);

            foldView = v;
            // The cover and details layout ids and the fold-height dimension are passed to the
            // FoldableView before any child lookups below.
            foldView.setupViews(LayoutIds.fold_cover, LayoutIds.fold_details, DimenIds.fold_height, itemView.getContext());

            topLayout = (RelativeLayout) v.findViewById(ViewIds.top_layout);
            bottomLayout = (RelativeLayout) v.findViewById(ViewIds.bottom_layout);

            titleView = (TextView) v.findViewById(ViewIds.title_text);
            subtitleView = (TextView) v.findViewById(ViewIds.validity_text);
            amountView = (TextView) v.findViewById(ViewIds.sessions_text);

            detailsButton = (Button) v.findViewById(ViewIds.details_button);
            detailsButton.setOnClickListener(this::onDetailsClick);

            firstIcon = (ImageView) v.findViewById(ViewIds.first_icon);
            secondIcon = (ImageView) v.findViewById(ViewIds.second_icon);

            // These twins receive the same title, validity and sessions text as their
            // counterparts, and are shown and hidden together with them.
            titleCopyView = (TextView) v.findViewById(ViewIds.title_copy_text);
            subtitleCopyView = (TextView) v.findViewById(ViewIds.validity_copy_text);
            amountCopyView = (TextView) v.findViewById(ViewIds.sessions_copy_text);

            noteView = (TextView) v.findViewById(ViewIds.note_text);

            actionButton = (Button) v.findViewById(ViewIds.action_button);
            actionButton.setOnClickListener(this::onActionClick);
        }

        /**
         * Each click creates a new dialog from the holder's current builder.
         */
        private void onDetailsClick(View v) {
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }

        private void onActionClick(View v) {
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    private static void onCancelClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Chooses the direction from the current fold state. The FoldListener set during binding
     * records the result once the animation ends.
     */
    private static void onFoldClick(FoldableViewHolder holder, View v) {
        if (holder.foldView.isFolded())
            holder.foldView.unfoldWithAnimation();
        else {
            holder.foldView.foldWithAnimation();
        }

    }

    public FoldableAdapter(Context context, List<Voucher> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Voucher item = items.get(holder.getBindingAdapterPosition());

        FoldableViewHolder foldableHolder = (FoldableViewHolder) holder;

        if (item.name != null && foldableHolder.titleView != null) {
            foldableHolder.titleView.setText(item.name);
            foldableHolder.titleCopyView.setText(item.name);
        }

        // Visibility is set back to VISIBLE before the check, because a recycled holder may carry
        // GONE from its previous item.
        foldableHolder.noteView.setVisibility(View.VISIBLE);
        if (item.description != null && foldableHolder.noteView != null)
            foldableHolder.noteView.setText(item.description);
        else
            foldableHolder.noteView.setVisibility(View.GONE);

        foldableHolder.subtitleView.setVisibility(View.VISIBLE);
        foldableHolder.subtitleCopyView.setVisibility(View.VISIBLE);
        if (item.expiryLabel != null && foldableHolder.subtitleView != null) {
            String daysValid = context.getString(StringIds.validity_label) + " " + item.expiryLabel;
            foldableHolder.subtitleView.setText(daysValid);
            foldableHolder.subtitleCopyView.setText(daysValid);
        } else {
            foldableHolder.subtitleView.setVisibility(View.GONE);
            foldableHolder.subtitleCopyView.setVisibility(View.GONE);
        }

        foldableHolder.amountView.setVisibility(View.VISIBLE);
        foldableHolder.amountCopyView.setVisibility(View.VISIBLE);
        if (item.sessionsAvailable != 0 && foldableHolder.amountView != null) {
            // The singular total and available words are both chosen only when sessionsAvailable
            // is 1. For a total of 10 with 3 available, the line is the prefix, "10",
            // total_plural, "3", available_plural. When sessionsAvailable is 0, the line is hidden
            // even if sessionsTotal is not.
            String amount = context.getString(StringIds.sessions_prefix) + " " + formatNumber(item.sessionsTotal) + " " + context.getString((item.sessionsAvailable == 1) ? StringIds.total_singular : StringIds.total_plural) + " " + formatNumber(item.sessionsAvailable) + " " + context.getString((item.sessionsAvailable == 1) ? StringIds.available_singular : StringIds.available_plural);
            foldableHolder.amountView.setText(amount);
            foldableHolder.amountCopyView.setText(amount);
        } else {
            foldableHolder.amountView.setVisibility(View.GONE);
            foldableHolder.amountCopyView.setVisibility(View.GONE);
        }

        foldableHolder.detailsButton.setVisibility(View.VISIBLE);
        foldableHolder.actionButton.setVisibility(View.VISIBLE);
        // Both buttons appear only when at least one used session exists, and both get the
        // button_details label.
        if (item.usedSessions != null && item.usedSessions.length > 0) {
            foldableHolder.detailsButton.setText(context.getString(StringIds.button_details));
            foldableHolder.actionButton.setText(context.getString(StringIds.button_details));

            String message = "";

            // Each session adds a block that starts and ends with a newline, such as "\n05 March
            // 14:30 - name\n". Consecutive sessions are therefore separated by a blank line.
            for (UsedSession session : item.usedSessions) {
                String sessionLabel =  "\n" + dayFormat.format(session.date) + " " + monthFormat.format(session.date) + " " + timeFormat.format(session.date) + " - " + session.name + "\n";
                message += sessionLabel;
            }

            foldableHolder.dialogBuilder = new AlertDialog.Builder(context);
            foldableHolder.dialogBuilder.setMessage(message)
                    .setTitle(item.name)
                    .setNegativeButton(context.getString(StringIds.close), (x, y) -> onCancelClick(x, y));
            foldableHolder.dialogBuilder.create();
        } else {
            foldableHolder.detailsButton.setVisibility(View.GONE);
            foldableHolder.actionButton.setVisibility(View.GONE);
        }

        // The theme colours are reapplied on every bind. The buttons swap the two colours, using
        // the surface colour for text and the text colour for their background.
        foldableHolder.titleView.setTextColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.subtitleView.setTextColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.amountView.setTextColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.detailsButton.setTextColor(InstallationState.installationConfig.getSurfaceColor());
        foldableHolder.detailsButton.setBackgroundColor(InstallationState.installationConfig.getTextColor());
        // Both icons are hidden for every item.
        foldableHolder.firstIcon.setVisibility(View.GONE);
        foldableHolder.secondIcon.setVisibility(View.GONE);
        foldableHolder.bottomLayout.setBackgroundColor(InstallationState.installationConfig.getSurfaceColor());
        foldableHolder.topLayout.setBackgroundColor(InstallationState.installationConfig.getSurfaceColor());
        foldableHolder.titleCopyView.setTextColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.subtitleCopyView.setTextColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.amountCopyView.setTextColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.noteView.setTextColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.actionButton.setBackgroundColor(InstallationState.installationConfig.getTextColor());
        foldableHolder.actionButton.setTextColor(InstallationState.installationConfig.getSurfaceColor());

        // If the description is not empty, then we have to setup the folding
        if (!TextUtils.isEmpty(item.description)) {
            // If the adapter recycled the view, check to see if we need to refold it
            if (foldStates.containsKey(holder.getBindingAdapterPosition())) {
                // A stored TRUE folds the card instantly, and only if it is not already folded, so
                // no animation plays while scrolling.
                if (foldStates.get(holder.getBindingAdapterPosition()) == Boolean.TRUE) {
                    if (!foldableHolder.foldView.isFolded()) {
                        foldableHolder.foldView.foldWithoutAnimation();
                    }
                } else if (foldStates.get(holder.getBindingAdapterPosition()) == Boolean.FALSE) {
                    // A stored FALSE unfolds the card instantly, and only if it is currently
                    // folded.
                    if (foldableHolder.foldView.isFolded()) {
                        foldableHolder.foldView.unfoldWithoutAnimation();
                    }
                }
            } else {
                // Else start the view folded by default
                foldableHolder.foldView.foldWithoutAnimation();
            }

            // Tapping anywhere on the card toggles the fold, and only for items that have a
            // description.
            foldableHolder.foldView.setOnClickListener(v -> onFoldClick(foldableHolder, v));

            // Raise the view while it animates and remember its fold state when done
            foldableHolder.foldView.setFoldListener(new FoldableView.FoldListener() {
                @Override
                public void onUnfoldStart() {
                    foldableHolder.foldView.setElevation(5.f);
                }

                @Override
                public void onUnfoldEnd() {
                    foldableHolder.foldView.setElevation(0.f);
                    // The position is read when the animation ends, so the state is stored under
                    // whatever position the holder is bound to at that moment.
                    foldStates.put(foldableHolder.getBindingAdapterPosition(), Boolean.FALSE);
                }

                @Override
                public void onFoldEnd() {
                    foldableHolder.foldView.setElevation(0.f);
                    foldStates.put(foldableHolder.getBindingAdapterPosition(), Boolean.TRUE);
                }

                @Override
                public void onFoldStart() {
                    foldableHolder.foldView.setElevation(5.f);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each card is a new FoldableView built on the adapter's context; its layouts are
        // configured in the holder's constructor.
        FoldableView foldableView = new FoldableView(context);

        return new FoldableViewHolder(foldableView);
    }

    /**
     * Works like DailyAdapter's version: 4.0 gives "4" and 4.5 gives "4.5".
     */
    public String formatNumber(double d) {
        long l = (long)d;

        if (d == l)
            return String.format("%d",l);
        else
            return String.format("%s",d);
    }
}
