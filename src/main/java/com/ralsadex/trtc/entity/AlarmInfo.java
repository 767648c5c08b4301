/*
 * Holds one boot or shutdown alarm as a time of day (hour, minute, second), a weekday bitmask, an
 * enabled flag and an id, and passes it between processes as a Parcelable. The constructors fill
 * the time from now, from a millisecond timestamp or from given fields. Each new alarm starts
 * enabled, with id INVALID_ID and daysOfWeek at NO_DAY, because no constructor sets the mask.
 * getTimeMillis turns the stored time back into an instant on today's date. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.ralsadex.trtc.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * 闹钟信息实体
 */
public class AlarmInfo implements Parcelable {

    public static final int TYPE_BOOT = 0;
    public static final int TYPE_SHUTDOWN = 1;

    /**
     * Marks an alarm that has not been stored yet; every constructor sets it, and callers replace
     * it through setId.
     */
    public static final long INVALID_ID = -1;

    /**
     * Weekday bits for daysOfWeek, one per day, combined with OR: MONDAY | FRIDAY gives 0x0011,
     * and all seven bits together give 0x7F, which is ALL_DAYS_SET.
     */
    public static final int NO_DAY = 0x0000;
    public static final int MONDAY = 0x0001;
    public static final int TUESDAY = 0x0002;
    public static final int WEDNESDAY = 0x0004;
    public static final int THURSDAY = 0x0008;
    public static final int FRIDAY = 0x0010;
    public static final int SATURDAY = 0x0020;
    public static final int SUNDAY = 0x0040;
    public static final int ALL_DAYS_SET = 0x007F;


    private long id;
    private boolean enabled;
    private int type;
    private int daysOfWeek;
    private int hour;
    private int minute;
    private int second;

    /**
     * Takes the current wall-clock time of day in the default time zone; milliseconds are dropped.
     */
    public AlarmInfo(int type) {
        id = INVALID_ID;
        this.type = type;
        this.enabled = true;
        Calendar calendar = Calendar.getInstance();
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
    }

    /**
     * Keeps only the time of day of the timestamp, read in the default time zone, and drops the
     * date: a timestamp for tomorrow at 08:00 gives the same alarm as one for today at 08:00.
     */
    public AlarmInfo(int type, long triggerTimeMills) {
        id = INVALID_ID;
        this.type = type;
        this.enabled = true;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(triggerTimeMills);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
    }

    // 只保存时分秒，年月日不使用
    public AlarmInfo(int type, int year, int month, int day, int hour, int minute, int second) {
        id = INVALID_ID;
        this.type = type;
        this.enabled = true;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(int daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * Builds an instant on today's date with the stored hour, minute and second and zero
     * milliseconds. With hour 7, minute 30 and second 0 it returns today at 07:30:00.000 local
     * time, which may already be past; nothing here moves it to the next day or reads daysOfWeek.
     */
    public long getTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor below: id, enabled as one byte, then
        // type, daysOfWeek, hour, minute, second.
        dest.writeLong(this.id);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        dest.writeInt(this.daysOfWeek);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.second);
    }

    protected AlarmInfo(Parcel in) {
        this.id = in.readLong();
        // Any nonzero byte reads back as enabled, matching the 1 or 0 written by writeToParcel.
        this.enabled = in.readByte() != 0;
        this.type = in.readInt();
        this.daysOfWeek = in.readInt();
        this.hour = in.readInt();
        this.minute = in.readInt();
        this.second = in.readInt();
    }

    /**
     * Lets the platform rebuild AlarmInfo objects, and arrays of them, from a parcel, as when they
     * are passed to or returned from the bound service.
     */
    public static final Creator<AlarmInfo> CREATOR = new Creator<AlarmInfo>() {
        @Override
        public AlarmInfo createFromParcel(Parcel source) {
            return new AlarmInfo(source);
        }

        @Override
        public AlarmInfo[] newArray(int size) {
            return new AlarmInfo[size];
        }
    };

    @Override
    public String toString() {
        return "AlarmInfo{" +
                "id=" + id +
                ", enabled=" + enabled +
                ", type=" + type +
                ", hour=" + hour +
                ", minute=" + minute +
                ", second=" + second +
                ", daysOfWeek=" + daysOfWeek +
                '}';
    }
}
