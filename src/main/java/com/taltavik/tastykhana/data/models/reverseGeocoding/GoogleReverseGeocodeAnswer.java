/*
 * Top-level Gson model of a Google reverse-geocoding reply: the status string and the list of
 * matching addresses.
 */
package com.taltavik.tastykhana.data.models.reverseGeocoding;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GoogleReverseGeocodeAnswer implements Serializable {

    private static final long serialVersionUID = -7180553897224608227L;

    /**
     * Stays null rather than empty when the reply has no results key, because the no-arg
     * constructor initialises nothing.
     */
    @SerializedName("results")
    private ArrayList<GoogleDetailsAddress> mAddresses;
    @SerializedName("status")
    private String mStatus;

    // Constructeurs
    public GoogleReverseGeocodeAnswer() {
    }

    // Getters et Setters

    public ArrayList<GoogleDetailsAddress> getAddresses() {
        return mAddresses;
    }

    public void setAddresses(ArrayList<GoogleDetailsAddress> addresses) {
        mAddresses = addresses;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
