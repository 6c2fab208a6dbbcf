/*
 * Stand-in for the SublimePicker library, which no package registry here serves: the recurrence
 * choices that the picker offers.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {
    /** CUSTOM comes with an RFC 5545 recurrence rule as text. */
    public enum RecurrenceOption {
        DOES_NOT_REPEAT, DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM
    }
}
