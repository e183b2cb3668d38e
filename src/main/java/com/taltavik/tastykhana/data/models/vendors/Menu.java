/*
 * Parcelable menu with an id, name, description, opening and closing times, and its menu
 * categories; Gson fills it, and it is exposed to lists through ListElement. Times cross parcels
 * as millisecond strings: getLongValue turns a Date into text, getDateFromLong turns it back, and
 * null survives in both directions. isOpen keeps only the hour and minute of each time and
 * compares them with the current time of day in a given zone, allowing hours that run past
 * midnight.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Class representing the menu of a restaurant.
 *
 */

public class Menu implements Parcelable, ListElement {

    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("opening_time")
    private Date mStartHour;
    @SerializedName("closing_time")
    private Date mEndHour;
    @SerializedName("menu_categories")
    private List<MenuCategory> mMenuCategories = new ArrayList<>();

    public Menu() {

    }

    /**
     * Reads in writeToParcel order: id, name, description, start, end, categories; the two times
     * are rebuilt from their millisecond strings.
     */
    public Menu(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mDescription = in.readString();
        String startTime = in.readString();
        mStartHour = getDateFromLong(startTime);
        startTime = in.readString();
        mEndHour = getDateFromLong(startTime);
        mMenuCategories = in.readArrayList(MenuCategory.class.getClassLoader());
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setId(final int id) {
        this.mId = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.mName = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.mDescription = description;
    }

    public Date getStartHour() {
        return mStartHour;
    }

    public void setStartHour(final Date startHour) {
        this.mStartHour = startHour;
    }

    public Date getEndHour() {
        return mEndHour;
    }

    public void setEndHour(final Date endHour) {
        this.mEndHour = endHour;
    }

    @Override
    public String toString() {
        String result = "";
        result = mName;
        return result;
    }

    public List<MenuCategory> getMenuCategories() {
        return mMenuCategories;
    }

    public void setMenuCategories(List<MenuCategory> menuCategories) {
        mMenuCategories = menuCategories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(getLongValue(mStartHour));
        dest.writeString(getLongValue(mEndHour));
        // MenuCategory entries are written with their types, so the reader passes MenuCategory's
        // class loader.
        dest.writeList(mMenuCategories);
    }

    private Date getDateFromLong(String value) {
        // Expects only values produced by getLongValue; any non-numeric text throws
        // NumberFormatException.
        return value == null ? null : new Date(Long.parseLong(value));
    }

    private String getLongValue(Date time) {
        String value = null;
        if (time != null) {
            long timeValue = time.getTime();
            value = String.valueOf(timeValue);
        }
        return value;
    }

    public boolean isOpen(String timeZoneId) {
        boolean isOpen = false;

        // If either time is missing, the menu counts as closed.
        if (mStartHour != null && mEndHour != null) {
            // Start value of the menu hour
            Calendar calendar = Calendar.getInstance();
            // Hour and minute are read in the device's default zone, then placed on a fixed
            // reference day in the given zone.
            calendar.setTime(mStartHour);
            int startHour = calendar.get(Calendar.HOUR_OF_DAY);
            int startMinute = calendar.get(Calendar.MINUTE);
            Time startOfDayTime = new Time(timeZoneId);
            startOfDayTime.set(0, startMinute, startHour, 1, 1, 1970);

            // End value of the menu hour
            calendar = Calendar.getInstance();
            calendar.setTime(mEndHour);
            int endHour = calendar.get(Calendar.HOUR_OF_DAY);
            int endMinute = calendar.get(Calendar.MINUTE);
            Time endOfDayTime = new Time(timeZoneId);
            endOfDayTime.set(0, endMinute, endHour, 1, 1, 1970);

            // A closing time at or before the opening time means the hours cross midnight, so
            // closing moves to the next reference day. For example, 18:00 to 02:00 becomes day 1
            // 18:00 to day 2 02:00, and equal times give a full day.
            if (!startOfDayTime.before(endOfDayTime)) {
                endOfDayTime.set(0, endMinute, endHour, 2, 1, 1970);
            }

            Time nowTime = new Time(timeZoneId);
            nowTime.setToNow();
            // Pins now to the same reference date so only the time of day is compared; a time
            // before the opening lies on the day the menu closes (day 2 past midnight).
            nowTime.year = 1970;
            nowTime.month = 1;
            nowTime.monthDay = 1;
            if (nowTime.before(startOfDayTime)) {
                nowTime.monthDay = endOfDayTime.monthDay;
            }

            // Both checks are strict, so at exactly the opening or closing instant the menu reads
            // as closed. For 18:00 to 02:00, a time of 01:00 shifts to day 2 and is open, while
            // 10:00 also shifts to day 2 and falls after closing.
            boolean afterSOD = nowTime.after(startOfDayTime);
            boolean beforeEOD = nowTime.before(endOfDayTime);

            isOpen = afterSOD && beforeEOD;
        }

        return isOpen;
    }

    public static final Parcelable.Creator<Menu> CREATOR = new Parcelable.Creator<Menu>() {
        public Menu createFromParcel(Parcel source) {
            return new Menu(source);
        }

        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };
}
