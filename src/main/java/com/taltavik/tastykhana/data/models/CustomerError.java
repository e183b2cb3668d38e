/*
 * Carries a validation failure for one named field, as Gson reads it from JSON, together with the
 * messages raised against that field. getErrorMessage turns the message list into one display
 * string. The Parcel methods let the object move between components, writing the field name before
 * the list.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerError implements Parcelable {

        @SerializedName("field_name")
        protected String mFieldName;

        @SerializedName("violation_messages")
        protected ArrayList<String> mViolationMessagess;

        public String getFieldName() {
            return mFieldName;
        }

        public void setFieldName(String mFieldName) {
            this.mFieldName = mFieldName;
        }

        public ArrayList<String> getViolationMessagess() {
            return mViolationMessagess;
        }

        public void setViolationMessagess(ArrayList<String> mViolationMessagess) {
            this.mViolationMessagess = mViolationMessagess;
        }

        /// Parcelable
        @Override
        public int describeContents() {
            return 0;
        }

        public CustomerError(Parcel parcel) {
            mFieldName = parcel.readString();
            // readArrayList returns a raw list, hence the unchecked cast.
            mViolationMessagess = (ArrayList<String>) parcel.readArrayList(String.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mFieldName);
            dest.writeList(mViolationMessagess);
        }

        public static final Parcelable.Creator<CustomerError> CREATOR = new Parcelable.Creator<CustomerError>() {
            public CustomerError createFromParcel(Parcel in) {
                return new CustomerError(in);
            }

            public CustomerError[] newArray(int size) {
                return new CustomerError[size];
            }
        };

        public String getErrorMessage() {
            // Joins the messages with a newline between each pair and none at the end, so ["Too
            // short", "Invalid"] gives "Too short\nInvalid". A null list gives an empty string.
            String msg = "";
            if (mViolationMessagess != null) {
                int index = 0;
                for (String str : mViolationMessagess) {
                    if (index > 0) {
                        msg+="\n";
                    }
                    msg += str;
                    index++;
                }
            }

            return msg;
        }
    }
