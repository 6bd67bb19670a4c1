/*
 * Wraps the platform date picker in a DialogFragment. Callers set the starting date and an
 * optional earliest day before showing it, and onCreateDialog builds the dialog from those fields.
 * The platform reports the pick back to this fragment, which passes it to the caller's listener
 * with the month shifted to 1 to 12.
 */
package app.pickers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog. The date is set like Calendar (month 0 to 11); the listener receives the
 * picked date with the month from 1 to 12.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int year;
    private int month;
    private int day;
    /**
     * -1 means no minimum. Any value of 0 or more is passed to the picker as epoch milliseconds.
     */
    private long minDate = -1;
    private OnDateSetListener listener;

    public DatePickerDialogFragment() {
        // Defaults to today, so a caller that only sets a listener still opens the dialog on a
        // valid date.
        init();
    }

    /**
     * Starts at today's date, with no minimum date.
     */
    public void init() {
        setDateMillis(System.currentTimeMillis());
        // The minimum is cleared here so that calling init again drops a limit set earlier.
        minDate = -1;
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setDateMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public void setMinDate(long millis) {
        minDate = millis;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this, year, month, day);
        // A negative value skips setMinDate and leaves the picker's own lower bound.
        if (minDate >= 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (listener != null) {
            // The platform gives the month as 0 to 11, so adding one turns index 2 into 3.
            listener.onDateSet(year, month + 1, day);
        }
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }
}
