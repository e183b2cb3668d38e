/*
 * Holds the app-wide settings the server sends as JSON: money and number formatting, the language
 * list, the location model, form layouts for customer, address and payment data, opening state and
 * feature flags. Gson fills the fields through their @SerializedName keys. The class is a
 * Parcelable, so a filled instance can be passed between Android components, and writeToParcel and
 * the Parcel constructor must list the fields in exactly the same order. Most members are plain
 * accessors, but a few answers are derived: getCountryCode fills itself lazily from the default
 * language code, isHasArea also counts districts, and the isLocation predicates compare the
 * location strings with fixed values.
 */
package com.taltavik.tastykhana.data.models.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taltavik.tastykhana.data.models.Language;
import com.taltavik.tastykhana.data.models.vendors.FoodCharacteristic;

import java.io.Serializable;
import java.util.ArrayList;

public class ApiConfiguration implements Parcelable {

    /**
     * Gson fills a char field from a one-character JSON string; this separator and
     * mThousandsSeparator are parcelled through writeValue as boxed Character objects rather than
     * as plain ints.
     */
    @SerializedName("decimal_separator")
    private char mDecimalSeparator;

    @SerializedName("default_language_id")
    private int mDefaultLanguageId;

    @SerializedName("location_group_type")
    private String mLocationGroupType;

    @SerializedName("location_type")
    private String mLocationType;

    @SerializedName("currency_symbol")
    private String mCurrencySymbol;

    @SerializedName("thousands_separator")
    private char mThousandsSeparator;

    @SerializedName("is_terms_checkbox_checked_by_default")
    private boolean mAreTermsCheckedDefault;

    @SerializedName("customer_configuration")
    private FormConfiguration mCustomerConfiguration;

    @SerializedName("customer_address_configuration")
    private FormConfiguration mCustomerAddressConfiguration;

    /**
     * Kept as text, so no parsing or rounding of the amount happens in this class.
     */
    @SerializedName("minimum_order_value")
    private String mMinimumOrderValue;

    @SerializedName("has_customer_sms_confirmation")
    private boolean mCustomerMobileConfirmation;

    @SerializedName("is_terms_checkbox_visible")
    private boolean mShowTermsCheckbox;

    @SerializedName("is_subareas_dropdown_visible")
    private boolean mShowSubAreasDropdown;

    @SerializedName("languages")
    private ArrayList<Language> mLanguages;

    @SerializedName("default_language_code")
    private String mDefaultLanguageCode;

    private String mCountryCode;

    @SerializedName("number_of_decimal_digits")
    private int mDecimalDigits;

    @SerializedName("currency_symbol_position")
    private String mCurrencySymbolPosition;

    @SerializedName("currency_symbol_iso")
    private String mCurrencyIsoSymbol;

    @SerializedName("tracking")
    private Tracking mTracking;

    @SerializedName("adyen_encryption_public_key")
    private String mPublicKey;

    @SerializedName("is_opened")
    private boolean mIsOpened;

    @SerializedName("opens_at")
    private String mWillOpenAt;

    @SerializedName("timezone")
    private String mTimeZone;

    @SerializedName("location_has_city")
    private boolean mHasCity;

    /**
     * Besides its own getter, this flag feeds isHasArea, which reports an area level whenever a
     * district level exists.
     */
    @SerializedName("location_has_subarea")
    private boolean mHasDistrict;

    @SerializedName("location_has_area")
    private boolean mHasArea;

    @SerializedName("location_has_address")
    private boolean mHasAddress;

    @SerializedName("is_country_code_mobile_visible")
    private boolean mIsMobileCountryCodeEditable;

    @SerializedName("payment_form_configuration")
    private FormConfiguration mPaymentConfiguration;

    /**
     * Starts as an empty list, so an instance built through the no-argument constructor whose JSON
     * lacks this key yields an empty list instead of null; the Parcel constructor replaces it with
     * whatever was parcelled.
     */
    @SerializedName("food_characteristic_available_filters")
    private ArrayList<FoodCharacteristic> mAvalibleFoodCharacteristics = new ArrayList<>();

    @SerializedName("is_adyen3_d_s_enabled")
    private boolean mIsAdyen3dsEnabled;

    @SerializedName("is_adyen_recurring_enabled")
    private boolean mIsAdyenRecuringEnabled;

    @SerializedName("is_group_order_enabled")
    private boolean mIsGroupOrderEnabled;

    /**
     * Integer location modes exposed for other classes; the predicates in this class compare the
     * string constants below rather than these numbers.
     */
    public static final int LOCATION_AREAS = 1;
    public static final int LOCATION_DISTRICTS_AREAS = 2;
    public static final int LOCATION_POLYGONS = 3;
    public static final int LOCATION_POLYGONS_AREAS = 4;
    public static final int LOCATION_POSTCODE = 5;
    /**
     * Fixed values matched against the server strings: area and polygon against
     * mLocationGroupType, postcode against mLocationType.
     */
    private static final String STRING_LOCATION_AREAS = "area";
    private static final String STRING_LOCATION_POLYGONS = "polygon";
    private static final String STRING_LOCATION_POSTCODE = "postcode";
    public static final String CURRENCY_POSITION_RIGHT = "right";

    @SerializedName("facebook_app_id")
    private String mFacebookId;

    /**
     * Non-static inner holder for tracking identifiers, read by Gson from the tracking object. It
     * is parcelled with writeSerializable instead of as a Parcelable, and the fixed
     * serialVersionUID lets the read side accept the bytes written by the same class.
     */
    public class Tracking implements Serializable {

        private static final long serialVersionUID = 3552671641565557703L;

        @SerializedName("criterio_id")
        private String mCriteoId;

        public String getCriteoId() {
            return mCriteoId;
        }

        public void setCriteoId(String criteoId) {
            this.mCriteoId = criteoId;
        }
    }

    /**
     * Empty constructor for building an instance without a Parcel, for example through Gson; field
     * initialisers run here, which is what gives the food characteristics list its empty default.
     */
    public ApiConfiguration() {

    }

    public String getLocationGroupType() {
        return mLocationGroupType;
    }

    public void setLocationGroupType(String locationGroupType) {
        this.mLocationGroupType = locationGroupType;
    }

    public String getLocationType() {
        return mLocationType;
    }

    public void setLocationType(String locationType) {
        this.mLocationType = locationType;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.mCurrencySymbol = currencySymbol;
    }

    public char getThousandsSeparator() {
        return mThousandsSeparator;
    }

    public void setThousandsSeparator(char thousandsSeparator) {
        this.mThousandsSeparator = thousandsSeparator;
    }

    public char getDecimalSeparator() {
        return mDecimalSeparator;
    }

    public void setDecimalSeparator(char decimalSeparator) {
        this.mDecimalSeparator = decimalSeparator;
    }

    public int getDefaultLanguageId() {
        return mDefaultLanguageId;
    }

    public void setDefaultLanguageId(int defaultLanguageId) {
        this.mDefaultLanguageId = defaultLanguageId;
    }

    public boolean isAreTermsCheckedDefault() {
        return mAreTermsCheckedDefault;
    }

    public void setAreTermsCheckedDefault(boolean areTermsCheckedDefault) {
        this.mAreTermsCheckedDefault = areTermsCheckedDefault;
    }

    public FormConfiguration getCustomerConfiguration() {
        return mCustomerConfiguration;
    }

    public void setCustomerConfiguration(FormConfiguration customerConfiguration) {
        this.mCustomerConfiguration = customerConfiguration;
    }

    public FormConfiguration getCustomerAddressConfiguration() {
        return mCustomerAddressConfiguration;
    }

    public void setCustomerAddressConfiguration(FormConfiguration customerAddressConfiguration) {
        this.mCustomerAddressConfiguration = customerAddressConfiguration;
    }

    public String getMinimumOrderValue() {
        return mMinimumOrderValue;
    }

    public void setMinimumOrderValue(String minimumOrderValue) {
        this.mMinimumOrderValue = minimumOrderValue;
    }

    public boolean isCustomerMobileConfirmation() {
        return mCustomerMobileConfirmation;
    }

    public void setCustomerMobileConfirmation(boolean customerMobileConfirmation) {
        this.mCustomerMobileConfirmation = customerMobileConfirmation;
    }

    public boolean isShowTermsCheckbox() {
        return mShowTermsCheckbox;
    }

    public void setShowTermsCheckbox(boolean showTermsCheckbox) {
        this.mShowTermsCheckbox = showTermsCheckbox;
    }

    public boolean isShowSubAreasDropdown() {
        return mShowSubAreasDropdown;
    }

    public void setShowSubAreasDropdown(boolean showSubAreasDropdown) {
        this.mShowSubAreasDropdown = showSubAreasDropdown;
    }

    public ArrayList<Language> getLanguages() {
        return mLanguages;
    }

    public void setLanguages(ArrayList<Language> languages) {
        this.mLanguages = languages;
    }

    public String getDefaultLanguageCode() {
        return mDefaultLanguageCode;
    }

    public void setDefaultLanguageCode(String defaultLanguageCode) {
        this.mDefaultLanguageCode = defaultLanguageCode;
    }

    /**
     * Computes the country code on first demand and caches it. If mCountryCode is null and a
     * default language code exists, the result of Language.getCountryCodeLanguage is stored and
     * returned, and once stored, later calls to setDefaultLanguageCode do not change it. If the
     * default language code is null, or the lookup gives null, null is returned and the lookup
     * runs again on the next call.
     */
    public String getCountryCode() {
        if (mCountryCode == null && mDefaultLanguageCode != null) {
            mCountryCode = Language.getCountryCodeLanguage(mDefaultLanguageCode);
        }
        return mCountryCode;
    }

    public int getDecimalDigits() {
        return mDecimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.mDecimalDigits = decimalDigits;
    }

    public String getCurrencySymbolPosition() {
        return mCurrencySymbolPosition;
    }

    public void setCurrencySymbolPosition(String currencySymbolPosition) {
        this.mCurrencySymbolPosition = currencySymbolPosition;
    }

    public String getCurrencyIsoSymbol() {
        return mCurrencyIsoSymbol;
    }

    public void setCurrencyIsoSymbol(String currencyIsoSymbol) {
        this.mCurrencyIsoSymbol = currencyIsoSymbol;
    }

    public Tracking getTracking() {
        return mTracking;
    }

    public void setTracking(Tracking tracking) {
        this.mTracking = tracking;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String publicKey) {
        this.mPublicKey = publicKey;
    }

    /**
     * A value set here bypasses the lazy derivation in getCountryCode, and setting null turns that
     * derivation back on.
     */
    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.mIsOpened = isOpened;
    }

    public String getWillOpenAt() {
        return mWillOpenAt;
    }

    public void setWillOpenAt(String mWillOpenAt) {
        this.mWillOpenAt = mWillOpenAt;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    public boolean isHasCity() {
        return mHasCity;
    }

    public void setHasCity(boolean hasCity) {
        this.mHasCity = hasCity;
    }

    public boolean isHasDistrict() {
        return mHasDistrict;
    }

    public void setHasDistrict(boolean hasDistrict) {
        this.mHasDistrict = hasDistrict;
    }

    /**
     * Reports an area level when either flag is set, so mHasArea false with mHasDistrict true
     * gives true. writeToParcel writes the raw mHasArea, so this rule is applied again after
     * unparcelling.
     */
    public boolean isHasArea() {
        return mHasArea || mHasDistrict;
    }

    public void setHasArea(boolean hasArea) {
        this.mHasArea = hasArea;
    }

    public boolean isHasAddress() {
        return mHasAddress;
    }

    public void setHasAddress(boolean hasAddress) {
        this.mHasAddress = hasAddress;
    }

    public boolean isGroupOrderEnabled() {
        return mIsGroupOrderEnabled;
    }

    public void setIsGroupOrderEnabled(boolean isGroupOrderEnabled) {
        this.mIsGroupOrderEnabled = isGroupOrderEnabled;
    }

    /**
     * Returns the same mIsOpened flag as isOpened.
     */
    public boolean isIsOpened() {
        return mIsOpened;
    }

    public boolean isMobileCountryCodeEditable() {
        return mIsMobileCountryCodeEditable;
    }

    public void setMobileCountryCodeEditable(boolean isMobileCountryCodeEditable) {
        this.mIsMobileCountryCodeEditable = isMobileCountryCodeEditable;
    }

    /**
     * equals is called on the constant, so a null group type simply gives false.
     */
    public boolean isLocationPolygons() {
        return STRING_LOCATION_POLYGONS.equals(getLocationGroupType());
    }

    /**
     * The polygon check takes priority: group type "polygon" with location type "postcode" gives
     * false, while any other group type with location type "postcode" gives true.
     */
    public boolean isLocationPostcode() {
        return !isLocationPolygons() && STRING_LOCATION_POSTCODE.equals(getLocationType());
    }

    /**
     * True only when the group type is exactly "area"; a null group type gives false.
     */
    public boolean isLocationAreas() {
        return STRING_LOCATION_AREAS.equals(getLocationGroupType());
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes to the list are seen by this
     * configuration and parcelled with it.
     */
    public ArrayList<FoodCharacteristic> getAvalibleFoodCharacteristics() {
        return mAvalibleFoodCharacteristics;
    }

    public void setAvalibleFoodCharacteristics(
        ArrayList<FoodCharacteristic> avalibleFoodCharacteristics) {
        this.mAvalibleFoodCharacteristics = avalibleFoodCharacteristics;
    }

    public boolean isAdyen3dsEnabled() {
        return mIsAdyen3dsEnabled;
    }

    public void setAdyen3dsEnabled(boolean isAdyen3dsEnabled) {
        this.mIsAdyen3dsEnabled = isAdyen3dsEnabled;
    }

    public boolean isAdyenRecuringEnabled() {
        return mIsAdyenRecuringEnabled;
    }

    public void setAdyenRecuringEnabled(boolean isAdyenRecuringEnabled) {
        this.mIsAdyenRecuringEnabled = isAdyenRecuringEnabled;
    }

    public FormConfiguration getPaymentConfiguration() {
        return mPaymentConfiguration;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is a contract with the Parcel constructor: each field is read back by
     * position. Adding, removing or reordering a field here needs the identical change there.
     * Booleans are written as a byte 1 or 0, the nested form configurations as Parcelables, and
     * tracking as a Serializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mCountryCode);
        dest.writeString(this.mDefaultLanguageCode);
        dest.writeInt(this.mDefaultLanguageId);
        dest.writeString(this.mLocationGroupType);
        dest.writeString(this.mLocationType);
        dest.writeString(this.mCurrencySymbol);
        // writeValue boxes the char to a Character, so the reader must use readValue and unbox the
        // result.
        dest.writeValue(this.mThousandsSeparator);
        dest.writeValue(this.mDecimalSeparator);
        dest.writeInt(this.mDecimalDigits);
        dest.writeString(this.mCurrencySymbolPosition);
        dest.writeString(this.mMinimumOrderValue);
        dest.writeByte(this.mCustomerMobileConfirmation ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mShowTermsCheckbox ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mShowSubAreasDropdown ? (byte) 1 : (byte) 0);
        // writeList tags each element with its type, so readArrayList can rebuild them with
        // Language's class loader.
        dest.writeList(this.mLanguages);
        dest.writeByte(this.mAreTermsCheckedDefault ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mCustomerConfiguration, flags);
        dest.writeParcelable(this.mCustomerAddressConfiguration, flags);
        dest.writeParcelable(this.mPaymentConfiguration, flags);
        dest.writeString(this.mCurrencyIsoSymbol);
        dest.writeSerializable(this.mTracking);
        dest.writeByte(this.mIsOpened ? (byte) 1 : (byte) 0);
        dest.writeString(this.mWillOpenAt);
        dest.writeString(this.mTimeZone);
        dest.writeByte(this.mHasCity ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mHasDistrict ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mHasArea ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mHasAddress ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsMobileCountryCodeEditable ? (byte) 1 : (byte) 0);
        dest.writeList(this.mAvalibleFoodCharacteristics);
        dest.writeByte(this.mIsAdyen3dsEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsAdyenRecuringEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsGroupOrderEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.mFacebookId);
        dest.writeString(this.mPublicKey);
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    /**
     * Rebuilds an instance by reading in the same field order as writeToParcel. A byte counts as
     * true only when it equals 1, which matches the writer's 1 or 0. Class loaders are passed so
     * nested Language, FormConfiguration and FoodCharacteristic objects can be resolved.
     */
    public ApiConfiguration(Parcel in) {
        this.mCountryCode = in.readString();
        this.mDefaultLanguageCode = in.readString();
        this.mDefaultLanguageId = in.readInt();
        this.mLocationGroupType = in.readString();
        this.mLocationType = in.readString();
        this.mCurrencySymbol = in.readString();
        // readValue returns the boxed Character written at this position, and the cast plus
        // unboxing restore the char.
        this.mThousandsSeparator = (Character) in.readValue(Character.class.getClassLoader());
        this.mDecimalSeparator = (Character) in.readValue(Character.class.getClassLoader());
        this.mDecimalDigits = in.readInt();
        this.mCurrencySymbolPosition = in.readString();
        this.mMinimumOrderValue = in.readString();
        this.mCustomerMobileConfirmation = in.readByte() == 1;
        this.mShowTermsCheckbox = in.readByte() == 1;
        this.mShowSubAreasDropdown = in.readByte() == 1;
        this.mLanguages = in.readArrayList(Language.class.getClassLoader());
        this.mAreTermsCheckedDefault = in.readByte() == 1;
        this.mCustomerConfiguration = in.readParcelable(FormConfiguration.class.getClassLoader());
        this.mCustomerAddressConfiguration = in
            .readParcelable(FormConfiguration.class.getClassLoader());
        this.mPaymentConfiguration = in.readParcelable(FormConfiguration.class.getClassLoader());
        this.mCurrencyIsoSymbol = in.readString();
        // The cast holds because a Tracking object, or null, was written with writeSerializable at
        // this position.
        this.mTracking = (Tracking) in.readSerializable();
        this.mIsOpened = in.readByte() == 1;
        this.mWillOpenAt = in.readString();
        this.mTimeZone = in.readString();
        this.mHasCity = in.readByte() == 1;
        this.mHasDistrict = in.readByte() == 1;
        this.mHasArea = in.readByte() == 1;
        this.mHasAddress = in.readByte() == 1;
        this.mIsMobileCountryCodeEditable = in.readByte() == 1;
        // Replaces the empty default list from the field initialiser; a list written as null by
        // writeList comes back as null here.
        this.mAvalibleFoodCharacteristics = in
            .readArrayList(FoodCharacteristic.class.getClassLoader());
        this.mIsAdyen3dsEnabled = in.readByte() == 1;
        this.mIsAdyenRecuringEnabled = in.readByte() == 1;
        this.mIsGroupOrderEnabled = in.readByte() == 1;
        this.mFacebookId = in.readString();
        this.mPublicKey = in.readString();
    }

    /**
     * Used by the Android framework to recreate instances from a Parcel, including when this
     * object is nested inside another Parcelable; newArray supplies typed arrays of the requested
     * size.
     */
    public static final Parcelable.Creator<ApiConfiguration> CREATOR = new Parcelable.Creator<ApiConfiguration>() {
        public ApiConfiguration createFromParcel(Parcel source) {
            return new ApiConfiguration(source);
        }

        public ApiConfiguration[] newArray(int size) {
            return new ApiConfiguration[size];
        }
    };
}
