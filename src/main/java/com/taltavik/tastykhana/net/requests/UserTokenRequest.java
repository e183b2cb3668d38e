/*
 * Logs a user in with the OAuth password grant. The body is form-urlencoded, not JSON, which is
 * why getBodyContentType and getParamsEncoding are overridden. A 200 reply is parsed into
 * OAuthData and marked as logged in; any other status becomes an ApiError. The email and password
 * are kept so copy() can resend them, and caching is off.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.OAuthData;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.UrlUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.APIUrls;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;

public class UserTokenRequest extends JsonRequest<OAuthData> {

	private final String mEmail;
	private final String mPassword;

	public UserTokenRequest(VolleyListener<OAuthData> volleyListener, Listeners.FPLoadingListener loadingListener, String email, String password) {
		super(Request.Method.POST, APIUrls.getTokenUrl(), getParams(email, password), volleyListener, loadingListener, new TypeToken<OAuthData>() {
		}.getType());
		mEmail = email;
		mPassword = password;

		setShouldCache(false);
	}

	/**
	 * Merges the fixed client fields with the credentials and a 10-character random state, then
	 * form-encodes the map through UrlUtils. A HashMap does not fix key order. Each call draws a
	 * new state, so a copy() sends a different state value from the original. The scope holds two
	 * values separated by a space.
	 */
	public static String getParams(String email, String password) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("client_id", "android");
		params.put("grant_type", "password");
		params.put("scope", "API_CONSUMER API_GROUP_ORDERS");
		params.put("password", password);
		params.put("username", email);
		params.put("state", Utils.randomString(10));

		return UrlUtils.encodeParameters(params);
	}

	@Override
	protected Response<OAuthData> parseResponse(NetworkResponse response) {
		Response<OAuthData> result;
		// The status is checked before the body is read. A 401, and even a 201, both become
		// ApiError.
		if (response != null && response.statusCode != 200) {
			result = Response.error(new ApiError(response));
		} else {
			try {
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

				// Any Date fields in OAuthData are parsed with the HH:mm pattern.
				Gson gson = new GsonBuilder().setDateFormat("HH:mm").create();
				Type type = new TypeToken<OAuthData>() {}.getType();
				OAuthData oAuthData = gson.fromJson(jsonString, type);
				// Set here, so every OAuthData delivered from a 200 reply reports itself as logged
				// in, whatever the body says.
				oAuthData.setIsLogedIn(true);

				result = Response.success(oAuthData, HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				result = Response.error(new ParseError(e));
			}
		}
		return result;
	}

	@Override
	protected JsonRequest<OAuthData> copy() {
		UserTokenRequest copy = new UserTokenRequest(mVolleyListener, mLoadingListener, mEmail, mPassword);
		return copy;
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_LOGGING_IN;
	}

	@Override
	public String getBodyContentType() {
		// This must match the encoding getParams produces. Declaring JSON here would send a form
		// body under the wrong type.
		return "application/x-www-form-urlencoded; charset=utf-8";
	}

	@Override
	protected String getParamsEncoding() {
		return "utf-8";
	}
}
