/*
 * Holds one page of vendors plus local events from a listing response, filled by Gson from JSON or
 * by hand through setters, and carried between Android components as a Parcel. The parcel format
 * is two ints, then a presence byte and optional list for events, then a presence byte and
 * optional list for vendors. The parcel constructor reads in that same order.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.events.LocalEvent;
import com.taltavik.tastykhana.data.models.vendors.Vendor;

import java.util.ArrayList;

public class VendorsResponse implements Parcelable {
	@SerializedName("returned_count")
	private int mReturnedCount;

	@SerializedName("available_count")
	private int mAvailableCount;

	@SerializedName("events")
	private ArrayList<LocalEvent> mEvents;

	/**
	 * Bound to the "items" key, the same key the metadata response uses for its entries.
	 */
	@SerializedName("items")
	private ArrayList<Vendor> mVendors;

	public ArrayList<Vendor> getVendors() {
		return mVendors;
	}

	public ArrayList<LocalEvent> getEvents() {
		return mEvents;
	}

	public int getAvailableCount() {
		return mAvailableCount;
	}

	public int getReturnedCount() {
		return mReturnedCount;
	}

	public void setEvents(ArrayList<LocalEvent> events) {
		this.mEvents = events;
	}

	/**
	 * Starts with an empty vendor list, so getVendors returns a list rather than null after plain
	 * construction. Gson also uses this no-argument constructor, then replaces the list when the
	 * JSON has an "items" key.
	 */
	public VendorsResponse() {
		mVendors = new ArrayList<Vendor>();
	}

	public void setAvailableCount(int availableCount) {
		this.mAvailableCount = availableCount;
	}

	public void setReturnedCount(int returnedCount) {
		this.mReturnedCount = returnedCount;
	}

	public void setVendors(ArrayList<Vendor> vendors) {
		this.mVendors = vendors;
	}

	/**
	 * Mirrors writeToParcel field by field. A vendor list written as null comes back null here,
	 * even though the public constructor never produces null.
	 */
	protected VendorsResponse(Parcel in) {
		mReturnedCount = in.readInt();
		mAvailableCount = in.readInt();
		// The byte is 0x01 only when a list was written, and otherwise the field is set to null.
		if (in.readByte() == 0x01) {
			mEvents = new ArrayList<LocalEvent>();
			in.readList(mEvents, LocalEvent.class.getClassLoader());
		} else {
			mEvents = null;
		}
		if (in.readByte() == 0x01) {
			mVendors = new ArrayList<Vendor>();
			in.readList(mVendors, Vendor.class.getClassLoader());
		} else {
			mVendors = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mReturnedCount);
		dest.writeInt(mAvailableCount);
		if (mEvents == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mEvents);
		}
		// The presence byte for vendors follows the event list, so its position depends on the
		// events section being written first.
		if (mVendors == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mVendors);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<VendorsResponse> CREATOR = new Parcelable.Creator<VendorsResponse>() {
		@Override
		public VendorsResponse createFromParcel(Parcel in) {
			return new VendorsResponse(in);
		}

		@Override
		public VendorsResponse[] newArray(int size) {
			return new VendorsResponse[size];
		}
	};
}
