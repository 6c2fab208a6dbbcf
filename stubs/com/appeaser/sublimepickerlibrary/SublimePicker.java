/*
 * Stand-in for the SublimePicker library, which no package registry here serves: the picker view.
 * It shows the platform's DatePicker, TimePicker and a choice of the recurrence options (CUSTOM
 * with an RFC 5545 rule typed as text) as its SublimeOptions ask, starting from their values, and
 * reports the choice or the cancel to its listener.
 */
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;

import java.util.Calendar;

public class SublimePicker extends ScrollView {
    public interface Listener {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
                                     RecurrenceOption recurrenceOption, String recurrenceRule);
    }

    private final LinearLayout content;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private RadioGroup recurrenceGroup;
    private EditText recurrenceRuleText;

    public SublimePicker(Context context) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
    }

    public void initializePicker(final SublimeOptions options, final Listener listener) {
        // This stub stacks every active picker in one scrolling column and takes a CUSTOM rule as
        // typed text. The SublimePicker library shows one picker at a time and builds a custom
        // rule in its own recurrence editor.
        content.removeAllViews();
        Calendar date = options.getDate();
        if (options.isPickerActive(SublimeOptions.Picker.DATE_PICKER)) {
            datePicker = new DatePicker(getContext());
            datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            content.addView(datePicker);
        }
        if (options.isPickerActive(SublimeOptions.Picker.TIME_PICKER)) {
            timePicker = new TimePicker(getContext());
            timePicker.setIs24HourView(options.is24HourView());
            timePicker.setCurrentHour(options.getHourOfDay());
            timePicker.setCurrentMinute(options.getMinute());
            content.addView(timePicker);
        }
        if (options.isPickerActive(SublimeOptions.Picker.REPEAT_OPTION_PICKER)) {
            recurrenceGroup = new RadioGroup(getContext());
            for (RecurrenceOption option : RecurrenceOption.values()) {
                RadioButton button = new RadioButton(getContext());
                button.setId(View.generateViewId());
                button.setText(option.name());
                button.setTag(option);
                recurrenceGroup.addView(button);
                if (option == options.getRecurrenceOption()) {
                    recurrenceGroup.check(button.getId());
                }
            }
            content.addView(recurrenceGroup);
            recurrenceRuleText = new EditText(getContext());
            recurrenceRuleText.setId(android.R.id.edit);
            recurrenceRuleText.setHint("CUSTOM rule, e.g. FREQ=WEEKLY;BYDAY=MO");
            recurrenceRuleText.setText(options.getRecurrenceRule());
            content.addView(recurrenceRuleText);
        }

        LinearLayout buttons = new LinearLayout(getContext());
        addButton(buttons, android.R.id.button2, "Cancel", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
        addButton(buttons, android.R.id.button1, "OK", new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportChoice(options, listener);
            }
        });
        content.addView(buttons);
    }

    private static void addButton(LinearLayout row, int id, String text, OnClickListener onClick) {
        Button button = new Button(row.getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(onClick);
        row.addView(button);
    }

    private void reportChoice(SublimeOptions options, Listener listener) {
        Calendar date = options.getDate();
        if (datePicker != null) {
            date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        int hourOfDay = options.getHourOfDay();
        int minute = options.getMinute();
        if (timePicker != null) {
            hourOfDay = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        RecurrenceOption recurrenceOption = options.getRecurrenceOption();
        String recurrenceRule = options.getRecurrenceRule();
        if (recurrenceGroup != null) {
            recurrenceOption = (RecurrenceOption) findViewById(recurrenceGroup.getCheckedRadioButtonId()).getTag();
            recurrenceRule = recurrenceOption == RecurrenceOption.CUSTOM ? recurrenceRuleText.getText().toString() : "";
        }
        listener.onDateTimeRecurrenceSet(new SelectedDate(date), hourOfDay, minute, recurrenceOption, recurrenceRule);
    }
}
