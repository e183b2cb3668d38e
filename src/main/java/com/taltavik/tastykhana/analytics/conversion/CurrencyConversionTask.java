/*
 * Runs one currency conversion on a background thread and hands the result, on the main thread, to
 * whichever activity and listener are registered. register and unregister let a screen detach
 * across pauses or recreation. onPostExecute stores the result, and deliverResult releases it the
 * first time a result and a listener are both present. Failures never escape the background work:
 * they are packed into the ConversionResult together with the order details.
 */
package com.taltavik.tastykhana.analytics.conversion;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Converts an order value into another currency with the rate of an exchange-rate service. The
 * result goes to the listener only while one is registered: a result that arrives while the
 * screen is paused waits for the next register().
 */
public class CurrencyConversionTask extends AsyncTask<CurrencyConversionInput, Void, ConversionResult> {

    /**
     * The source and target codes fill the two %s in that order.
     */
    private static final String RATE_URL = "https://api.rates.example/rates?from=%s&to=%s";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface OnCompleteListener<T> {
        void onComplete(T result);
    }

    /**
     * Only checked for null, as a sign that a screen is registered.
     */
    private Activity mActivity;
    private OnCompleteListener<ConversionResult> mListener;
    /**
     * A result not yet handed over. It is cleared on delivery so it goes out at most once.
     */
    private ConversionResult mResult;

    public CurrencyConversionTask(Activity activity, OnCompleteListener<ConversionResult> listener) {
        // No result exists yet, so this first registration delivers nothing.
        register(activity, listener);
    }

    public void register(Activity activity, OnCompleteListener<ConversionResult> listener) {
        mActivity = activity;
        mListener = listener;
        // Passes on a result that arrived while no listener was registered.
        deliverResult();
    }

    public void unregister() {
        mActivity = null;
        mListener = null;
    }

    @Override
    protected ConversionResult doInBackground(CurrencyConversionInput... params) {
        // Only the first input is converted; any further ones are ignored.
        CurrencyConversionInput input = params[0];
        Double converted = null;
        Error error = null;
        try {
            // A missing value becomes an error result through the catch below, not a crash.
            if (input.getValue() == null) {
                throw new IllegalArgumentException("No value to convert");
            }
            double rate = 1;
            // The same code in any letter case needs no network call and the rate stays 1. For
            // example, 250 from "inr" to "INR" gives 250. A null currency code throws here and
            // also ends as an error result.
            if (!input.getCurrencyCode().equalsIgnoreCase(input.getTargetCurrencyCode())) {
                rate = getRate(input.getCurrencyCode(), input.getTargetCurrencyCode());
            }
            converted = input.getValue() * rate;
        } catch (Exception e) {
            // Every failure (a null value, network, HTTP status or JSON) leaves converted null and
            // is wrapped here.
            error = new Error("Currency conversion failed", e);
        }
        // The order code, the original value and the guest flag travel with the result, including
        // after an error.
        return new ConversionResult(converted, error, input.getOrderCode(), input.getValue(), input.isGuest());
    }

    /**
     * Asks the service for the rate; it answers {"rate": number}.
     */
    private static double getRate(String from, String to) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(String.format(RATE_URL, from, to)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status other than 200 fails the conversion.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Rate service answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The whole body is read into memory before parsing.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // A body without a numeric "rate" field makes getDouble throw, which fails the
            // conversion.
            return new JSONObject(out.toString("UTF-8")).getDouble("rate");
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ConversionResult result) {
        // Runs on the main thread. The result is kept so it can wait for a listener to register.
        mResult = result;
        deliverResult();
    }

    /**
     * Hands the result over once, to a registered listener.
     */
    private void deliverResult() {
        if (mResult != null && mActivity != null && mListener != null) {
            ConversionResult result = mResult;
            // Cleared before the call, so a listener that registers again from inside onComplete
            // does not receive the same result twice.
            mResult = null;
            mListener.onComplete(result);
        }
    }
}
