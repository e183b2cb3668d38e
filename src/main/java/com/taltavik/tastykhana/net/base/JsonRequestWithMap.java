/*
 * Request whose payload is a sorted string-to-string map. After the base parsing, any value stored
 * as a non-string is replaced by its toString form, so callers can treat each non-null value as a
 * String.
 */
package com.taltavik.tastykhana.net.base;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.taltavik.tastykhana.custom.fragments.Listeners;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public abstract class JsonRequestWithMap extends JsonRequest<TreeMap<String, String>> {
    public JsonRequestWithMap(int method, String url, String requestBody, VolleyListener<TreeMap<String, String>> listener, Listeners.FPLoadingListener loadingListener, Type placeHolder) {
        super(method, url, requestBody, listener, loadingListener, placeHolder);
    }

    @Override
    protected Response<TreeMap<String, String>> parseResponse(NetworkResponse response) {

        Response<TreeMap<String, String>> parsedResponse =  super.parseResponse(response);

        // result is null for error responses and failed deserialization, so nothing is converted
        // then.
        if(parsedResponse.result != null) {
            for (Map.Entry<String, String> entry : parsedResponse.result.entrySet()) {
                Object object = entry.getValue();
                // Generic erasure lets non-string values sit in the map when the supplied type
                // allows it, e.g. a number held as Double 5.0 becomes "5.0".
                if (!(object instanceof String)) {
                    if (object != null) {
                        String valueString = object.toString();
                        entry.setValue(valueString);
                    }
                }
            }
        }
        return parsedResponse;
    }
}
