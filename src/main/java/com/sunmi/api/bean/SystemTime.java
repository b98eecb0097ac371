/*
 * Mutable date-time value with separate short fields for year, month, day, hour, minute and
 * second. It is built either empty or all at once, then read or changed one field at a time.
 */
package com.sunmi.api.bean;

/**
 * 系统时间实体
 */

public final class SystemTime {

    private short mYear;
    private short mMon;
    private short mDay;
    private short mHour;
    private short mMin;
    private short mSec;

    /**
     * Leaves every field at 0, so an unset SystemTime reads as year 0, month 0, day 0, 00:00:00.
     */
    public SystemTime() {}

    /**
     * Values are stored exactly as given, with no range check or normalisation. For example, mon
     * 13 and sec 75 stay 13 and 75.
     */
    public SystemTime(short year, short mon, short day, short hour, short min, short sec) {
        this.mYear = year;
        this.mMon = mon;
        this.mDay = day;
        this.mHour = hour;
        this.mMin = min;
        this.mSec = sec;
    }

    public short getYear() {
        return mYear;
    }

    public void setYear(short mYear) {
        this.mYear = mYear;
    }

    public short getMon() {
        return mMon;
    }

    public void setMon(short mMon) {
        this.mMon = mMon;
    }

    public short getDay() {
        return mDay;
    }

    public void setDay(short mDay) {
        this.mDay = mDay;
    }

    public short getHour() {
        return mHour;
    }

    public void setHour(short mHour) {
        this.mHour = mHour;
    }

    public short getMin() {
        return mMin;
    }

    public void setMin(short mMin) {
        this.mMin = mMin;
    }

    public short getSec() {
        return mSec;
    }

    public void setSec(short mSec) {
        this.mSec = mSec;
    }
}
