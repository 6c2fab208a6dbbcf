/*
 * Stand-in for the SublimePicker library, which no package registry here serves: what the picker
 * shows and the values it starts from.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;

import java.util.Calendar;

public class SublimeOptions implements Parcelable {
    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x02;
    public static final int ACTIVATE_RECURRENCE_PICKER = 0x04;

    public enum Picker {
        DATE_PICKER, TIME_PICKER, REPEAT_OPTION_PICKER
    }

    private int displayOptions = ACTIVATE_DATE_PICKER;
    private Picker pickerToShow = Picker.DATE_PICKER;
    private long dateMillis = System.currentTimeMillis();
    private int hourOfDay;
    private int minute;
    private boolean is24HourView;
    private RecurrenceOption recurrenceOption = RecurrenceOption.DOES_NOT_REPEAT;
    private String recurrenceRule = "";

    public SublimeOptions() {
        Calendar now = Calendar.getInstance();
        hourOfDay = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
    }

    /**
     * This stub stores any value, including 0 or undefined bits, while SublimePicker throws
     * IllegalArgumentException on invalid display options.
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
        return this;
    }

    public SublimeOptions setPickerToShow(Picker pickerToShow) {
        this.pickerToShow = pickerToShow;
        return this;
    }

    public SublimeOptions setDateParams(Calendar date) {
        dateMillis = date.getTimeInMillis();
        return this;
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.is24HourView = is24HourView;
        return this;
    }

    public SublimeOptions setRecurrenceParams(RecurrenceOption recurrenceOption, String recurrenceRule) {
        this.recurrenceOption = recurrenceOption;
        this.recurrenceRule = recurrenceRule;
        return this;
    }

    /** The ACTIVATE_* flags follow the order of Picker: bit n stands for the picker of ordinal n. */
    public boolean isPickerActive(Picker picker) {
        return (displayOptions & (1 << picker.ordinal())) != 0;
    }

    public Calendar getDate() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMillis);
        return date;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinute() {
        return minute;
    }

    public boolean is24HourView() {
        return is24HourView;
    }

    public RecurrenceOption getRecurrenceOption() {
        return recurrenceOption;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(displayOptions);
        out.writeString(pickerToShow.name());
        out.writeLong(dateMillis);
        out.writeInt(hourOfDay);
        out.writeInt(minute);
        out.writeInt(is24HourView ? 1 : 0);
        out.writeString(recurrenceOption.name());
        out.writeString(recurrenceRule);
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            SublimeOptions options = new SublimeOptions();
            options.displayOptions = in.readInt();
            options.pickerToShow = Picker.valueOf(in.readString());
            options.dateMillis = in.readLong();
            options.hourOfDay = in.readInt();
            options.minute = in.readInt();
            options.is24HourView = in.readInt() == 1;
            options.recurrenceOption = RecurrenceOption.valueOf(in.readString());
            options.recurrenceRule = in.readString();
            return options;
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
