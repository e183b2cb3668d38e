/*
 * Carries a page of vendor metadata items plus local events from a listing response, and moves it
 * between Android components as a Parcel. Gson fills the fields from JSON; there are no setters
 * for the two counts or the items. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them: two ints, then a presence byte and list for events, then a presence
 * byte and list for items.
 */
package com.taltavik.tastykhana.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.events.LocalEvent;
import com.taltavik.tastykhana.data.models.vendors.MetaDataParent;
import com.taltavik.tastykhana.data.models.vendors.Vendor;

import java.util.ArrayList;

public class VendorsMetadataResponse implements Parcelable {
	/**
	 * How many items came back in this response, as opposed to available_count, which is the total
	 * the server reports.
	 */
	@SerializedName("returned_count")
	private int mReturnedCount;

	@SerializedName("available_count")
	private int mAvailableCount;

	@SerializedName("events")
	private ArrayList<LocalEvent> mEvents;

	@SerializedName("items")
	private ArrayList<MetaDataParent> mMetaDatas;

	public ArrayList<MetaDataParent> getMetaDatas() {
		return mMetaDatas;
	}

	public void setEvents(ArrayList<LocalEvent> events) {
		this.mEvents = events;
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

	/**
	 * Used only through CREATOR. If a field is added, both this constructor and writeToParcel must
	 * change in the same position, or every later value is read from the wrong offset.
	 */
	protected VendorsMetadataResponse(Parcel in) {
		mReturnedCount = in.readInt();
		mAvailableCount = in.readInt();
		// A 0x01 byte means a list follows. Any other value gives null, so a null list survives
		// the round trip as null rather than as an empty list.
		if (in.readByte() == 0x01) {
			mEvents = new ArrayList<LocalEvent>();
			in.readList(mEvents, LocalEvent.class.getClassLoader());
		} else {
			mEvents = null;
		}
		if (in.readByte() == 0x01) {
			mMetaDatas = new ArrayList<MetaDataParent>();
			in.readList(mMetaDatas, Vendor.class.getClassLoader());
		} else {
			mMetaDatas = null;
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
		// A presence byte is written before the list so the reader can tell null apart from an
		// empty list.
		if (mEvents == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mEvents);
		}
		if (mMetaDatas == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(mMetaDatas);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<VendorsMetadataResponse> CREATOR = new Parcelable.Creator<VendorsMetadataResponse>() {
		@Override
		public VendorsMetadataResponse createFromParcel(Parcel in) {
			return new VendorsMetadataResponse(in);
		}

		@Override
		public VendorsMetadataResponse[] newArray(int size) {
			return new VendorsMetadataResponse[size];
		}
	};

}
