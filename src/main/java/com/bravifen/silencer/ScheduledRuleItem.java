/*
 * Models a rule with a start date, an end date and a repeat option, and schedules one alarm at a
 * time that is delivered to RuleBroadcastReceiver. Before arming or reporting its next time, each
 * past date is rolled forward by the repeat step until it is no longer in the past, or cleared if
 * the rule does not repeat. A rule left with neither date is deleted from storage. The alarm goes
 * to whichever of start and end comes first; when that is the end, the rule is reported as active.
 */
package com.bravifen.silencer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;
import java.util.Date;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

class ScheduledRuleItem extends RuleItem{
    private static final String TAG = "ScheduledRuleItem";

    public ScheduledRuleItem(){
    }

    public ScheduledRuleItem(Calendar calendar){
    }

    public ScheduledRuleItem(Date startDate, Date endDate, String recurrence,
                      SublimeRecurrencePicker.RecurrenceOption recOp,
                      boolean enabledStatus, String name, int ringerMode, int id){
        super(name, ringerMode, enabledStatus, id);
        this.startDate = startDate;
        this.endDate = endDate;
        this.recurrence = recurrence;
        this.recurrenceOption = recOp;
    }

    private Date startDate;
    private Date endDate;
    private String recurrence;
    private SublimeRecurrencePicker.RecurrenceOption recurrenceOption;

    public Date getStartDate(){return  startDate;}

    public Date getEndDate(){return endDate;}

    public String getCustomRecurrence(){return recurrence;}

    public SublimeRecurrencePicker.RecurrenceOption getRecurrenceOption(){return recurrenceOption;}

    /**
     * Replaces both stored dates, so each arming or query moves them forward as time passes.
     */
    private void updateDates(){
        startDate = getNextFutureDate(startDate);
        endDate = getNextFutureDate(endDate);
    }

    /**
     * Returns a date not before now; null stays null, and a date that is not in the past comes
     * back unchanged. Example, DAILY: yesterday at 9:00 with now at 8:00 moves once, to today at
     * 9:00; with now at 10:00 it moves twice, to tomorrow at 9:00.
     */
    private Date getNextFutureDate(Date date){
        if(date == null){
            return null;
        }

        Date currentDate = Calendar.getInstance().getTime();
        Calendar cal;

        while(date.before(currentDate)) {
            cal = Calendar.getInstance();
            cal.setTime(date);
            if(SublimeRecurrencePicker.RecurrenceOption.DAILY == recurrenceOption){
                cal.add(Calendar.DATE, 1);
                date = cal.getTime();
            }else if(SublimeRecurrencePicker.RecurrenceOption.WEEKLY == recurrenceOption){
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                date = cal.getTime();
            }else if(SublimeRecurrencePicker.RecurrenceOption.MONTHLY == recurrenceOption){
                // Calendar clamps the day, so the 31st plus one month can land on the 28th, and
                // later steps start from that day.
                cal.add(Calendar.MONTH, 1);
                date = cal.getTime();
            }else if(SublimeRecurrencePicker.RecurrenceOption.YEARLY == recurrenceOption){
                cal.add(Calendar.YEAR, 1);
                date = cal.getTime();
            }else if(SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT == recurrenceOption) {
                // A past date of a rule that does not repeat is cleared, while a future one never
                // enters this loop.
                date = null;
                break;
            } else if(SublimeRecurrencePicker.RecurrenceOption.CUSTOM == recurrenceOption) {
                try {
                    // A custom rule follows its RFC 5545 string from the stored date; a parse
                    // failure, or no further occurrence, leaves no date, as for a rule that does
                    // not repeat.
                    RecurrenceRuleIterator rRuleIt = (new RecurrenceRule(recurrence)).iterator(new DateTime(date.getTime()));
                    long now = Calendar.getInstance().getTime().getTime();
                    // skip occurrences that lie in the past
                    while (rRuleIt.hasNext()) {
                        if (rRuleIt.peekMillis() >= now) {
                            break;
                        }
                        rRuleIt.nextMillis();
                    }
                    // Writes into the existing Date object rather than creating a new one.
                    date.setTime(rRuleIt.nextMillis());
                }catch (Exception e){
                    date = null;
                }
                // One pass of the iterator already reaches the future, so the outer loop stops
                // here.
                break;
            }
            date.setTime(cal.getTimeInMillis());
        }
        return date;
    }

    @Override
    public boolean setTriggerAndReturnActive(Context context){
        boolean active = false;

        updateDates();

        if(startDate == null && endDate == null){
            Rules.deleteRule(this.getId(), context);
            return false;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            long firstTime;
            // Example, daily from 9:00 to 10:00: checked at 9:30, start moves to tomorrow at 9:00
            // while end stays today at 10:00, so the alarm is set for the end and active is true;
            // checked at 8:00, it is set for the start. Equal start and end also take the end
            // branch.
            if (this.startDate != null && (this.endDate == null || this.startDate.getTime() < this.endDate.getTime())) {
                firstTime = this.startDate.getTime();
            } else {
                active = true;
                firstTime = this.endDate.getTime();
            }

            // From M on, the exact alarm can fire while the device is idle; from KITKAT on,
            // setExact keeps it exact, since set may be deferred there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstTime, getPendingIntent(context));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstTime, getPendingIntent(context));
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, firstTime, getPendingIntent(context));
            }
        }

        return active;
    }

    /**
     * Makes the same choice as setTriggerAndReturnActive without arming or deleting; it returns
     * null when both dates are gone, and it still moves the stored dates.
     */
    Date getNextTriggerTime(){
        updateDates();

        if(this.startDate != null && (this.endDate == null || this.startDate.getTime() < this.endDate.getTime())) {
            return this.startDate;
        } else {
            return this.endDate;
        }
    }

    @Override
    public PendingIntent getPendingIntent(Context context){
        Intent startIntent = new Intent(context, RuleBroadcastReceiver.class);
        startIntent.putExtra(Rules.UNIQUE_ID_TAG, this.getId());
        return PendingIntent.getBroadcast(context, this.getId(), startIntent,0);
    }
}
