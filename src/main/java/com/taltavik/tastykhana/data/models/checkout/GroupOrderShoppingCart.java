/*
 * Describes one product line in a group order: which variation, how many, which vendor, the picked
 * choices and toppings, and which participant added it. The object is built only from a Parcel and
 * sent on as JSON. writeToParcel and the parcel constructor share the same field order, with the
 * two choice lists last. toJson turns each choice or topping into an id plus group-type pair
 * rather than writing out its options.
 */
package com.taltavik.tastykhana.data.models.checkout;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupOrderShoppingCart implements Parcelable {

	@SerializedName("quantity")
	private int mQuantity;

	@SerializedName("variation_id")
	private int mVariationId;

	@SerializedName("vendor_id")
	private int mVendorId;

	@SerializedName("choices")
	private ArrayList<CartChoice> mChoices;

	@SerializedName("toppings")
	private ArrayList<CartChoice> mToppings;

	@SerializedName("group_order_user_code")
	private String mUserCode;

	@SerializedName("group_order_user_name")
	private String mUserName;

	/**
	 * These empty lists are replaced by the lists read at the end, so they only matter if reading
	 * stops early.
	 */
	public GroupOrderShoppingCart(Parcel in) {

		mChoices = new ArrayList<>();
		mToppings = new ArrayList<>();

		mQuantity = in.readInt();
		mVariationId = in.readInt();
		mVendorId = in.readInt();
		// Strings come after the three ints, in the same order writeToParcel writes them.
		mUserCode = in.readString();
		mUserName = in.readString();
		mChoices = in.readArrayList(CartChoice.class.getClassLoader());
		mToppings = in.readArrayList(CartChoice.class.getClassLoader());
	}

	public int getQuantity() {
		return mQuantity;
	}

	public void setQuantity(int quantity) {
		this.mQuantity = quantity;
	}

	public int getVariationId() {
		return mVariationId;
	}

	public void setVariationId(int variationId) {
		this.mVariationId = variationId;
	}

	public int getVendorId() {
		return mVendorId;
	}

	public void setVendorId(int vendorId) {
		this.mVendorId = vendorId;
	}

	public ArrayList<CartChoice> getChoices() {
		return mChoices;
	}

	public void setChoices(ArrayList<CartChoice> choices) {
		this.mChoices = choices;
	}

	public ArrayList<CartChoice> getToppings() {
		return mToppings;
	}

	public void setToppings(ArrayList<CartChoice> toppings) {
		this.mToppings = toppings;
	}

	public String getUserCode() {
		return mUserCode;
	}

	public void setUserCode(String userCode) {
		this.mUserCode = userCode;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public JSONObject toJson() {
		JSONObject product = new JSONObject();
		// A JSONException is caught and ignored, so the returned object may be only partly filled.
		try {
			product.put("variation_id", mVariationId);
			product.put("quantity", mQuantity);
			JSONArray toppings = new JSONArray();
			JSONArray choices = new JSONArray();
			// A null choices or toppings list still produces an empty JSON array under its key.
			if (mChoices != null) {
				for (CartChoice choice : mChoices) {
					JSONObject choiceObj = new JSONObject();
					choiceObj.put("id", choice.getId());
					// Only the choice id and its group type are sent. The options picked inside
					// the choice are not included.
					choiceObj.put("type", choice.getGroupType());
					choices.put(choiceObj);
				}
			}
			if (mToppings != null) {
				for (CartChoice topping : mToppings) {
					JSONObject toppingObj = new JSONObject();
					toppingObj.put("id", topping.getId());
					toppingObj.put("type", topping.getGroupType());
					toppings.put(toppingObj);
				}
			}
			// With org.json, putting a null value removes the key, so a null user code or name is
			// left out of the output.
			product.put("group_order_user_code", mUserCode);
			product.put("group_order_user_name", mUserName);
			product.put("toppings", toppings);
			product.put("choices", choices);
			product.put("vendor_id", mVendorId);
		} catch (JSONException e) {

		}
		return product;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mQuantity);
		dest.writeInt(mVariationId);
		dest.writeInt(mVendorId);
		dest.writeString(mUserCode);
		dest.writeString(mUserName);
		// The choices list is written before the toppings list, and the constructor reads them
		// back in that same order.
		dest.writeList(mChoices);
		dest.writeList(mToppings);
	}

	public static final Parcelable.Creator<GroupOrderShoppingCart> CREATOR = new Parcelable.Creator<GroupOrderShoppingCart>() {
		@Override
		public GroupOrderShoppingCart createFromParcel(Parcel source) {
			return new GroupOrderShoppingCart(source);
		}

		@Override
		public GroupOrderShoppingCart[] newArray(int size) {
			return new GroupOrderShoppingCart[size];
		}
	};
}
