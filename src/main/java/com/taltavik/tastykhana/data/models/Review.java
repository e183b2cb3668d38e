/*
 * Holds a review mapped from JSON by Gson, with author name, title, comment, float rating and
 * Date, none of which can be changed after creation. The Parcel constructor reads the three
 * strings, the rating and the date in the order writeToParcel writes them, with the date encoded
 * as epoch milliseconds.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A customer's review of a vendor (GET /reviews, dates as yyyy-MM-dd); the keys are those
 * PostReviewRequest sends.
 */
public class Review implements Parcelable {
    @SerializedName("customer_name")
    private String mCustomerName;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("comment")
    private String mComment;

    /**
     * A float, so half ratings such as 4.5 keep their fraction; it is 0 when the key is absent.
     */
    @SerializedName("rating")
    private float mRating;

    @SerializedName("date")
    private Date mDate;

    public Review() {
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getComment() {
        return mComment;
    }

    public float getRating() {
        return mRating;
    }

    public Date getDate() {
        return mDate;
    }

    public Review(Parcel in) {
        mCustomerName = in.readString();
        mTitle = in.readString();
        mComment = in.readString();
        // The rating is read as a float right after the three strings, and this order must match
        // writeToParcel exactly.
        mRating = in.readFloat();
        // The date travels as epoch milliseconds, -1 standing for none.
        long date = in.readLong();
        mDate = date == -1 ? null : new Date(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCustomerName);
        dest.writeString(mTitle);
        dest.writeString(mComment);
        dest.writeFloat(mRating);
        // getTime gives milliseconds since the epoch, for example 86400000 for one day after it,
        // and the reader turns that back into the same Date.
        dest.writeLong(mDate != null ? mDate.getTime() : -1);
    }

    public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        public Review[] newArray(int size) {
            return new Review[size];
        }
    };
}
