/*
 * Loads the country list from a fixed configuration URL, filters it against the whitelabel
 * allow-list and sorts it before handing it to the listener. Unlike the other requests, the URL is
 * built inline with String.format instead of through APIUrls, and its environment, version and
 * brand parameters are fixed. parseResponse decodes the body with the charset from the headers and
 * reads the list with getArrayData. It keeps only the entries that isValidCountry accepts and
 * sorts them by Country's natural order. Invalid responses become an ApiError, and an unsupported
 * charset becomes a ParseError.
 */
package com.taltavik.tastykhana.net.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.reflect.TypeToken;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.ApiResponse;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.utils.WhitelabelConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

public class GetAllCountriesRequest extends JsonRequest<ArrayList<Country>> {
	public GetAllCountriesRequest(Listeners.FPLoadingListener loadingListener, VolleyListener<ArrayList<Country>> listener) {
		super(Method.GET, 
				String.format("https://api.foodpanda.com/configuration/getmobilecountries?" +
				"environment=%1$s&platform=android&version=%2$s&brand=%3$s", 
				"live", 
				"4.0", 
				"foodpanda"), 
				null, listener, loadingListener, new TypeToken<ArrayList<Country>>(){}.getType());
	}

	/**
	 * An empty ALLOWED_COUNTRIES lets every country pass. Otherwise a country passes only when its
	 * code equals an entry, ignoring case: with allowed {"pk"}, code "PK" passes and "BD" does
	 * not.
	 */
	private boolean isValidCountry(Country country) {
		boolean isValid = true;
		if(WhitelabelConstants.ALLOWED_COUNTRIES.length > 0) {
			isValid = false;
			for(String allowedCountryCode : WhitelabelConstants.ALLOWED_COUNTRIES)
				if(allowedCountryCode.equalsIgnoreCase(country.getCode()))
					return true;
		}
		return isValid;
	}

	@Override
    protected Response<ArrayList<Country>> parseResponse(NetworkResponse response) {
		if (ApiResponse.isValid(response)) {
			try {
	            String jsonString =
	                new String(response.data, HttpHeaderParser.parseCharset(response.headers));
	            // getArrayData can return null, in which case the filtering block below is
	            // skipped.
	            ArrayList<Country> countriesList = (ArrayList) getArrayData(jsonString);
	            if(countriesList != null) {
	            	// Filtering keeps the received order of the accepted entries; the order is
	            	// changed only by the sort that follows.
	            	ArrayList<Country> countriesListFiltired = new ArrayList<Country>();
	            	for(Country country : countriesList) {
	            		if(isValidCountry(country))
	            			countriesListFiltired.add(country);
	            	}
	            	countriesList = countriesListFiltired;
	            }
                // Sorting runs after filtering, so only the accepted countries are ordered, using
                // Country's compareTo.
                Collections.sort(countriesList);
	            return Response.success(countriesList,
	                    HttpHeaderParser.parseCacheHeaders(response));
	        } catch (UnsupportedEncodingException e) {
	        	e.printStackTrace();
	            return Response.<ArrayList<Country>>error(new ParseError(e));
	        }  
        } else { 
        	return Response.error(new ApiError(response));
        }
    }
	@Override
	protected JsonRequest<ArrayList<Country>> copy() {
		return new GetAllCountriesRequest(mLoadingListener, mVolleyListener);
	}

	@Override
	protected int getLoadingMessageResource() {
		return R.string.NEXTGEN_DOWNLOADING_COUNTRIES_LOADING;
	}
}
