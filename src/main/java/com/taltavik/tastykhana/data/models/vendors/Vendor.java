/*
 * Describes a restaurant vendor as Gson parses it from the server. It covers location, delivery
 * minimums, tax and fee switches with their percentages, and nested lists of cuisines, menus,
 * deals, payment types and food characteristics. Open, pickup and discount state is read from a
 * separate MetaData object, and each of those getters answers false when that object is null. Two
 * currency strings are formatted on first request and cached. The whole object, caches and
 * MetaData included, crosses component boundaries as a Parcelable whose read and write orders must
 * stay identical.
 */
package com.taltavik.tastykhana.data.models.vendors;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.Chain;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.PaymentType;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Vendor implements Parcelable {
    @SerializedName("id") private int mId;
    @SerializedName("name") private String mName;
    @SerializedName("description") private String mDescription;
    @SerializedName("logo") private String mLogoUrl;
    @SerializedName("rating") private double mRating;
    @SerializedName("review_number") private int mRatingCount;
    @SerializedName("city") private City mCity;
    @SerializedName("address") private String mAddress;
    /**
     * Boxed Double, so a missing coordinate stays null rather than 0.0; the parcel code keeps that
     * null through writeValue and readValue.
     */
    @SerializedName("latitude") private Double mLatitude;
    @SerializedName("longitude") private Double mLongitude;
    @SerializedName("post_code") private String mPostCode;

    /**
     * These amounts are the sources that getDeliveryFeeFormatted and getMinOrderFormatted format.
     */
    @SerializedName("minimum_delivery_fee") private double mMinDeliveryFee;
    @SerializedName("minimum_order_amount") private double mMinOrderAmount;
    @SerializedName("minimum_delivery_time") private int mMinDeliveryTime;
    @SerializedName("minimum_pickup_time") private int mMinPickupTime;

    /**
     * Each switch travels through the parcel as one byte; the service tax pair is combined in
     * isShowServiceTax.
     */
    @SerializedName("is_voucher_enabled") private boolean mIsVoucherEnabled;
    @SerializedName("is_vat_disabled") private boolean mIsVatDisabled;
    @SerializedName("is_vat_visible") private boolean mIsVatVisible;
    @SerializedName("is_service_tax_enabled") private boolean mIsServiceTaxEnabled;
    @SerializedName("is_service_tax_visible") private boolean mIsServiceTaxVisible;
    @SerializedName("is_service_fee_enabled") private boolean mIsServiceFeeEnabled;

    @SerializedName("is_checkout_comment_enabled") private boolean mCommentEnabled;
    @SerializedName("is_replacement_dish_enabled") private boolean mReplacementEnabled;

    /**
     * Percentages are stored as received, and nothing in this class applies them to an amount.
     */
    @SerializedName("vat_percentage_amount") private double mVatPercent;
    @SerializedName("service_fee_percentage_amount") private double mServiceFeePercent;
    @SerializedName("service_tax_percentage_amount") private double mServiceTaxPercent;
    @SerializedName("custom_location_url") private String mWebUrl;
    @SerializedName("redirection_url") private String mRedirectionUrl;

    @SerializedName("cuisines") private ArrayList<Cuisine> mCuisines;
    /**
     * Has no serialized-name annotation. The derived flags such as isOpen read through it and fall
     * back to false when it is null.
     */
    private MetaData mMetaData;
    /**
     * Caches for the formatted amounts; null means not yet formatted.
     */
    private String mMinOrderFormatted;
    private String mDeliveryFeeFormatted;
    /**
     * The lists start empty, so their getters return a list on a freshly constructed vendor;
     * setters and the parcel can still replace them.
     */
    @SerializedName("payment_types") private ArrayList<PaymentType> mPaymentTypes = new ArrayList<>();
    @SerializedName("menus") private ArrayList<Menu> mMenus = new ArrayList<>();
    @SerializedName("discounts") private ArrayList<Deal> mDeals = new ArrayList<>();
    @SerializedName("food_characteristics") private ArrayList<FoodCharacteristic> mFoodCharacteristics = new ArrayList<>();
    /**
     * Not annotated; it is set through setWebParams or restored from a parcel.
     */
    private HashMap<String, String> mWebParams = new HashMap<>();

    @SerializedName("chain") private Chain mChain;

    /**
     * Compared with food characteristic names in hasHalal, ignoring case.
     */
    public static final String HALAL_TAG = "Halal";
    public static final String MENU_STYLE_WITH_IMAGES = "grid_view";

    public Vendor() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public String getPostcode() {
        return mPostCode;
    }

    public void setPostcode(String postcode) {
        this.mPostCode = postcode;
    }

    /**
     * Requires a non-null city; without one this call throws NullPointerException.
     */
    public int getCityId() {
        return mCity.getId();
    }

    public Chain getChain() {
        return mChain;
    }

    /**
     * Writes the id into the existing City object, so mCity must already be set; this method does
     * not create a city.
     */
    public void setCityId(int cityId) {
        mCity.setId(cityId);
    }

    public City getCity() {
        return mCity;
    }

    public void setCity(City city) {
        this.mCity = city;
    }

    public int getMinDeliveryTime() {
        return mMinDeliveryTime;
    }

    public void setMinDeliveryTime(int minDeliveryTime) {
        this.mMinDeliveryTime = minDeliveryTime;
    }

    public int getMinPickupTime() {
        return mMinPickupTime;
    }

    public void setMinPickupTime(int minPickupTime) {
        this.mMinPickupTime = minPickupTime;
    }

    public double getMinDeliveryFee() {
        return mMinDeliveryFee;
    }

    public void setMinDeliveryFee(double minDeliveryFee) {
        this.mMinDeliveryFee = minDeliveryFee;
    }

    public double getMinOrderAmount() {
        return mMinOrderAmount;
    }

    public void setMinOrderAmount(double minOrderAmount) {
        this.mMinOrderAmount = minOrderAmount;
    }

    /**
     * False when no metadata is attached, otherwise the metadata's discount flag.
     */
    public boolean isHasDiscount() {
        return mMetaData != null ? mMetaData.hasDiscounts() : false;
    }

    /**
     * Does nothing when no metadata is attached, so isHasDiscount keeps answering false.
     */
    public void setHasDiscount(boolean hasDiscount) {
        if (mMetaData != null) {
            mMetaData.setHasDiscounts(hasDiscount);
        }
    }

    public ArrayList<Deal> getDeals() {
        return mDeals;
    }

    public boolean isOpen() {
        return mMetaData != null ? mMetaData.isOpened() : false;
    }

    /**
     * Reads the same opened flag as isOpen; no separate delivery flag is consulted here.
     */
    public boolean isDelivering() {
        return mMetaData != null ? mMetaData.isOpened() : false;
    }

    public double getRating() {
        return mRating;
    }

    public void setAvgRatings(double rating) {
        this.mRating = rating;
    }

    public int getRatingCount() {
        return mRatingCount;
    }

    public void setRatingCount(int ratingCount) {
        this.mRatingCount = ratingCount;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public MetaData getMetaData() {
        return mMetaData;
    }

    public void setMetaData(MetaData metaData) {
        this.mMetaData = metaData;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public void setWebUrl(String webUrl) {
        mWebUrl = webUrl;
    }

    public ArrayList<PaymentType> getPaymentTypes() {
        return mPaymentTypes;
    }

    /**
     * The first call formats mMinDeliveryFee and keeps the string. Changing the fee afterwards
     * leaves the cached text in place unless setDeliveryFeeFormatted replaces it.
     */
    public String getDeliveryFeeFormatted() {
        if (mDeliveryFeeFormatted == null) {
            mDeliveryFeeFormatted = Utils.formatCurrency(mMinDeliveryFee);
        }
        return mDeliveryFeeFormatted;
    }

    /**
     * Overrides the cache; passing null makes the next getter call format the fee again.
     */
    public void setDeliveryFeeFormatted(String deliveryFeeFormatted) {
        mDeliveryFeeFormatted = deliveryFeeFormatted;
    }

    /**
     * Uses the same caching as getDeliveryFeeFormatted, applied to mMinOrderAmount.
     */
    public String getMinOrderFormatted() {
        if (mMinOrderFormatted == null) {
            mMinOrderFormatted = Utils.formatCurrency(mMinOrderAmount);
        }
        return mMinOrderFormatted;
    }

    public void setMinOrderFormatted(String minOrderFormatted) {
        mMinOrderFormatted = minOrderFormatted;
    }

    public ArrayList<Cuisine> getCuisines() {
        return mCuisines;
    }

    public void setCuisines(ArrayList<Cuisine> cuisines) {
        mCuisines = cuisines;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    /**
     * Pickup availability comes from metadata and is false when no metadata is attached.
     */
    public boolean isPickUpEnabled() {
        return mMetaData != null ? mMetaData.isPickupAvailable() : false;
    }

    public boolean isVoucherEnabled() {
        return mIsVoucherEnabled;
    }

    public void setVoucherEnabled(boolean voucherEnabled) {
        mIsVoucherEnabled = voucherEnabled;
    }

    public boolean isVatDisabled() {
        return mIsVatDisabled;
    }

    public void setVatDisabled(boolean vatDisabled) {
        mIsVatDisabled = vatDisabled;
    }

    public boolean isVatVisible() {
        return mIsVatVisible;
    }

    public void setVatVisible(boolean vatVisible) {
        mIsVatVisible = vatVisible;
    }

    public boolean isServiceTaxEnabled() {
        return mIsServiceTaxEnabled;
    }

    public void setServiceTaxEnabled(boolean serviceTaxEnabled) {
        mIsServiceTaxEnabled = serviceTaxEnabled;
    }

    public boolean isServiceTaxVisible() {
        return mIsServiceTaxVisible;
    }

    public void setServiceTaxVisible(boolean serviceTaxVisible) {
        this.mIsServiceTaxVisible = serviceTaxVisible;
    }

    public boolean isServiceFeeEnabled() {
        return mIsServiceFeeEnabled;
    }

    public void setServiceFeeEnabled(boolean serviceFeeEnabled) {
        this.mIsServiceFeeEnabled = serviceFeeEnabled;
    }

    public double getVatPercent() {
        return mVatPercent;
    }

    public void setVatPercent(double vatPercent) {
        mVatPercent = vatPercent;
    }

    public double getServiceFeePercent() {
        return mServiceFeePercent;
    }

    public void setServiceFeePercent(double serviceFeePercent) {
        mServiceFeePercent = serviceFeePercent;
    }

    public double getServiceTaxPercent() {
        return mServiceTaxPercent;
    }

    public void setServiceTaxPercent(double serviceTaxPercent) {
        mServiceTaxPercent = serviceTaxPercent;
    }

    /**
     * Service tax is shown only when it is both enabled and visible; either flag being false hides
     * it.
     */
    public boolean isShowServiceTax() {
        return mIsServiceTaxEnabled && mIsServiceTaxVisible;
    }

    /**
     * Returns the map held by this vendor, so changes the caller makes alter this vendor's
     * parameters.
     */
    public HashMap<String, String> getWebParams() {
        return mWebParams;
    }

    public void setWebParams(HashMap<String, String> webParams) {
        mWebParams = webParams;
    }

    public boolean isCommentEnabled() {
        return mCommentEnabled;
    }

    public void setCommentEnabled(boolean commentEnabled) {
        mCommentEnabled = commentEnabled;
    }

    public ArrayList<FoodCharacteristic> getFoodCharacteristics() {
        return mFoodCharacteristics;
    }

    public void setFoodCharacteristics(ArrayList<FoodCharacteristic> foodCharacteristics) {
        mFoodCharacteristics = foodCharacteristics;
    }

    public boolean isReplacementEnabled() {
        return mReplacementEnabled;
    }

    public void setReplacementEnabled(boolean replacementEnabled) {
        mReplacementEnabled = replacementEnabled;
    }

    public String getRedirectionUrl() {
        return mRedirectionUrl;
    }

    public void setRedirectionUrl(String redirectionUrl) {
        mRedirectionUrl = redirectionUrl;
    }

    /**
     * Joins cuisine names with ", " and leaves no trailing separator; a null or empty list yields
     * an empty string. Example: Thai, Indian and Chinese give "Thai, Indian, Chinese".
     */
    public String getCuisinesAsString() {
        String cuisines = "";
        if (mCuisines != null) {
            for (int i = 0, N = mCuisines.size(); i < N; i++) {
                cuisines += mCuisines.get(i).getName();

                // The separator follows every name except the last: for three names it is added
                // after indexes 0 and 1 only.
                if (i < mCuisines.size() - 1) {
                    cuisines += ", ";
                }
            }
        }
        return cuisines;
    }

    /**
     * Returns true at the first characteristic whose name equals HALAL_TAG ignoring case, so
     * "halal" and "HALAL" both count. A null name does not match, and a null or empty list gives
     * false.
     */
    public boolean hasHalal() {
        if (mFoodCharacteristics != null) {
            for (FoodCharacteristic foodCharacteristic : mFoodCharacteristics) {
                if (HALAL_TAG.equalsIgnoreCase(foodCharacteristic.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any payment type code matches either of the two codes, ignoring case. A null list or
     * no match gives false.
     */
    public boolean hasOnlinePayment() {
        if (mPaymentTypes != null) {
            for (PaymentType payment : mPaymentTypes) {
                if ("adyen_hpp".equalsIgnoreCase(payment.getTypeCode()) ||
                        "adyen".equalsIgnoreCase(payment.getTypeCode())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<Menu> getMenus() {
        return mMenus;
    }

    public void setMenus(ArrayList<Menu> menus) {
        this.mMenus = menus;
    }


    /**
     * Reads each field in the exact order writeToParcel writes it. A new field must be added to
     * both methods at the same position, or every later value is read from the wrong slot.
     */
    public Vendor(Parcel in) {
        this.mId = in.readInt();
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mLogoUrl = in.readString();
        this.mRating = in.readDouble();
        this.mRatingCount = in.readInt();
        this.mCity = in.readParcelable(City.class.getClassLoader());
        this.mAddress = in.readString();
        // readValue returns the boxed value or null, matching the writeValue calls in
        // writeToParcel.
        this.mLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.mLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.mPostCode = in.readString();
        this.mMinDeliveryFee = in.readDouble();
        this.mMinOrderAmount = in.readDouble();
        this.mMinDeliveryTime = in.readInt();
        this.mMinPickupTime = in.readInt();
        // Each flag is stored as one byte, where 1 means true.
        this.mIsVoucherEnabled = in.readByte() == 1;
        this.mIsVatDisabled = in.readByte() == 1;
        this.mIsVatVisible = in.readByte() == 1;
        this.mIsServiceTaxEnabled = in.readByte() == 1;
        this.mIsServiceTaxVisible = in.readByte() == 1;
        this.mIsServiceFeeEnabled = in.readByte() == 1;
        this.mCommentEnabled = in.readByte() == 1;
        this.mReplacementEnabled = in.readByte() == 1;
        this.mVatPercent = in.readDouble();
        this.mServiceFeePercent = in.readDouble();
        this.mServiceTaxPercent = in.readDouble();
        this.mWebUrl = in.readString();
        this.mRedirectionUrl = in.readString();
        this.mCuisines = in.readArrayList(Cuisine.class.getClassLoader());
        // MetaData and both formatted caches are restored too, so a parceled vendor keeps its open
        // state and formatted strings.
        this.mMetaData = in.readParcelable(MetaData.class.getClassLoader());
        this.mMinOrderFormatted = in.readString();
        this.mDeliveryFeeFormatted = in.readString();
        this.mPaymentTypes = in.readArrayList(PaymentType.class.getClassLoader());
        this.mMenus = in.readArrayList(Menu.class.getClassLoader());
        this.mDeals = in.readArrayList(Deal.class.getClassLoader());
        this.mWebParams = in.readHashMap(String.class.getClassLoader());
        this.mFoodCharacteristics = in.readArrayList(FoodCharacteristic.class.getClassLoader());
        this.mChain = in.readParcelable(Chain.class.getClassLoader());

    }

    @Override
    public String toString() {
        // Returns only the name, which may be null.
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them, and passes flags on to the
     * nested parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeString(this.mLogoUrl);
        dest.writeDouble(this.mRating);
        dest.writeInt(this.mRatingCount);
        dest.writeParcelable(this.mCity, flags);
        dest.writeString(this.mAddress);
        // writeValue records the value's type along with it, so a null coordinate is written and
        // read back as null.
        dest.writeValue(this.mLatitude);
        dest.writeValue(this.mLongitude);
        dest.writeString(this.mPostCode);
        dest.writeDouble(this.mMinDeliveryFee);
        dest.writeDouble(this.mMinOrderAmount);
        dest.writeInt(this.mMinDeliveryTime);
        dest.writeInt(this.mMinPickupTime);
        dest.writeByte((byte) (mIsVoucherEnabled ? 1 : 0));
        dest.writeByte((byte) (mIsVatDisabled ? 1 : 0));
        dest.writeByte((byte) (mIsVatVisible ? 1 : 0));
        dest.writeByte((byte) (mIsServiceTaxEnabled ? 1 : 0));
        dest.writeByte((byte) (mIsServiceTaxVisible ? 1 : 0));
        dest.writeByte((byte) (mIsServiceFeeEnabled ? 1 : 0));
        dest.writeByte((byte) (mCommentEnabled ? 1 : 0));
        dest.writeByte((byte) (mReplacementEnabled ? 1 : 0));
        dest.writeDouble(this.mVatPercent);
        dest.writeDouble(this.mServiceFeePercent);
        dest.writeDouble(this.mServiceTaxPercent);
        dest.writeString(this.mWebUrl);
        dest.writeString(this.mRedirectionUrl);
        dest.writeList(this.mCuisines);
        dest.writeParcelable(this.mMetaData, flags);
        dest.writeString(this.mMinOrderFormatted);
        dest.writeString(this.mDeliveryFeeFormatted);
        dest.writeList(this.mPaymentTypes);
        dest.writeList(this.mMenus);
        dest.writeList(this.mDeals);
        // The web parameters go through writeMap and come back through readHashMap in the
        // constructor.
        dest.writeMap(this.mWebParams);
        dest.writeList(this.mFoodCharacteristics);
        dest.writeParcelable(this.mChain, flags);

    }

    /**
     * Rebuilds vendors through the Parcel constructor; newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Vendor> CREATOR = new Parcelable.Creator<Vendor>() {
        @Override
        public Vendor createFromParcel(Parcel source) {
            return new Vendor(source);
        }

        @Override
        public Vendor[] newArray(int size) {
            return new Vendor[size];
        }
    };
}
