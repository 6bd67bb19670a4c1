/*
 * Shows a fixed-height cover view with a details view below it, and switches the details between
 * shown and hidden. setupViews must run first, because every fold and unfold method touches the
 * details view it creates. The animated variants fade the details' alpha and notify the
 * FoldListener at the start and end. The variants without animation switch visibility directly and
 * send no callbacks. The folded flag tracks the target state each call asks for.
 */
package app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Row that shows a cover and, when unfolded, a details part below it. It starts folded: only the
 * cover, with the height of the dimension given to setupViews, is shown.
 */
public class FoldableView extends RelativeLayout {
    /**
     * Length in milliseconds of the alpha fade used by both animated methods.
     */
    private static final long ANIMATION_DURATION = 300;

    private View coverView;
    private View detailView;
    private boolean folded = true;
    private FoldListener foldListener;

    public interface FoldListener {
        void onUnfoldStart();
        void onUnfoldEnd();
        void onFoldStart();
        void onFoldEnd();
    }

    public FoldableView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the two layouts into this view: the cover on top, the details below it, hidden
     * while folded.
     */
    public void setupViews(int coverLayout, int detailLayout, int coverHeightDimen, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        coverView = inflater.inflate(coverLayout, this, false);
        // The BELOW rule for the details needs a real id on the cover, so a cover layout without
        // one gets a generated id.
        if (coverView.getId() == View.NO_ID) {
            coverView.setId(View.generateViewId());
        }
        // The cover height comes from the dimension resource in pixels and does not follow its
        // content.
        LayoutParams coverParams = new LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(coverHeightDimen));
        addView(coverView, coverParams);

        detailView = inflater.inflate(detailLayout, this, false);
        LayoutParams detailParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailParams.addRule(RelativeLayout.BELOW, coverView.getId());
        addView(detailView, detailParams);

        // Follows the current flag, which starts true, so the details begin hidden.
        detailView.setVisibility(folded ? View.GONE : View.VISIBLE);
    }

    public boolean isFolded() {
        return folded;
    }

    public void setFoldListener(FoldListener foldListener) {
        this.foldListener = foldListener;
    }

    public void unfoldWithAnimation() {
        // The flag flips at once, so isFolded reports the new state while the fade is still
        // running.
        folded = false;
        if (foldListener != null) {
            foldListener.onUnfoldStart();
        }
        // Cancelling stops a running fold, so its end action does not hide the view again after
        // this unfold starts.
        detailView.animate().cancel();
        // Starts fully transparent so the fade-in always begins from 0 even if a fold was cut
        // short.
        detailView.setAlpha(0f);
        detailView.setVisibility(View.VISIBLE);
        detailView.animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
            if (foldListener != null) {
                foldListener.onUnfoldEnd();
            }
        });
    }

    public void foldWithAnimation() {
        folded = true;
        if (foldListener != null) {
            foldListener.onFoldStart();
        }
        detailView.animate().cancel();
        detailView.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
            // The view is hidden only after the fade ends, and its alpha is reset to 1 so a later
            // unfold without animation shows it opaque.
            detailView.setVisibility(View.GONE);
            detailView.setAlpha(1f);
            if (foldListener != null) {
                foldListener.onFoldEnd();
            }
        });
    }

    public void unfoldWithoutAnimation() {
        folded = false;
        // Cancels any running fade so its end action cannot undo this immediate change.
        detailView.animate().cancel();
        detailView.setAlpha(1f);
        detailView.setVisibility(View.VISIBLE);
    }

    public void foldWithoutAnimation() {
        folded = true;
        detailView.animate().cancel();
        detailView.setAlpha(1f);
        detailView.setVisibility(View.GONE);
    }
}
