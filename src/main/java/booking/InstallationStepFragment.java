/*
 * Shared base of the hours and zones steps. The static arguments helper writes four keys that
 * onCreate reads into protected fields. Subclasses add their own keys to the same Bundle, and they
 * read these fields in onCreateView, which runs after onCreate.
 */
package booking;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A step of the new booking at one installation of the chosen activity (hours, zones): the
 * arguments both steps carry.
 */
abstract class InstallationStepFragment extends Fragment {

    protected String activityName;
    protected int activityId;
    protected int installationId;
    protected String installationName;

    /**
     * The keys here must match those read in onCreate, or the fields stay at their defaults.
     */
    static Bundle arguments(String activityName, int activityId, int installationId, String installationName) {
        Bundle args = new Bundle();
        args.putString("nombreActividad", activityName);
        args.putInt("idActividad", activityId);
        args.putInt("idInstalacion", installationId);
        args.putString("nombreInstalacion", installationName);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key leaves null for the names and 0 for the ids, which Bundle returns by
            // default.
            activityName = getArguments().getString("nombreActividad");
            activityId = getArguments().getInt("idActividad");
            installationId = getArguments().getInt("idInstalacion");
            installationName = getArguments().getString("nombreInstalacion");
        }
    }
}
