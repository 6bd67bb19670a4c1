/*
 * Wraps the platform time picker in a DialogFragment in 24-hour mode. setTime supplies the
 * starting hour and minute, and onCreateDialog builds the dialog from them. The picked time comes
 * back through onTimeSet and goes to the caller's listener as text.
 */
package app.pickers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

/**
 * Time picker dialog (24 hours). The listener receives the picked time as "H:mm".
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Both fields default to 0, so the dialog opens at 0:00 unless setTime runs first.
     */
    private int hour;
    private int minute;
    private OnTimeSetListener listener;

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireContext(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (listener != null) {
            // Only the minute is zero-padded: 9 h 5 min gives "9:05", and 14 h 30 min gives
            // "14:30".
            listener.onTimeSet(hour + ":" + String.format("%02d", minute));
        }
    }

    public interface OnTimeSetListener {
        void onTimeSet(String time);
    }
}
