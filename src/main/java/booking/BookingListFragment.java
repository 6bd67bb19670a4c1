/*
 * Base of the booking steps that show a list loaded from the server. onCreateView inflates the
 * shared list layout, sets the subclass title, and then either starts a ListLoadTask for path() or
 * reuses the items already loaded. Each JSON object goes through the subclass parse, and showItems
 * hides the progress bar, shows the empty text when nothing came back, and sets the subclass
 * adapter.
 */
package booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import resources.LayoutIds;
import resources.ViewIds;

import org.json.JSONObject;

/**
 * A step of the new booking that lists what /api/activities/{path} answers (ListLoadTask).
 */
abstract class BookingListFragment<T> extends Fragment {

    /**
     * Null until the first load finishes. It stays set across view recreation, which is how the
     * reload is skipped.
     */
    private ArrayList<T> items;

    private RecyclerView list;
    private ProgressBar progressBar;
    private TextView emptyText;

    protected abstract String title();

    /** The part of the request after /api/activities/. */
    protected abstract String path();

    /**
     * Called once for each object in the answer's "result" array.
     */
    protected abstract T parse(JSONObject json);

    protected abstract RecyclerView.Adapter<?> adapter(ArrayList<T> items);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_booking_list, container, false);
        ((TextView) view.findViewById(ViewIds.bookingListTitle)).setText(title());
        list = view.findViewById(ViewIds.bookingList);
        progressBar = view.findViewById(ViewIds.bookingListProgress);
        emptyText = view.findViewById(ViewIds.bookingListEmpty);
        list.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // The list is loaded once; coming back from a later step shows it again.
        if (items == null) {
            // The task's constructor shows the progress bar as soon as it is created.
            new ListLoadTask<T>(getContext(), progressBar) {
                @Override
                protected T parse(JSONObject json) {
                    return BookingListFragment.this.parse(json);
                }

                @Override
                protected void onLoaded(ArrayList<T> loaded) {
                    // Stored before showItems runs, because showItems reads the field.
                    items = loaded;
                    showItems();
                }
            }.load(path());
        } else {
            showItems();
        }
        return view;
    }

    private void showItems() {
        progressBar.setVisibility(View.GONE);
        // With zero items the empty-state text shows above an empty adapter.
        emptyText.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
        list.setAdapter(adapter(items));
    }
}
