/*
 * Drives the rule editor the way a user would: it clicks the screen's buttons, fills the picker
 * dialog's platform pickers and presses its OK or Cancel button. It then checks what Rules.load
 * reads back, the alarms Robolectric recorded, and the colours and toast the screen shows. The
 * helpers share one order: openPicker clicks a button and idles so the dialog fragment is
 * attached, shown finds the picker whose value gets set, and press idles again so the result
 * reaches the activity. Dates are built relative to now and compared to the minute.
 */
package com.bravifen.silencer;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The create/edit screen and its picker, worked through their own views. */
@RunWith(RobolectricTestRunner.class)
public class CreateScheduledRuleActivityTest {
    /**
     * Captured once when the class loads, so restoreZone can undo atThreeInTheMorning after every
     * test.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Moves the default time zone so that it is now between 03:00 and 04:00 there. */
    private static void atThreeInTheMorning() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset makes UTC hour plus offset land on 3, and floorMod keeps it in -12..+11. For
        // example, a UTC hour of 10 gives floorMod(5, 24) - 12 = -7, which is GMT-07:00, and a UTC
        // hour of 20 gives 19 - 12 = +7, which is GMT+07:00. %+03d writes the sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(3 - utcHour + 12, 24) - 12)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given screen has just asked for. */
    private static CreateScheduledRuleActivity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the last started activity is the editor, then builds the editor with that
        // same intent so its extras are read as in the app.
        assertEquals(CreateScheduledRuleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CreateScheduledRuleActivity.class, intent).setup().get();
    }

    private static SublimePicker openPicker(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
        // The dialog's view is the SublimePicker itself, so the fragment under SUBLIME_PICKER
        // yields the picker directly; the lookup gives null and the line fails if no fragment has
        // that tag.
        return (SublimePicker) ((SublimePickerFragment) ((CreateScheduledRuleActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER")).getView();
    }

    private static void press(SublimePicker picker, int buttonId) {
        picker.findViewById(buttonId).performClick();
        idle();
    }

    /** The date or time picker that the dialog shows first. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(SublimePicker picker) {
        // Relies on the picker's layout: its one child is the column of pickers, whose first child
        // is the date picker when that is active and otherwise the time picker. The cast is
        // unchecked, so a wrong type fails only where the caller uses it.
        return (T) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
    }

    private static void pickDate(Activity activity, int buttonId, Calendar day) {
        SublimePicker picker = openPicker(activity, buttonId);
        ((DatePicker) shown(picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // button1 is OK; the new date reaches the activity only through this press.
        press(picker, android.R.id.button1);
    }

    private static void pickTime(Activity activity, int buttonId, int hour, int minute) {
        SublimePicker picker = openPicker(activity, buttonId);
        TimePicker time = shown(picker);
        time.setHour(hour);
        time.setMinute(minute);
        press(picker, android.R.id.button1);
    }

    private static String minutes(Date date) {
        // Formats in the default zone to whole minutes, so seconds dropped by the store make no
        // difference.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /**
     * Moves the date by whole days from now in the default zone and sets the hour and minute;
     * seconds and milliseconds stay as they were now.
     */
    private static Calendar inDays(int days, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        return day;
    }

    @Test
    public void addRuleFromTheListScreen() {
        // The controller is kept so the list screen can later be paused and resumed to reload its
        // rows.
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        list.get().findViewById(R.id.addRuleButton).performClick();
        CreateScheduledRuleActivity create = follow(list.get());
        ((EditText) create.findViewById(R.id.nameEditText)).setText("Meeting");
        pickDate(create, R.id.StartDateButton, inDays(2, 0, 0));
        create.findViewById(R.id.EndDateCheckBox).performClick();
        assertEquals(View.VISIBLE, create.findViewById(R.id.EndDateButton).getVisibility());
        pickDate(create, R.id.EndDateButton, inDays(3, 0, 0));
        pickTime(create, R.id.StartTimeButton, 9, 30);
        pickTime(create, R.id.EndTimeButton, 11, 15);
        SublimePicker picker = openPicker(create, R.id.RecurranceButton);
        ((RadioButton) picker.findViewWithTag(RecurrenceOption.WEEKLY)).performClick();
        press(picker, android.R.id.button1);
        ((Spinner) create.findViewById(R.id.SilenceSettingSpinner)).setSelection(1);
        idle();
        create.findViewById(R.id.saveButton).performClick();

        assertTrue(create.isFinishing());
        // The first run of the list screen stored Bedtime, so the new rule is expected under 1.
        ScheduledRuleItem rule = (ScheduledRuleItem) Rules.load(context).getRuleItem(1);
        assertEquals("Meeting", rule.getName());
        // The start joins the start date two days out with 09:30, and the end joins the end date
        // three days out with 11:15.
        assertEquals(minutes(inDays(2, 9, 30).getTime()), minutes(rule.getStartDate()));
        assertEquals(minutes(inDays(3, 11, 15).getTime()), minutes(rule.getEndDate()));
        assertEquals(RecurrenceOption.WEEKLY, rule.getRecurrenceOption());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, rule.getRingerMode());
        assertTrue(rule.getEnabledStatus());
        // The check passes if any one scheduled alarm lands on the rule's start second.
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            armed |= alarm.triggerAtTime / 1000 == rule.getStartDate().getTime() / 1000; // the store keeps seconds
        }
        assertTrue(armed);

        list.pause().resume();
        // Bedtime plus the new rule.
        assertEquals(2, ((ListView) list.get().findViewById(R.id.listViewRules)).getAdapter().getCount());
    }

    @Test
    public void saveRefusesAPastStartAndAnEndBeforeTheStart() {
        // No name is typed in this test, so the rule that is finally saved gets the default name
        // checked below.
        CreateScheduledRuleActivity create = Robolectric.setupActivity(CreateScheduledRuleActivity.class);
        pickDate(create, R.id.StartDateButton, inDays(-1, 0, 0));
        create.findViewById(R.id.saveButton).performClick();
        // A start in the past, yesterday at midnight, turns both start fields red and saves
        // nothing.
        assertEquals(Color.RED, ((TextView) create.findViewById(R.id.StartDateTextView)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) create.findViewById(R.id.StartTimeTextView)).getCurrentTextColor());
        assertTrue(Rules.load(context).getScheduledRuleItems().isEmpty());

        pickDate(create, R.id.StartDateButton, inDays(1, 0, 0));
        pickTime(create, R.id.StartTimeButton, 10, 0);
        // With the end date left alone, an end at 09:00 after a start at 10:00 is refused.
        pickTime(create, R.id.EndTimeButton, 9, 0);
        create.findViewById(R.id.saveButton).performClick();
        assertEquals(Color.RED, ((TextView) create.findViewById(R.id.EndTimeTextView)).getCurrentTextColor());
        assertEquals("End date and time must be after start date and time", ShadowToast.getTextOfLatestToast());
        assertTrue(Rules.load(context).getScheduledRuleItems().isEmpty());
        assertFalse(create.isFinishing());

        pickTime(create, R.id.EndTimeButton, 12, 0);
        create.findViewById(R.id.saveButton).performClick();
        // With the name left empty, the saved rule reads Event 0.
        assertEquals("Event 0", Rules.load(context).getRuleItem(0).getName());
    }

    @Test
    public void editReplacesTheRuleUnderItsId() {
        atThreeInTheMorning(); // the default rule is made in the night, before its 07:00 end
        MainActivity list = Robolectric.setupActivity(MainActivity.class);
        idle();
        ((ListView) list.findViewById(R.id.listViewRules)).getChildAt(0).findViewById(R.id.sRAEditButton).performClick();
        CreateScheduledRuleActivity edit = follow(list);
        EditText name = edit.findViewById(R.id.nameEditText);
        assertEquals("Bedtime", name.getText().toString());
        SublimePicker picker = openPicker(edit, R.id.StartTimeButton);
        TimePicker time = shown(picker);
        // The picker opens on the rule's stored start hour, 22.
        assertEquals(22, (int) time.getHour());
        time.setHour(23);
        press(picker, android.R.id.button1);
        name.setText("Night");
        edit.findViewById(R.id.saveButton).performClick();

        Rules rules = Rules.load(context);
        // There is still only one rule, because saving an edit replaces the stored rule instead of
        // adding a copy.
        assertEquals(1, rules.getScheduledRuleItems().size());
        ScheduledRuleItem rule = (ScheduledRuleItem) rules.getRuleItem(0);
        assertEquals("Night", rule.getName());
        assertEquals("23:00", new SimpleDateFormat("HH:mm").format(rule.getStartDate()));
    }

    @Test
    public void pickerCancelKeepsValuesAndCustomRuleIsKept() {
        CreateScheduledRuleActivity create = Robolectric.setupActivity(CreateScheduledRuleActivity.class);
        SublimePicker picker = openPicker(create, R.id.RecurranceButton);
        // A new rule starts on DAILY.
        assertTrue(((RadioButton) picker.findViewWithTag(RecurrenceOption.DAILY)).isChecked());
        ((RadioButton) picker.findViewWithTag(RecurrenceOption.CUSTOM)).performClick();
        // button2 is Cancel: the dialog goes away and the label keeps DAILY although CUSTOM was
        // clicked.
        press(picker, android.R.id.button2);
        assertNull(create.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER"));
        assertEquals("DAILY", ((TextView) create.findViewById(R.id.RecurranceButton)).getText().toString());

        picker = openPicker(create, R.id.RecurranceButton);
        ((RadioButton) picker.findViewWithTag(RecurrenceOption.CUSTOM)).performClick();
        ((EditText) picker.findViewById(android.R.id.edit)).setText("FREQ=WEEKLY;BYDAY=MO");
        press(picker, android.R.id.button1);
        assertEquals("CUSTOM", ((TextView) create.findViewById(R.id.RecurranceButton)).getText().toString());
        create.findViewById(R.id.saveButton).performClick();
        ScheduledRuleItem rule = (ScheduledRuleItem) Rules.load(context).getRuleItem(0);
        assertEquals(RecurrenceOption.CUSTOM, rule.getRecurrenceOption());
        assertEquals("FREQ=WEEKLY;BYDAY=MO", rule.getCustomRecurrence());
    }

    @Test
    public void calendarAndGeofenceScreensOpenOnce() {
        // Each screen is set up on its own, and null shows that opening it started no other
        // activity.
        assertNull(shadowOf(Robolectric.setupActivity(CreateCalendarRuleActivity.class)).getNextStartedActivity());
        assertNull(shadowOf(Robolectric.setupActivity(CreateGeofenceRuleActivity.class)).getNextStartedActivity());
    }
}
