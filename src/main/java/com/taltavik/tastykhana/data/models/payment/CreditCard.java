/*
 * Gathers card fields and a generation time and turns them into one JSON string through toString.
 * Either the Builder collects the five card fields and build copies them into a new map under
 * fixed keys, or the public constructor takes a ready map. addParams then merges in more entries
 * and overwrites any equal keys. toString prints the time in UTC and then adds each map entry to
 * the JSON object.
 */
package com.taltavik.tastykhana.data.models.payment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard {

    private Date mGenerationtime;

    private Map<String, String> mValues;

    private CreditCard(final Builder builder) {
        mGenerationtime = builder.mGenerationtime;
        mValues = new HashMap<>();
        // Concatenating with an empty string turns a builder field that was never set into the
        // text "null" rather than a null value, so all five keys are present after build.
        mValues.put("number", "" + builder.mNumber);
        mValues.put("holderName", "" + builder.mHolderName);
        mValues.put("cvc", "" + builder.mCvc);
        mValues.put("expiryMonth", "" + builder.mExpiryMonth);
        mValues.put("expiryYear", "" + builder.mExpiryYear);
    }

    public CreditCard(Date generationtime, Map<String, String> values) {
        mGenerationtime = generationtime;
        mValues = values;
    }

    public void addParams(Map<String, String> map) {
        // Writes into the map this card holds. With the public constructor that is the caller's
        // own map instance, so the caller also sees the added entries.
        mValues.putAll(map);
    }

    @Override
    public String toString() {
        // The pattern prints a literal Z, so the zone is set to UTC first to make the printed time
        // actually be UTC, with millisecond precision.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        final JSONObject obj = new JSONObject();
        // A JSONException stops the loop but is swallowed, so the result holds only the entries
        // added before the failure.
        try {
            obj.put("generationtime", df.format(mGenerationtime));
            // Map entries go in after the time, so a map key named generationtime would replace
            // the formatted time.
            for (Map.Entry<String, String> entry : mValues.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException ignored) {
        }
        return obj.toString();
    }

    /**
     * Collects the fields one at a time. Each setter returns the same builder so the calls can be
     * chained before build.
     */
    public static class Builder {
        private final Date mGenerationtime;
        private String mNumber;
        private String mHolderName;
        private String mCvc;
        private String mExpiryMonth;
        private String mExpiryYear;

        public Builder(Date generationtime) {
            mGenerationtime = generationtime;
        }

        public Builder number(String number) {
            this.mNumber = number;
            return this;
        }

        public Builder holderName(String holderName) {
            this.mHolderName = holderName;
            return this;
        }

        public Builder cvc(String cvc) {
            this.mCvc = cvc;
            return this;
        }

        public Builder expiryMonth(String expiryMonth) {
            this.mExpiryMonth = expiryMonth;
            return this;
        }

        public Builder expiryYear(String expiryYear) {
            this.mExpiryYear = expiryYear;
            return this;
        }

        public CreditCard build() {
            return new CreditCard(this);
        }
    }
}
