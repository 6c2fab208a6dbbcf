/*
 * Fires the app's rule alarms the way Android does, by sending the PendingIntent the rule builds
 * or the one Robolectric recorded for it. It also broadcasts the boot and package-replaced
 * intents. It then checks the ringer mode, the set of active rule ids, the stored rules and the
 * next scheduled alarm. store writes a rule straight into Rules with dates relative to now,
 * alarmOf finds a rule's alarm by its PendingIntent, and send idles the main looper after each
 * delivery so the receiver has run before anything is asserted.
 */
package com.bravifen.silencer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules firing through their alarms, boot and app update, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class RuleBroadcastReceiverTest {
    private static final long MINUTE = 60000;
    private static final long HOUR = 60 * MINUTE;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /** Stores a rule as the app keeps it, its dates given from now (whole seconds, as stored). */
    private ScheduledRuleItem store(long start, long end, RecurrenceOption option, String rule,
                                    boolean enabled, int ringerMode, boolean active) {
        // Truncated to whole seconds so the dates compare equal to what the store reads back.
        long now = System.currentTimeMillis() / 1000 * 1000;
        Rules rules = Rules.load(context);
        ScheduledRuleItem item = new ScheduledRuleItem(new Date(now + start), new Date(now + end), rule, option,
                enabled, "Rule", ringerMode, rules.getUniqueId());
        // An active rule is stored as already running, with NORMAL as the ringer mode to restore
        // when it ends.
        if (active) {
            item.markActive();
            item.setPrevRingerMode(RINGER_MODE_NORMAL);
            rules.addActiveItem(item.getId());
        }
        rules.addRule(item);
        rules.save(context);
        return item;
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(RuleItem rule) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches by PendingIntent equality, so the rule must build the same intent it
            // scheduled with.
            if (alarm.operation.equals(rule.getPendingIntent(context))) {
                return alarm;
            }
        }
        // null means the rule has no scheduled alarm.
        return null;
    }

    private static void send(PendingIntent operation) throws Exception {
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isActive(RuleItem rule) {
        return Rules.load(context).getActiveSchedRuleItemIds().contains(rule.getId());
    }

    @Test
    public void startSetsTheRingerAndEndRestoresIt() throws Exception {
        audio.setRingerMode(RINGER_MODE_NORMAL);
        // The rule started a minute ago and ends in an hour, so firing it now starts it.
        ScheduledRuleItem rule = store(-MINUTE, HOUR, RecurrenceOption.DAILY, "", true, RINGER_MODE_VIBRATE, false);
        send(rule.getPendingIntent(context));
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(isActive(rule));
        // Once the rule has started, its alarm moves to its end time and may fire while the device
        // idles.
        assertEquals(rule.getEndDate().getTime(), alarmOf(rule).triggerAtTime);
        assertTrue(alarmOf(rule).allowWhileIdle);

        // Firing that same alarm now ends the rule and restores the NORMAL mode it saved.
        send(alarmOf(rule).operation);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(isActive(rule));
    }

    @Test
    public void endingRuleKeepsAQuieterActiveRule() throws Exception {
        audio.setRingerMode(RINGER_MODE_NORMAL);
        ScheduledRuleItem vibrate = store(-MINUTE, HOUR, RecurrenceOption.DAILY, "", true, RINGER_MODE_VIBRATE, false);
        ScheduledRuleItem silent = store(-MINUTE, 2 * HOUR, RecurrenceOption.DAILY, "", true, RINGER_MODE_SILENT, false);
        send(vibrate.getPendingIntent(context));
        send(silent.getPendingIntent(context));
        // The vibrate rule ends while the silent rule is still active, so the ringer stays on the
        // quieter SILENT.
        send(alarmOf(vibrate).operation);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void nextAlarmFollowsTheRecurrence() throws Exception {
        Object[][] cases = {{RecurrenceOption.DAILY, "", Calendar.DATE, 1}, {RecurrenceOption.WEEKLY, "", Calendar.DATE, 7},
                {RecurrenceOption.MONTHLY, "", Calendar.MONTH, 1}, {RecurrenceOption.YEARLY, "", Calendar.YEAR, 1},
                {RecurrenceOption.CUSTOM, "FREQ=DAILY;INTERVAL=2", Calendar.DATE, 2}};
        for (Object[] c : cases) {
            // Each rule's window ended an hour ago, so firing its start alarm only schedules the
            // next start, moved by the case's field and amount. For example, DAILY with a start at
            // 10:00 expects 10:00 the next day, and CUSTOM with INTERVAL=2 expects the same time
            // two days later.
            ScheduledRuleItem rule = store(-2 * HOUR, -HOUR, (RecurrenceOption) c[0], (String) c[1], true, RINGER_MODE_SILENT, false);
            Calendar next = Calendar.getInstance();
            next.setTime(rule.getStartDate());
            next.add((Integer) c[2], (Integer) c[3]);
            send(rule.getPendingIntent(context));
            // The case's option is the failure message, so a failure names the recurrence that
            // broke.
            assertEquals(c[0].toString(), next.getTimeInMillis(), alarmOf(rule).triggerAtTime);
        }
    }

    @Test
    public void disabledRuleChangesNothing() throws Exception {
        audio.setRingerMode(RINGER_MODE_NORMAL);
        ScheduledRuleItem rule = store(-MINUTE, HOUR, RecurrenceOption.DAILY, "", false, RINGER_MODE_SILENT, false);
        send(rule.getPendingIntent(context));
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(isActive(rule));
        // A disabled rule gets no scheduled alarm at all.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void ruleWithNoFurtherOccurrenceRemovesItselfAfterItsEnd() throws Exception {
        Object[][] cases = {{RecurrenceOption.DOES_NOT_REPEAT, ""}, {RecurrenceOption.CUSTOM, "FREQ=DAILY;COUNT=1"}};
        for (Object[] c : cases) {
            audio.setRingerMode(RINGER_MODE_SILENT);
            // Each rule is stored active, with the ringer on SILENT, and ended a minute ago.
            // Neither option has an occurrence left, so firing restores NORMAL, deletes the rule
            // and leaves it with no alarm.
            ScheduledRuleItem rule = store(-2 * HOUR, -MINUTE, (RecurrenceOption) c[0], (String) c[1], true, RINGER_MODE_SILENT, true);
            send(rule.getPendingIntent(context));
            assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
            assertNull(Rules.load(context).getRuleItem(rule.getId()));
            assertNull(alarmOf(rule));
        }
        // The list screen must then open with these rules gone.
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ruleAddedOrSwitchedOnInsideItsWindowStartsNowAndEndsAtItsEnd() throws Exception {
        for (boolean added : new boolean[]{true, false}) {
            audio.setRingerMode(RINGER_MODE_NORMAL);
            long now = System.currentTimeMillis();
            ScheduledRuleItem rule = new ScheduledRuleItem(new Date(now - HOUR), new Date(now + HOUR), "",
                    RecurrenceOption.DAILY, added, "Rule", RINGER_MODE_SILENT, -1);
            Rules.addRule(rule, context);
            if (!added) {
                Rules.enableRule(rule, context, true);
            }
            // The ringer changes at once, with no alarm fired, and the alarm left behind is the
            // one at the rule's end.
            assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
            send(alarmOf(rule).operation);
            assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        }
    }

    @Test
    public void bootRearmsRulesAndStartsThoseInsideTheirWindow() throws Exception {
        audio.setRingerMode(RINGER_MODE_NORMAL);
        ScheduledRuleItem inside = store(-HOUR, HOUR, RecurrenceOption.DAILY, "", true, RINGER_MODE_SILENT, false);
        ScheduledRuleItem later = store(HOUR, 2 * HOUR, RecurrenceOption.WEEKLY, "", true, RINGER_MODE_SILENT, false);
        ScheduledRuleItem expired = store(-3 * HOUR, -2 * HOUR, RecurrenceOption.DOES_NOT_REPEAT, "", true, RINGER_MODE_SILENT, false);
        // Boot goes out as a real broadcast, so it reaches the receivers the app registers for it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(inside.getEndDate().getTime(), alarmOf(inside).triggerAtTime);
        assertEquals(later.getStartDate().getTime(), alarmOf(later).triggerAtTime);
        // Only the rule inside its window is active; the later rule waits for its start and the
        // spent one-off is deleted.
        assertEquals(Collections.singleton(inside.getId()), Rules.load(context).getActiveSchedRuleItemIds());
        assertNull(Rules.load(context).getRuleItem(expired.getId()));
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        send(alarmOf(inside).operation);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateClearsTheFirstRunFlag() {
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true is returned only when the key is missing, so reading false shows
        // that the update stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.initial_run_key), true));
    }
}
