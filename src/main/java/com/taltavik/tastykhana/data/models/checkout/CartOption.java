/*
 * Records one selected option together with where it applies on the item (full, left or right) and
 * whether it is available. Its hash combines the parent hash with the position, and equals relies
 * on that hash. Ordering is by option id, which CartChoice uses to sort options before hashing.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.vendors.Option;

import org.json.JSONException;
import org.json.JSONObject;

public class CartOption extends Option implements Parcelable, Comparable<CartOption> {

	/**
	 * These three tags are the position values that CartChoice filters on and that getOptionType
	 * returns.
	 */
	public static final String PARAM_LEFT_TAG = "left";
	public static final String PARAM_RIGHT_TAG = "right";
	public static final String PARAM_FULL_TAG = "full";

	@SerializedName("is_available")
	private boolean mIsAvailable = true;

	@SerializedName("position")
	private String mPosition;

	/**
	 * Reads the parent's fields first, then the availability byte, then the position, in the order
	 * writeToParcel writes them.
	 */
	public CartOption(Parcel in) {
		super(in);
		mIsAvailable = in.readByte() == 0x01;
		mPosition = in.readString();
	}
	/**
	 * Availability is not copied from the option and keeps its default of true.
	 */
	public CartOption(Option option, String type) {
		this.mId = option.getId();
		this.mName = option.getTitle();
		this.mPrice = option.getPrice();
		this.mPriceFormatted = option.getPriceFormatted();
		this.mPosition = type;
		this.mDescription = option.getDescription();
	}

	public boolean isAvailable() {
		return mIsAvailable;
	}

	public void setIsAvailable(boolean isAvailable) {
		this.mIsAvailable = isAvailable;
	}

	public String getPosition() {
		return mPosition;
	}

	public void setPosition(String position) {
		this.mPosition = position;
	}

	@Override
	public int hashCode() {
		// Needs a non-null position, because its hashCode is called directly. The same option id
		// at "left" and at "right" gives different hashes.
		String code = super.hashCode() + "_" + mPosition.hashCode();
		return code.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean same;
		if (o instanceof CartOption) {
			// Equal only when the hashes match, which for options means the same parent hash and
			// the same position.
			same = hashCode() == o.hashCode();
		} else {
			same = super.equals(o);
		}
		return same;
		}

	public static final Parcelable.Creator<CartOption> CREATOR = new Parcelable.Creator<CartOption>() {
		@Override
		public CartOption createFromParcel(Parcel source) {
			return new CartOption(source);
		}

		@Override
		public CartOption[] newArray(int size) {
			return new CartOption[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (mIsAvailable ? 0x01 : 0x00));
		dest.writeString(mPosition);
	}

	@Override
	public int compareTo(CartOption another) {
		int value = 1;
		if (another != null) {
			// Orders by option id alone, so the same id at two positions compares as 0.
			value = Integer.valueOf(mId).compareTo(another.mId);
		}
		return value;
	}

	/**
	 * Example: hasHalf true with isLeftSide false gives "right". When hasHalf is false the result
	 * is "full" whatever isLeftSide is.
	 */
	public static String getOptionType(boolean isLeftSide, boolean hasHalf) {
		String type = PARAM_FULL_TAG;
		if (hasHalf) {
			if (isLeftSide) {
				type = CartOption.PARAM_LEFT_TAG;
			} else {
				type = CartOption.PARAM_RIGHT_TAG;
			}
		}
		return type;
	}

	public JSONObject toJson() {
		JSONObject option = new JSONObject();
		// Any JSONException is swallowed, so the caller gets whatever was added before the
		// failure. With org.json, a null position removes the "type" key instead of storing null.
		try {
			option.put("id", mId);
			option.put("type", mPosition);
		} catch (JSONException e) {

		}
		return option;
	}

	/**
	 * Drops the position, availability and formatted price. Only id, price, title and description
	 * carry over.
	 */
	public Option toOption() {
		Option option = new Option();
		option.setId(mId);
		option.setPrice(mPrice);
		option.setTitle(mName);
		option.setDescription(mDescription);
		return option;
	}
}
