/*
 * Pairs a list of choices with an integer type and gathers the options picked for them in
 * selectedOptions, which starts empty and is filled by callers. All three travel through a Parcel
 * in the order choices, type, selections.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.vendors.Choice;

import java.util.ArrayList;

public class HandledChoice implements Parcelable {
    public final ArrayList<Choice> choices;
    public final int type;

    public final ArrayList<CartChoice> selectedOptions;

    public HandledChoice(final ArrayList<Choice> choices, final int type) {
        this.choices = choices;
        this.type = type;

        // The field is final but the list is mutable, so picks are added to it in place.
        this.selectedOptions = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(choices);
        dest.writeInt(type);
        dest.writeList(selectedOptions);
    }

    public HandledChoice(Parcel in) {
        // readArrayList rebuilds the elements with the given class loader, so list elements must
        // be types writeList can write, such as Parcelable ones.
        choices = in.readArrayList(Choice.class.getClassLoader());
        type = in.readInt();
        selectedOptions = in.readArrayList(CartChoice.class.getClassLoader());

    }

    public static final Parcelable.Creator<HandledChoice> CREATOR = new Parcelable.Creator<HandledChoice>() {
        public HandledChoice createFromParcel(Parcel in) {
            return new HandledChoice(in);
        }

        public HandledChoice[] newArray(int size) {
            return new HandledChoice[size];
        }
    };
}
