/*
 * Builds a SublimePicker as the dialog's whole view, configured from the SublimeOptions parcelled
 * into the fragment's arguments, and passes the picker's two listener events on to the Callback
 * given through setCallback. The Callback field is read when a picker button is pressed, not when
 * the view is built, so setCallback must have been called before the user answers. On a choice the
 * Callback runs first and the dialog is dismissed after it.
 */
package com.bravifen.silencer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

/**
 * Dialog hosting the SublimePicker view with the SublimeOptions of its "SUBLIME_OPTIONS" argument.
 * The choice goes to the Callback and closes the dialog; a cancel goes to the Callback alone.
 */
public class SublimePickerFragment extends DialogFragment {
    private Callback callback;

    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
                                     SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SublimePicker picker = new SublimePicker(getActivity());
        // The arguments must be set and must carry the options under this key; with no arguments
        // at all this line throws.
        SublimeOptions options = getArguments().getParcelable("SUBLIME_OPTIONS");
        picker.initializePicker(options, new SublimePicker.Listener() {
            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
                                                SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
                callback.onDateTimeRecurrenceSet(selectedDate, hourOfDay, minute, recurrenceOption, recurrenceRule);
                dismiss();
            }
        });
        // Because the picker itself is returned, getView() gives the SublimePicker, and the tests
        // rely on that.
        return picker;
    }
}
