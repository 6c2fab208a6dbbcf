/*
 * Stand-in for the SublimePicker library, which no package registry here serves: the date that the
 * picker reports.
 */
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

public class SelectedDate {
    private final Calendar firstDate;

    public SelectedDate(Calendar firstDate) {
        this.firstDate = firstDate;
    }

    public Calendar getFirstDate() {
        return firstDate;
    }
}
