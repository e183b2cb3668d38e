/*
 * Fetches a fixed JSON document with a GET and no body, and takes its "update" object as a map of
 * strings. parseResponse stores that map in ConfigurationStore as a side effect, then hands the
 * same map to the listener. The constructor leaves caching at its default, while copy() turns it
 * off.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;

public class ShouldForceUpdateRequest extends JsonRequest<HashMap<String, String>> {

	public ShouldForceUpdateRequest(VolleyListener<HashMap<String, String>> volleyListener, Listeners.FPLoadingListener loadingListener) {
		super(Method.GET, "https://api.mealservice.example/uploads/update.json", null, volleyListener, loadingListener, new TypeToken<HashMap<String, String>>() {
		}.getType());
	}

	@Override
	protected Response<HashMap<String, String>> parseResponse(NetworkResponse response) {
		Response<HashMap<String, String>> result;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonElement = jsonParser.parse(jsonString);
			JsonObject object = jsonElement.getAsJsonObject();

			HashMap<String, String> returnObject = null;

			// If the key is missing, for example with {"other":1}, returnObject stays null. Null
			// is then both stored and delivered as a success.
			if (object != null && object.has("update")) {
				Gson gson = new Gson();
				Type type = new TypeToken<HashMap<String, String>>() {}.getType();
				returnObject = gson.fromJson(object.get("update"), type);
			}

			// This runs on every successful parse, before the Response is built, including when
			// the map is null.
			ConfigurationStore.setForceUpdate(returnObject);

			result = Response.success(returnObject, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JsonParseException e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected JsonRequest<HashMap<String, String>> copy() {
		ShouldForceUpdateRequest copy =  new ShouldForceUpdateRequest(this.mVolleyListener, this.mLoadingListener);
		// Only copies are marked uncached. The constructor does not call setShouldCache.
		copy.setShouldCache(false);
		return copy;
	}

	@Override
	protected int getLoadingMessageResource() {
		// Returns 0 instead of a string resource id, unlike the other requests here.
		return 0;
	}
}
