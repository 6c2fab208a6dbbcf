/*
 * Edits one scheduled silencing rule. It is either an existing rule looked up by the id in the
 * starting Intent or a new one seeded from defaults. Chosen dates and hour/minute values are held
 * separately and merged by combineDatesWithTimes, which every label refresh, picker launch and
 * check runs first. Each button opens a SublimePicker dialog whose callback writes the result back
 * into the fields and relabels the buttons. Saving checks that the start is in the future and the
 * end follows it, then adds or replaces the rule through Rules and closes the screen. A static
 * helper seeds a default rule.
 */
package com.bravifen.silencer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateScheduledRuleActivity extends AppCompatActivity {

    private static final String TAG = "CreateScheduledRuleAct"; //Used for logging

    //Start and End Date and Time members
    String name;
    /**
     * Only the day of these calendars counts, since combineDatesWithTimes overrides their hour and
     * minute from the int fields below.
     */
    Calendar startDate;
    Calendar endDate;
    int startHour; //number representation of hour, use of 24 hour clock enforced.
    int startMinute; //number representation of minute.
    int endHour; //number representation of hour, use of 24 hour clock enforced.
    int endMinute; //number representation of minute.
    /**
     * Derived values rebuilt from the fields above by combineDatesWithTimes; anything written
     * straight into them is lost at the next rebuild.
     */
    Calendar combinedStartDateTime;
    Calendar combinedEndDateTime;

    /**
     * Shown on the recurrence button and handed to the picker together with recurrenceRule; new
     * rules start as DAILY.
     */
    SublimeRecurrencePicker.RecurrenceOption recurrenceOption;
    String recurrenceRule; //Holds the recurrence rule
    RuleItemSetting ruleItemSetting;
    boolean enabledStatus;
    private int id; // will be used to hold the currently edited item if applicable

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_scheduled_rule);
        // Any value other than -1 selects edit mode here and makes saveRule replace the stored
        // rule instead of adding one.
        id = getIntent().getIntExtra(Rules.UNIQUE_ID_TAG, -1); //will store the id of the current edit item or -1 if creating a new item

        if (id != -1) {
            // The cast expects the id to name a scheduled rule; the loaded item only seeds the
            // fields, and saveRule builds a new item from them.
            ScheduledRuleItem currentRuleItem = (ScheduledRuleItem) Rules.load(this).getRuleItem(id);
            initMembersWithCurrentRuleItem(currentRuleItem);
        } else {
            initMembersWithDefaults();
        }
        // initialize current DateTime button text
        for (ClickedButton cb : ClickedButton.values()) { //Set text for all buttons on screen
            // Runs after the members are set, because each label is formatted from the combined
            // calendars; the start cases fall through, so some end labels are written twice.
            setDateTimeButtonText(cb);
        }
        initSettingSpinner();
    }

    private void initSettingSpinner() {
        Spinner spinner = findViewById(R.id.SilenceSettingSpinner);
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add("Silent");
        spinnerList.add("Vibrate");
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerList);
        spinner.setAdapter(spinnerAdapter);
        // The index must follow the list order above, 0 for Silent and 1 for Vibrate; any setting
        // other than SILENT, including an unset one, selects Vibrate.
        spinner.setSelection(ruleItemSetting == RuleItemSetting.SILENT ? 0 : 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the choice so saveRule can map it to an AudioManager ringer mode.
                if (position == 1) {
                    ruleItemSetting = RuleItemSetting.VIBRATE;
                } else if (position == 0) {
                    ruleItemSetting = RuleItemSetting.SILENT;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unwrap the view's context until the hosting Activity is found
                Context context = v.getContext();
                while (context instanceof ContextWrapper) {
                    if (context instanceof Activity) {
                        break;
                    }
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // Hides the keyboard when the spinner is touched; returning false lets the spinner
                // still handle the touch and open its list.
                removeEditTextFocus((Activity) context, v);
                return false;
            }
        });
    }

    private void initMembersWithDefaults() {
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        combinedStartDateTime = Calendar.getInstance();
        combinedEndDateTime = Calendar.getInstance();

        // For example, at 14:20 the start is 15:20 and the end 16:20; at 23:xx the hours become 24
        // and 25, which the lenient Calendar rolls into the next day when combined.
        startHour = startDate.get(Calendar.HOUR_OF_DAY) + 1; //default to starting the next hour from current
        endHour = startDate.get(Calendar.HOUR_OF_DAY) + 2; //default to ending the next hour from starting
        startMinute = startDate.get(Calendar.MINUTE);
        endMinute = startDate.get(Calendar.MINUTE);
        recurrenceRule = "";
        recurrenceOption = SublimeRecurrencePicker.RecurrenceOption.DAILY;
        ruleItemSetting = RuleItemSetting.SILENT;
        //Focus on the EditText so the recurrence picker doesn't open when the the user enters the activity
        EditText nameEditText = findViewById(R.id.nameEditText);
        nameEditText.requestFocus();
        //Toggle on the Switch to enabled by Default
        Switch enabledSwitch = findViewById(R.id.enableSwitch);
        enabledSwitch.setChecked(true);
    }

    private void initMembersWithCurrentRuleItem(ScheduledRuleItem currentRuleItem) {
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        // Fresh calendars receive the stored instants so the hour and minute can be split out of
        // them below.
        startDate.setTime(currentRuleItem.getStartDate());
        endDate.setTime(currentRuleItem.getEndDate());
        combinedStartDateTime = Calendar.getInstance();
        combinedEndDateTime = Calendar.getInstance();
        startHour = startDate.get(Calendar.HOUR_OF_DAY);
        endHour = endDate.get(Calendar.HOUR_OF_DAY);
        startMinute = startDate.get(Calendar.MINUTE);
        endMinute = endDate.get(Calendar.MINUTE);
        recurrenceRule = currentRuleItem.getCustomRecurrence();
        recurrenceOption = currentRuleItem.getRecurrenceOption();
        // Only the silent and vibrate modes map to a setting; any other value leaves
        // ruleItemSetting unset, so the spinner shows Vibrate.
        int ringerMode = currentRuleItem.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            ruleItemSetting = RuleItemSetting.SILENT;
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            ruleItemSetting = RuleItemSetting.VIBRATE;
        }
        EditText nameEditText = findViewById(R.id.nameEditText);
        nameEditText.setText(currentRuleItem.getName());
        // Makes the keyboard's action key finish input rather than move to another field.
        nameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        //Focus on the Start Date Button so the recurrence picker doesn't open when the the user enters the activity
        Button startDateButton = findViewById(R.id.StartDateButton);
        startDateButton.requestFocus();
        //Set the Switch to the item's enabled status
        Switch enabledSwitch = findViewById(R.id.enableSwitch);
        enabledSwitch.setChecked(currentRuleItem.getEnabledStatus());

    }

    private void setDateTimeButtonText(ClickedButton clickedButton) {
        // One formatter is reused with a pattern per case: MM/dd/yyyy for dates and hh:mm a for
        // 12-hour times such as 03:05 PM.
        SimpleDateFormat stf = new SimpleDateFormat();
        // The labels read the combined calendars, not the separate fields, so those are rebuilt
        // first.
        combineDatesWithTimes();
        // Start cases fall through so the matching end button is refreshed as well
        switch (clickedButton) {
            case START_DATE:
                stf.applyPattern("MM/dd/yyyy");
                String startDateText = stf.format(combinedStartDateTime.getTime());
                Button startDateButton = findViewById(R.id.StartDateButton);
                startDateButton.setText(startDateText);

            case END_DATE:
                stf.applyPattern("MM/dd/yyyy");
                String endDateText = stf.format(combinedEndDateTime.getTime());
                Button endDateButton = findViewById(R.id.EndDateButton);
                endDateButton.setText(endDateText);
                break;
            case START_TIME:
                stf.applyPattern("hh:mm a");
                String startTimeText = stf.format(combinedStartDateTime.getTime());
                Button startTimeButton = findViewById(R.id.StartTimeButton);
                startTimeButton.setText(startTimeText);
            case END_TIME:
                stf.applyPattern("hh:mm a");
                String endTimeText = stf.format(combinedEndDateTime.getTime());
                Button endTimeButton = findViewById(R.id.EndTimeButton);
                endTimeButton.setText(endTimeText);
                break;
            case RECURRENCE:
                Button recurrenceButton = findViewById(R.id.RecurranceButton);
                recurrenceButton.setText(recurrenceOption.toString());
                break;
        }
    }

    public void selectStartDate(View view) {
        launchPicker(ClickedButton.START_DATE);
    }

    public void selectStartTime(View view) {
        launchPicker(ClickedButton.START_TIME);
    }

    public void showEndDate(View view) {
        // Called by the checkbox with itself as the view; GONE also frees the layout space, unlike
        // INVISIBLE.
        boolean on = ((CheckBox) view).isChecked();
        if (on) { //Show/enable end date picker
            findViewById(R.id.EndDateTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.EndDateButton).setVisibility(View.VISIBLE);
        } else { //hide/disable end date picker
            findViewById(R.id.EndDateTextView).setVisibility(View.GONE);
            findViewById(R.id.EndDateButton).setVisibility(View.GONE);
        }
    }

    public void selectEndDate(View view) {
        launchPicker(ClickedButton.END_DATE);
    }

    public void selectEndTime(View view) {
        launchPicker(ClickedButton.END_TIME);
    }

    public void selectRecurrance(View view) {
        launchPicker(ClickedButton.RECURRENCE);
    }

    public void spinnerRemoveEditTextFocus(View view) {
        removeEditTextFocus(this, view);
    }

    public static void removeEditTextFocus(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only hides the soft keyboard for the view's window; the focused field keeps its focus,
        // and flag 0 asks for no special hide behaviour.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public void saveRule(View view) {
        // Each failed check turns its labels red and shows a toast, a passed one resets them to
        // gray, and the flag gates the later steps.
        boolean validFields = true;

        // Verify that the Date and Time are in the future
        if (verifyStartDateAndTime()) {
            ((TextView) findViewById(R.id.StartDateTextView)).setTextColor(Color.GRAY);
            ((TextView) findViewById(R.id.StartTimeTextView)).setTextColor(Color.GRAY);
        } else {
            Toast.makeText(this, "Start Date and time must be in the future", Toast.LENGTH_SHORT).show();
            ((TextView) findViewById(R.id.StartDateTextView)).setTextColor(Color.RED);
            ((TextView) findViewById(R.id.StartTimeTextView)).setTextColor(Color.RED);
            validFields = false;
        }
        // Verify that the Start Date is before the end date
        if (validFields) {
            // Checked only once the start has passed, so a save shows at most one toast.
            if (verifyEndDateAndTime()) {
                ((TextView) findViewById(R.id.EndTimeTextView)).setTextColor(Color.GRAY);
                ((TextView) findViewById(R.id.EndDateTextView)).setTextColor(Color.GRAY);
            } else {
                ((TextView) findViewById(R.id.EndTimeTextView)).setTextColor(Color.RED);
                ((TextView) findViewById(R.id.EndDateTextView)).setTextColor(Color.RED);

                // Compares only the date calendars; when the end date lies before the start date,
                // the end date row is shown again so it can be corrected even if the checkbox had
                // hidden it.
                if (startDate.getTime().getTime() > endDate.getTime().getTime()) {
                    findViewById(R.id.EndDateTextView).setVisibility(View.VISIBLE);
                    findViewById(R.id.EndDateButton).setVisibility(View.VISIBLE);
                }
                Toast.makeText(this, "End date and time must be after start date and time", Toast.LENGTH_SHORT).show();
                validFields = false;
            }
        }

        if (validFields) {
            int ringerMode;
            if (ruleItemSetting == RuleItemSetting.SILENT) {
                ringerMode = AudioManager.RINGER_MODE_SILENT;
            } else {
                ringerMode = AudioManager.RINGER_MODE_VIBRATE;
            }
            combineDatesWithTimes();
            EditText nameEditText = findViewById(R.id.nameEditText);
            name = nameEditText.getText().toString();
            // A blank name becomes Event plus the next unique id from Rules, so the stored rule
            // never has an empty name.
            if (name.equals("")) {
                name = "Event " + Rules.getUniqueId(this);
            }
            Switch enabledSwitch = findViewById(R.id.enableSwitch);
            boolean enabledStatus = enabledSwitch.isChecked();
            // The recurrence values are whatever the last picker result set, and id stays -1 for a
            // new rule.
            ScheduledRuleItem sri = new ScheduledRuleItem(combinedStartDateTime.getTime(), combinedEndDateTime.getTime(), recurrenceRule, recurrenceOption, enabledStatus, name, ringerMode, id);

            if (id != -1) {
                Rules.replaceRule(sri, this);
            } else {
                Rules.addRule(sri, this);
            }

            // Closing only on success keeps the form open, with its red labels, after a failed
            // check.
            finish();
        }
    }

    private void launchPicker(ClickedButton clickedButton) {
        // Hides the keyboard raised by the name field before the dialog opens over it.
        removeEditTextFocus(this, findViewById(R.id.nameEditText));
        //Set up options for SublimePicker
        SublimeOptions options = new SublimeOptions();
        combineDatesWithTimes();// ensure combined date times are "up to date"
        switch (clickedButton) {
            case START_DATE:
                options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
                // Date pickers open on the current combined start or end, so the shown day matches
                // the button label.
                options.setDateParams(combinedStartDateTime);
                break;
            case END_DATE:
                options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
                options.setDateParams(combinedEndDateTime);
                break;
            case START_TIME:
                options.setDisplayOptions(SublimeOptions.ACTIVATE_TIME_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
                options.setTimeParams(startHour, startMinute, false);
                break;
            case END_TIME:
                options.setDisplayOptions(SublimeOptions.ACTIVATE_TIME_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
                options.setTimeParams(endHour, endMinute, false);
                break;
            case RECURRENCE:
                options.setDisplayOptions(SublimeOptions.ACTIVATE_RECURRENCE_PICKER);
                options.setPickerToShow(SublimeOptions.Picker.REPEAT_OPTION_PICKER);
                options.setRecurrenceParams(recurrenceOption, recurrenceRule);
                options.setDateParams(combinedStartDateTime);
                break;
        }

        Bundle bundle = new Bundle();
        // The options travel to the fragment as a Parcelable argument under this key; the tag
        // names the dialog in the support fragment manager.
        bundle.putParcelable("SUBLIME_OPTIONS", options);
        final SublimePickerFragment pickerFrag = new SublimePickerFragment();
        // The callback captures which button opened the picker, so one listener type updates the
        // matching fields.
        pickerFrag.setCallback(makeCallback(clickedButton, pickerFrag));
        pickerFrag.setArguments(bundle);
        pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        pickerFrag.show(getSupportFragmentManager(), "SUBLIME_PICKER");
    }

    private SublimePickerFragment.Callback makeCallback(final ClickedButton clickedButton, final SublimePickerFragment pickerFragment) {
        return new SublimePickerFragment.Callback() {
            @Override
            public void onCancelled() {
                // Cancelling changes no fields, so earlier choices and labels stay.
                pickerFragment.dismiss();
            }

            @Override
            public void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
                switch (clickedButton) {
                    case START_DATE:
                        // Choosing a start date also moves the end date to that day, so the end is
                        // not left on a day before the new start.
                        startDate = selectedDate.getFirstDate();
                        endDate = selectedDate.getFirstDate();
                        break;
                    case END_DATE:
                        endDate = selectedDate.getFirstDate();
                        break;
                    case START_TIME:
                        startHour = hourOfDay;
                        startMinute = minute;
                        // The end becomes one hour after the new start with the same minute; a
                        // start of 23:30 gives 24, reduced to 0, so the end is 00:30.
                        endHour = startHour + 1;
                        if (endHour >= 24) {
                            endHour = endHour - 24;
                        }
                        endMinute = startMinute;
                        break;
                    case END_TIME:
                        endHour = hourOfDay;
                        endMinute = minute;
                        break;
                    case RECURRENCE:
                        // Qualified with the activity because the parameters share the fields'
                        // names.
                        CreateScheduledRuleActivity.this.recurrenceOption = recurrenceOption;
                        CreateScheduledRuleActivity.this.recurrenceRule = recurrenceRule;
                        break;
                }
                // Refreshes only the labels tied to this button, relying on the fall-through in
                // setDateTimeButtonText.
                setDateTimeButtonText(clickedButton);
            }
        };
    }

    private boolean verifyStartDateAndTime() {
        boolean valid = false;
        combineDatesWithTimes();
        Calendar now = Calendar.getInstance();
        long startMillis = combinedStartDateTime.getTimeInMillis();
        long nowMillis = now.getTimeInMillis();
        // Strictly later than now, so a start equal to the current millisecond fails.
        if (startMillis > nowMillis) {
            valid = true;
        }
        return valid;
    }

    private boolean verifyEndDateAndTime() {
        boolean valid = false;
        combineDatesWithTimes();
        long startMillis = combinedStartDateTime.getTimeInMillis();
        long endMillis = combinedEndDateTime.getTimeInMillis();
        // Strict order, so equal start and end instants fail.
        if (startMillis < endMillis) {
            valid = true;
        }
        return valid;
    }

    private void combineDatesWithTimes() {
        //Set time of combine date times based on members
        combinedStartDateTime.setTimeInMillis(startDate.getTimeInMillis());
        combinedStartDateTime.set(Calendar.HOUR_OF_DAY, startHour);
        combinedStartDateTime.set(Calendar.MINUTE, startMinute);
        combinedEndDateTime.setTimeInMillis(endDate.getTimeInMillis());
        combinedEndDateTime.set(Calendar.HOUR_OF_DAY, endHour);
        combinedEndDateTime.set(Calendar.MINUTE, endMinute);
    }

    public void setName(View view) {
        EditText editText = (EditText) view;
        // saveRule reads the text field again itself, so this value is overwritten on save.
        name = editText.getText().toString(); //set member with event name
    }


    //Enumerator helper to set useful switch case in launchPicker() and SublimePicker callback
    private enum ClickedButton {
        START_DATE, END_DATE, START_TIME, END_TIME, RECURRENCE
    }

    public static void setInitialValues(Context appContext) {
        // Default "Bedtime" rule: silent daily from 10:00 pm to 7:00 am, disabled
        Calendar calendar = Calendar.getInstance();
        // Calendar.getTime returns a new Date on each call, so the start and end below are edited
        // independently.
        Date startDate = calendar.getTime();
        Date endDate = calendar.getTime();

        // The deprecated Date setters work in the default time zone, and seconds and milliseconds
        // keep the current time's values.
        startDate.setHours(22);
        startDate.setMinutes(0);
        // The end falls on the day after the start, so the end comes after the start.
        endDate.setDate(endDate.getDate() + 1);
        endDate.setHours(7);
        endDate.setMinutes(0);

        // Created disabled, so the receiver skips it until it is turned on; -1 is passed as its
        // id.
        ScheduledRuleItem sri = new ScheduledRuleItem(
                startDate,
                endDate,
                "",
                SublimeRecurrencePicker.RecurrenceOption.DAILY,
                false,
                "Bedtime",
                AudioManager.RINGER_MODE_SILENT,
                -1);

        Rules.addRule(sri, appContext);
    }
}
