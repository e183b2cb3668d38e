/*
 * Volley error built from an HTTP error body. The constructor parses the JSON once and keeps the
 * status code, plus either a per-field error list or a developer message, message and exception
 * type, which the request error handling reads back. A body with data.items fills only the error
 * list. Otherwise the three text fields come from data, defaulting to empty strings when missing
 * or JSON null. A top-level error_description replaces the message. A body that fails JSON parsing
 * is only logged, leaving fields null or zero.
 */
package com.taltavik.tastykhana.net.base;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.data.models.CustomerError;
import com.taltavik.tastykhana.utils.FPLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ApiError extends VolleyError  {
    private ArrayList<CustomerError> mErrorList;
    private String mStatus;
    private String mMessage;
    private String mExceptionType;
    private int mErrorCode;

    public ApiError(NetworkResponse response) {
        super(response);
        parseResponse(response);
    }

    private void parseResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the Content-Type header; Volley's parser falls back to
            // ISO-8859-1 when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			JsonParser parser = new JsonParser();
			JsonElement json =  parser.parse(jsonString);//using parser to get top level JsonElement
			if(json.isJsonObject()){
                JsonObject obj = json.getAsJsonObject();
                if (obj.isJsonObject()) {
                    if (obj.has("status_code")) {
                        mErrorCode = obj.get("status_code").getAsInt();
                        FPLog.println("Error code " + mErrorCode);
                    }
                    if(obj.has("data")){
                        // Expects data to be a JSON object; getAsJsonObject throws
                        // IllegalStateException otherwise, and neither catch below covers that.
                        JsonObject error = obj.get("data").getAsJsonObject();
                        if(error.has("items")) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<CustomerError>>() {}.getType();
                            // Items become CustomerError objects; in this branch status, message
                            // and exception type stay null unless error_description sets the
                            // message.
                            mErrorList = gson.fromJson(error.get("items").toString(), type);
                        }else {
                            if (error.has("developer_message") && !error.get("developer_message").isJsonNull()) {
                                mStatus = error.get("developer_message").getAsString();
                            } else {
                                mStatus = "";
                            }
                            FPLog.println("Error status" + mStatus);

                            if (error.has("message") && !error.get("message").isJsonNull()) {
                                mMessage = error.get("message").getAsString();
                            } else {
                                mMessage = "";
                            }
                            FPLog.println("Error message" + mMessage);

                            if (error.has("exception_type") && !error.get("exception_type").isJsonNull()) {
                                mExceptionType = error.get("exception_type").getAsString();
                            } else {
                                mExceptionType = "";
                            }
                            FPLog.println("Error exception_type " + mExceptionType);

                        }
                    }

                    // Checked after data, so for a body with both data.message and
                    // error_description, getMessage returns error_description.
                    if(obj.has("error_description") && !obj.get("error_description").isJsonNull()){
                        mMessage = obj.get("error_description").getAsString();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (JsonSyntaxException e) {
            // This will in turn simply pass the entire data byte array as response to the error object
            e.printStackTrace();
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public int getErrorCode(){
        return mErrorCode;
    }


    public String getExceptionType() {
        return mExceptionType;
    }

    /**
     * Overrides Throwable's message, so it returns the parsed text, possibly null or empty, rather
     * than any exception detail.
     */
    @Override
    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public ArrayList<CustomerError> getErrorList() {
        return mErrorList;
    }

    /**
     * Joins each item's message with newlines, e.g. items "A" and "B" give "A\nB"; returns an
     * empty string when there is no list.
     */
    public String getErrorListString(){
        String msg = "";
        if(mErrorList != null){
            int count = 0;
            for (CustomerError error : mErrorList) {
                if (count > 0){
                    msg += "\n";
                }
                msg += error.getErrorMessage();
                count++;
            }
        }
        return msg;
    }
}
