package app.reservas.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.EventAdapter;

import app.model.Reserva;

import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * Lists reservas through EventAdapter. The host must implement both ReservaListListener and
 * ListLoadListener.
 */
public class ReservaListFragment extends Fragment implements EventAdapter.OnEventClickListener{

    private ReservaListListener listener;

    private ListLoadListener callback;
    private List reservas;

    private RecyclerView recyclerView;

    LinearLayout emptyLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static ReservaListFragment newInstance(ArrayList reservasParam) {
        ReservaListFragment fragment = new ReservaListFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putParcelableArrayList("listadoDeReServas", reservasParam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Used the next time onResume builds an adapter. An adapter that is already set is not replaced
     * here.
     */
    public void setReservas(List r){
        reservas = r;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new layout manager and adapter are created on every onResume call.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        EventAdapter adapter = new EventAdapter(getActivity(), reservas);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        if (callback != null) {
            callback.onListLoaded(reservas.size());
        }
        emptyLayout.setVisibility(reservas.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEventClick(Reserva reserva) {
        // The action id passed from here is always 0.
        listener.onReservaSelected(reserva, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ReservaListListener) activity;
            callback = (ListLoadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // listener is assigned before callback is cast, so a host that implements only
            // ReservaListListener still ends in a ClassCastException.
            listener = (ReservaListListener) context;
            callback = (ListLoadListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reservas = getArguments().getParcelableArrayList("listadoDeReServas");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The container must be non-null. Its parent must be a RelativeLayout that holds
        // ViewIds.emptyLayout.
        emptyLayout = ((RelativeLayout) container.getParent()).findViewById(ViewIds.emptyLayout);
        View view = inflater.inflate(LayoutIds.reservaList, container, false);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.reservasRecycler);

        return view;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface ReservaListListener {
        void onReservaSelected(Reserva reserva, int actionId);
    }

    public interface ListLoadListener {
        void onListLoaded(int count);
    }
}
