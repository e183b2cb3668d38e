/*
 * Holds app-wide fixed values used elsewhere: the API base URL, environment and server version,
 * platform and API key strings, brand names, the default font asset path, and date and time
 * patterns.
 */
package com.taltavik.tastykhana.utils;

/** Application constants */
public class Constants {

	public static final String ENCODING = "utf-8";

	public static final String APP_PLATFORM = "android";

	public static final String BASE_URL = "https://api.service.example";
	public static final String ENVIRONMENT = "live";
	public static final String BUG_SENSE = "BUGSENSE_API_KEY";
	public static final String GTM_ID = "GTM_CONTAINER_ID";

	public static final String SERVER_VERSION = "4.0";
	public static final boolean ENABLE_LOGS = false;

	public static final String APP_BRAND = "foodpanda";
	public static final String APP_BRAND_FOODPANDA = "foodpanda";

	public static final String DEFAULT_FONT = "fonts/Roboto-Regular.ttf";

	/**
	 * This is a 24-hour pattern; for example, 2:05 pm formats as "14:05".
	 */
	public static final String TIME_FORMAT = "HH:mm";

	public static final String DATE_REVIEW_FORMAT = "yyyy-MM-dd";

	public static final String API_KEY = "android";

	public static final String API_SECRET = "API_SECRET_PLACEHOLDER";
}
