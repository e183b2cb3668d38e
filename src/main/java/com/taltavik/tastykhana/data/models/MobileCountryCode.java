/*
 * Holds a country code, a country name and a dialling code, all set once through the constructor
 * and never changed. toString builds the picker label from the name and the code, so a null name
 * or code appears as the text "null".
 */
package com.taltavik.tastykhana.data.models;

/**
 * One entry of the local list of mobile dialling codes: the country's ISO code (e.g. "SG"), its
 * name and its dialling code without "+" (e.g. "65").
 */
public class MobileCountryCode {
    private String mCountryCode;
    private String mCountryName;
    private String mMobileCode;

    public MobileCountryCode(String countryCode, String countryName, String mobileCode) {
        mCountryCode = countryCode;
        mCountryName = countryName;
        mMobileCode = mobileCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String getMobileCode() {
        return mMobileCode;
    }

    /**
     * As a picker row shows it, e.g. "Singapore (+65)".
     */
    @Override
    public String toString() {
        // The "+" is added here, so a stored code that already carried one would show it twice.
        return mCountryName + " (+" + mMobileCode + ")";
    }
}
