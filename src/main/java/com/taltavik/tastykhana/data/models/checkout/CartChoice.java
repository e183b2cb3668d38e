/*
 * Holds one product choice together with the options picked for it. Each picked option is tagged
 * with a position: full, left half or right half. Identity comes from a hash built from the
 * parent's hash plus the options sorted by id, and equals and compareTo both compare that hash.
 * Lookup helpers find a choice by id in a list, or an option by id and position within a choice,
 * and needsMoreOptions checks picks against the minimum quantity. The options list is written to
 * the parcel after the parent's fields.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.taltavik.tastykhana.data.models.vendors.BaseCartChoice;
import com.taltavik.tastykhana.data.models.vendors.Choice;
import com.taltavik.tastykhana.data.models.vendors.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class CartChoice extends BaseCartChoice implements Parcelable, Comparable<CartChoice> {
	/**
	 * Initialised here so that every instance built through the copy constructor starts with an
	 * empty, non-null list.
	 */
	private ArrayList<CartOption> mCartOptions = new ArrayList<>();

	public CartChoice(Parcel in) {
		super(in);
		// Must stay after super(in), because writeToParcel writes the parent's fields first and
		// the list last.
		mCartOptions = in.readArrayList(CartOption.class.getClassLoader());
	}

	/**
	 * Copies only the choice's own fields and no options, so the copy starts with an empty option
	 * list.
	 */
	public CartChoice(BaseCartChoice choice) {
		this.mId = choice.getId();
		this.mMaxQuantity = choice.getMaxQuantity();
		this.mMinQuantity = choice.getMinQuantity();
		this.mName = choice.getTitle();
		this.mType = choice.getType();
	}

	public ArrayList<CartOption> getCartOptions() {
		return mCartOptions;
	}

	public static final Creator<CartChoice> CREATOR = new Creator<CartChoice>() {
		@Override
		public CartChoice createFromParcel(Parcel source) {
			return new CartChoice(source);
		}

		@Override
		public CartChoice[] newArray(int size) {
			return new CartChoice[size];
		}
	};

	/**
	 * Collections.sort reorders the list passed in, so calling hashCode sorts mCartOptions in
	 * place by option id. Sorting makes two choices with the same options in a different order
	 * produce the same string.
	 */
	private String getOptionsAsString(ArrayList<CartOption> options) {
		String value = "";
		if (options != null) {
			Collections.sort(options);
			value += options.toString();
		}
		return value;
	}

	@Override
	public int hashCode() {
		// Example: two choices with equal parent hashes and options [7 left, 3 full] versus [3
		// full, 7 left] both sort to the same string, so they hash the same.
		String code = super.hashCode() + "_" + (getOptionsAsString(mCartOptions));
		return code.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean same;

		if (o instanceof CartChoice) {
			CartChoice otherChoice = (CartChoice) o;
			// Two CartChoice objects are treated as equal exactly when their hash codes match, so
			// equals and hashCode stay consistent for sets and maps.
			same = hashCode() == otherChoice.hashCode();
		} else {
			same = super.equals(o);
		}
		return same;
	}

	public boolean equalsChoice(BaseCartChoice o) {
		// Compares ids only and ignores the picked options, unlike equals.
		return mId == o.getId();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(mCartOptions);
	}

	@Override
	public int compareTo(CartChoice another) {
		// A null argument gives 1, so null sorts before this choice.
		int value = 1;
		if (another != null) {
			value = Integer.valueOf(hashCode()).compareTo(another.hashCode());
		}
		return value;
	}

	public ArrayList<CartOption> getLeftOptions() {
		ArrayList<CartOption> options = new ArrayList<>();
		for (CartOption option : mCartOptions) {
			if (CartOption.PARAM_LEFT_TAG.equals(option.getPosition())) {
				options.add(option);
			}
		}
		return options;
	}

	public ArrayList<CartOption> getRightOptions() {
		ArrayList<CartOption> options = new ArrayList<>();
		for (CartOption option : mCartOptions) {
			if (CartOption.PARAM_RIGHT_TAG.equals(option.getPosition())) {
				options.add(option);
			}
		}
		return options;
	}

	public ArrayList<CartOption> getFullOptions() {
		ArrayList<CartOption> options = new ArrayList<>();
		for (CartOption option : mCartOptions) {
			if (CartOption.PARAM_FULL_TAG.equals(option.getPosition())) {
				options.add(option);
			}
		}
		return options;
	}

	public ArrayList<CartOption> getOptions(String type) {
		ArrayList<CartOption> options = new ArrayList<>();
		for (CartOption option : mCartOptions) {
			// Every stored option needs a non-null position, because the comparison is called on
			// the option's position.
			if (option.getPosition().equals(type)) {
				options.add(option);
			}
		}
		return options;
	}

	/**
	 * Collects the matches first and then removes them, because removing during the for-each loop
	 * would throw ConcurrentModificationException. removeAll matches by CartOption.equals, which
	 * is the option id plus position.
	 */
	public void removeChoices(String type) {
		ArrayList<CartOption> options = new ArrayList<>();
		for (CartOption option : mCartOptions) {
			if (option.getPosition().equals(type)) {
				options.add(option);
			}
		}
		mCartOptions.removeAll(options);
	}

	public CartOption getCartOption(Option option, String type) {
		CartOption cartOption = null;
		if (mCartOptions != null) {
			for (CartOption cOption : mCartOptions) {
				// Needs both the same option id and the same position. TextUtils.equals treats two
				// nulls as equal.
				if (cOption.getId() == (option.getId()) && TextUtils.equals(type, cOption.getPosition())) {
					cartOption = cOption;
					break;
				}
			}
		}
		return cartOption;
	}

	/**
	 * Returns null when the list is null or empty, or when no entry has the given choice's id. The
	 * first match wins.
	 */
	public static CartChoice getCartChoice(Choice choice, ArrayList<CartChoice> choices) {
		CartChoice cartChoice = null;
		if (choices != null && choices.size() > 0) {
			for (CartChoice cChoice : choices) {
				if (cChoice.getId() == (choice.getId())) {
					cartChoice = cChoice;
					break;
				}
			}
		}
		return cartChoice;
	}

	/**
	 * Example: minimum 2 with one option of this type gives true, and two options gives false. A
	 * minimum of 0 or below always gives false.
	 */
	public boolean needsMoreOptions(String type) {
		boolean needsMoreToppings = false;

		if (getMinQuantity() > 0) {
			needsMoreToppings = true;
			ArrayList<CartOption> options = getOptions(type);
			if (options != null && options.size() >= getMinQuantity()) {
				needsMoreToppings = false;
			}
		}
		return needsMoreToppings;
	}

	/**
	 * The new list holds the same CartOption objects, so the list can be changed on its own, but
	 * changing an option affects both choices.
	 */
	@Override
	public CartChoice clone() {
		CartChoice choice = new CartChoice(this);
		choice.mCartOptions.addAll(mCartOptions);
		return choice;
	}
}
