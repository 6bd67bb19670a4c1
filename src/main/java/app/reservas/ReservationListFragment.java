/*
 * Lists the reservations passed in the arguments and opens a ReservaDetailFragment for the one the
 * user taps. newInstance stores the list, onCreate reads it back, and onCreateView finds the
 * RecyclerView. Each onResume attaches a fresh layout manager and EventAdapter, then makes the
 * host's nuevaReservaButton visible. The detail screen is opened through the host's showFragment,
 * so the host must be an ActividadesLibresV2.
 */
package app.reservas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.ActividadesLibresV2;

import app.adapter.EventAdapter;
import app.ids.LayoutIds;
import app.ids.ViewIds;
import app.model.Reserva;

import java.util.ArrayList;
import java.util.List;

public class ReservationListFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Raw list taken from the arguments. It stays null when no arguments were set and is handed to
     * EventAdapter as is.
     */
    private List reservations;

    /**
     * The list travels under "listadoDeReServas"; onCreate reads it back with the same key, so keep both
     * spellings identical.
     */
    public static ReservationListFragment newInstance(ArrayList reservas){
        ReservationListFragment fragment = new ReservationListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("listadoDeReServas",reservas);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new layout manager and adapter are built on every resume, so the list is redrawn from
        // the stored reservations each time.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        EventAdapter adapter = new EventAdapter(getActivity(), reservations);
        adapter.setListener(reserve -> {
            openReservationDetail(reserve);
        });
        recyclerView.setAdapter(adapter);
        // A static field on the host class, shown whenever this list is in front.
        ActividadesLibresV2.nuevaReservaButton.setVisibility(View.VISIBLE);
    }

    private void openReservationDetail(Reserva reserve) {
        // The cast requires the host activity to be an ActividadesLibresV2.
        ReservaDetailFragment fragment = ReservaDetailFragment.newInstance(reserve);
        ((ActividadesLibresV2)requireActivity()).showFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reservations = getArguments().getParcelableArrayList("listadoDeReServas");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.reservationListLayout, container, false);
        recyclerView = rootView.findViewById(ViewIds.reservationList);
        return rootView;
    }
}
