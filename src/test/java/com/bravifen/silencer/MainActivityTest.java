/*
 * Checks the rule list screen through its rows and through the stored Rules. It covers the Bedtime
 * rule that the first run adds, deleting that rule, and the enable switch arming and cancelling
 * its alarm. It also covers a spent one-off rule being dropped when switched on, and the two
 * permission dialogs that open settings screens. Each test starts from fresh app storage with
 * neither permission granted, so both dialogs appear unless a test grants both first.
 */
package com.bravifen.silencer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list screen: first run, delete, enable/disable and the two permission dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the work posted during setup, so the rows and dialog fragments exist before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(MainActivity activity) {
        // Only child 0 is used; these tests keep a single rule, so that child is the rule's row.
        return ((ListView) activity.findViewById(R.id.listViewRules)).getChildAt(0);
    }

    private boolean bedtimeAlarmArmed() {
        // Any scheduled alarm counts, and with Bedtime the only rule it is Bedtime's alarm.
        return !shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty();
    }

    @Test
    public void firstRunAddsBedtimeOnceAndListsIt() {
        MainActivity activity = open();
        assertEquals(1, ((ListView) activity.findViewById(R.id.listViewRules)).getAdapter().getCount());
        View row = row(activity);
        assertEquals("Bedtime", ((TextView) row.findViewById(R.id.sRAName)).getText().toString());
        assertEquals("DAILY", ((TextView) row.findViewById(R.id.sRARepeat)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.sRAStartDateTime)).getText().toString().startsWith("10:00PM"));
        assertTrue(((TextView) row.findViewById(R.id.sRAEndDateTime)).getText().toString().startsWith("07:00AM"));
        assertEquals("SILENT", ((TextView) row.findViewById(R.id.sRASetting)).getText().toString());
        // Bedtime starts switched off.
        assertFalse(((Switch) row.findViewById(R.id.sRAEnableSwitch)).isChecked());

        // Opening the screen a second time must not add Bedtime again.
        open();
        assertEquals(1, Rules.load(context).getScheduledRuleItems().size());
    }

    @Test
    public void deleteButtonRemovesTheRule() {
        MainActivity activity = open();
        row(activity).findViewById(R.id.sRADeleteButton).performClick();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewRules)).getAdapter().getCount());
        assertTrue(Rules.load(context).getScheduledRuleItems().isEmpty());
    }

    @Test
    public void switchArmsAndCancelsTheAlarm() {
        View enable = row(open()).findViewById(R.id.sRAEnableSwitch);
        // Each click flips the switch, and the third click shows that the alarm is armed again
        // after a cancel.
        enable.performClick();
        assertTrue(Rules.load(context).getRuleItem(0).getEnabledStatus());
        assertTrue(bedtimeAlarmArmed());
        enable.performClick();
        assertFalse(Rules.load(context).getRuleItem(0).getEnabledStatus());
        assertFalse(bedtimeAlarmArmed());
        enable.performClick();
        assertTrue(bedtimeAlarmArmed());
    }

    @Test
    public void enablingAnExpiredRuleThatDoesNotRepeatRemovesIt() {
        long now = System.currentTimeMillis();
        Rules rules = new Rules();
        // The rule started two hours ago and ended one hour ago, is disabled and does not repeat,
        // so enabling it finds no occurrence left.
        rules.addRule(new ScheduledRuleItem(new Date(now - 7200000), new Date(now - 3600000), "",
                RecurrenceOption.DOES_NOT_REPEAT, false, "Once", AudioManager.RINGER_MODE_SILENT, 0));
        rules.save(context);
        row(open()).findViewById(R.id.sRAEnableSwitch).performClick();
        assertTrue(Rules.load(context).getScheduledRuleItems().isEmpty());
        // The list screen must still open after the rule has been removed.
        open();
    }

    private static void pressOk(MainActivity activity, Class<? extends DialogFragment> type) {
        // Clicks the positive button of every fragment of the given type, then idles so the
        // started intent is recorded.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                ((AlertDialog) ((DialogFragment) fragment).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionDialogsOpenTheirSettings() {
        MainActivity activity = open();
        // Both dialogs are up at once on the first open, since neither permission has been
        // granted.
        pressOk(activity, RequestDoNotDisturbDialogFragment.class);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        pressOk(activity, RequestIgnoreBatteryOptimizationsDialogFragment.class);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The battery request names the app's own package as a package: URI.
        assertEquals("package:com.bravifen.silencer", request.getDataString());
    }

    @Test
    public void noDialogOnceBothAreGranted() {
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        // With both permissions granted in the shadows before opening, no fragment is added at
        // all.
        assertTrue(open().getSupportFragmentManager().getFragments().isEmpty());
    }
}
