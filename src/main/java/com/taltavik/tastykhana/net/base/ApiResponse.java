/*
 * Decides whether a response body counts as success. It needs a top-level status_code of 200 or
 * 201, or otherwise a true status field. Any decoding, parsing or shape failure, including a body
 * that is not a JSON object, is caught and yields false.
 */
package com.taltavik.tastykhana.net.base;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class ApiResponse {
    public static boolean isValid(NetworkResponse response) {
		boolean isValid = false;
	    try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JsonParser parser = new JsonParser();
			JsonElement json =  parser.parse(jsonString);//using parser to get top level JsonElement

            JsonObject obj = json.getAsJsonObject();
            // A status_code that is not 200 or 201 does not end the check, e.g. status_code 404
            // with status true still falls to the else branch and is valid.
            if(obj.has("status_code") && (obj.get("status_code").getAsInt()==200 ||
				obj.get("status_code").getAsInt()==201)){
                isValid = true;
            } else if(obj.has("status") && obj.get("status").getAsBoolean()){
                isValid = true;
            }

        } catch (UnsupportedEncodingException | JsonSyntaxException | IllegalStateException
                | NoClassDefFoundError | OutOfMemoryError e) {
        }

	    // without a 200/201 status_code or a true status, the response data is considered invalid
        return isValid;
    }
}
