/*
 * Extends BaseCartChoice with a list of options and a half-and-half flag read from JSON. Its
 * minimum quantity is clamped to the number of options it has. isMandatory, isSingleChoice and
 * isTypeOf all read that clamped value, so a group never demands more picks than it has options.
 * Parcels carry the base fields first, then the option list, then the flag as one byte.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Class representing an extra or a topping.
 *
 */

public class Choice extends BaseCartChoice implements Parcelable {

    /**
     * Codes accepted by isTypeOf: full means the half-and-half flag is off, left and right need it
     * on, and mandatory or optional follows the clamped minimum.
     */
    public static final int CHOICE_FULL_MANDATORY_ITEM = 1;
    public static final int CHOICE_FULL_OPTIONAL_ITEM = 2;
    public static final int CHOICE_LEFT_MANDATORY_ITEM = 3;
    public static final int CHOICE_LEFT_OPTIONAL_ITEM = 4;
    public static final int CHOICE_RIGHT_MANDATORY_ITEM = 5;
    public static final int CHOICE_RIGHT_OPTIONAL_ITEM = 6;

    /**
     * Starts as an empty list, but Gson or setOptions can replace it with null; the null checks in
     * getMinQuantity and hasOptions handle that case.
     */
    @SerializedName("options")
    private ArrayList<Option> mOptions = new ArrayList<>();
    @SerializedName("is_half_half_applicable")
    private boolean mIsHalfHalfAvailable;

    public Choice() {

    }

    /**
     * super(in) reads the base fields first, matching writeToParcel, which writes them before the
     * list and the byte.
     */
    public Choice(Parcel in) {
        super(in);
        mOptions = in.readArrayList(Option.class.getClassLoader());
        mIsHalfHalfAvailable = in.readByte() == 1 ? true: false;
    }

    public ArrayList<Option> getOptions() {
        return mOptions;
    }

    public void setOptions(ArrayList<Option> options) {
        mOptions = options;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean isSingleChoice() {
        return getMaxQuantity() == 1 && getMinQuantity() > 0;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Choice ? mId == ((Choice) obj).mId
            : super.equals(obj);
    }

    /**
     * @return Min quantity of this Choice, return number of options if options
     * are less then min qty.
     */
    public int getMinQuantity() {
        // For example, a minimum of 3 with 2 options returns 2; null options count as 0, so the
        // choice then reads as not mandatory.
        int minQty = mMinQuantity;
        int options = mOptions == null ? 0 : mOptions.size();

        if (options < minQty)
            minQty = options;

        return minQty;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeList stores each Option together with its type, so the reader needs Option's class
        // loader, as the constructor supplies.
        dest.writeList(mOptions);
        dest.writeByte((byte) (mIsHalfHalfAvailable ? 1 : 0));
    }

    public static final Parcelable.Creator<Choice> CREATOR = new Parcelable.Creator<Choice>() {
        public Choice createFromParcel(Parcel source) {
            return new Choice(source);
        }

        public Choice[] newArray(int size) {
            return new Choice[size];
        }
    };

    /**
     * Function to chack options for this instance of Choice.
     *
     * @return True if the instance has options.
     */
    public boolean hasOptions() {
        return mOptions != null && mOptions.size() > 0;
    }

    /**
     * Function which returns the condition of the Choice.
     *
     * @return state of the choice.
     */
    public boolean isMandatory() {
        return getMinQuantity() > 0;
    }

    public boolean isHalfHalfAvailable() {
        return mIsHalfHalfAvailable;
    }

    /**
     * Function allow to know type of this choice instance.
     *
     * @param type A choice type.
     * @return True if this instance correspond to the given type
     */
    public boolean isTypeOf(int type) {
        boolean isTypeValid = true;
        // Unknown codes give false; the left and right codes test the same condition, so for a
        // given choice they always agree.
        switch (type) {
            case CHOICE_FULL_MANDATORY_ITEM:
                isTypeValid = !mIsHalfHalfAvailable && getMinQuantity() > 0;
                break;
            case CHOICE_FULL_OPTIONAL_ITEM:
                isTypeValid = !mIsHalfHalfAvailable && getMinQuantity() <= 0;
                break;
            case CHOICE_LEFT_MANDATORY_ITEM:
                isTypeValid = mIsHalfHalfAvailable && getMinQuantity() > 0;
                break;
            case CHOICE_LEFT_OPTIONAL_ITEM:
                isTypeValid = mIsHalfHalfAvailable && getMinQuantity() <= 0;
                break;
            case CHOICE_RIGHT_MANDATORY_ITEM:
                isTypeValid = mIsHalfHalfAvailable && getMinQuantity() > 0;
                break;
            case CHOICE_RIGHT_OPTIONAL_ITEM:
                isTypeValid = mIsHalfHalfAvailable && getMinQuantity() <= 0;
                break;
            default:
                isTypeValid = false;
                break;
        }
        return isTypeValid;
    }
}
