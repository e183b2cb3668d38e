/*
 * Static helpers shared across the app, grouped around a few jobs: matching location results
 * against the lists of countries, cities and languages the app holds, formatting prices and
 * sorting vendors, switching the app locale, cancelling queued network requests, and showing
 * toasts and the soft keyboard. Several helpers read the current ApiConfiguration from
 * ConfigurationStore, so their results depend on that configuration being loaded first; most of
 * them fall back to defaults when it is absent. formatCurrency keeps a formatter and its symbols
 * in static fields and rebuilds them only when the locale language changes. The name-matching
 * helpers all strip accents with removeAccents before comparing, and try a prefix match over the
 * whole list before a looser substring match.
 */
package com.taltavik.tastykhana.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.data.models.Language;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.data.models.events.EventAction;
import com.taltavik.tastykhana.data.models.events.LocalEvent;
import com.taltavik.tastykhana.data.models.vendors.ListElement;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.net.requests.GetCountryRequest;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declared abstract and holding only static members, so it is used through the class name and
 * cannot be instantiated directly.
 */
public abstract class Utils {

    /**
     * Minimum password length enforced by isPasswordValid; a password of exactly this many
     * characters passes.
     */
    public static final int PASS_MIN_LENGTH = 4;
    /**
     * Source of random view ids in generateLocalViewId when no tag is given.
     */
    private static final Random sRandomIntGenerator = new Random();
    /**
     * Cached symbols for formatCurrency; the currency symbol and any separators set on it stay
     * until the cache is rebuilt for a new language.
     */
    private static DecimalFormatSymbols mDecimalFormatSymbols;
    private static DecimalFormat mFormatter;
    /**
     * Language of the locale the cached symbols were built for; null forces a rebuild on the first
     * formatCurrency call.
     */
    private static String mDecimalFormatLanguage = null;
    /**
     * Random source for randomString, separate from sRandomIntGenerator.
     */
    static Random rnd = new Random();
    /**
     * Character pool randomString draws from, one character per position.
     */
    static final String sRandomSet = "abcdefghijklmnoperstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Case-insensitive lookup of a country by its code, returning the first match or null when
     * either input is null or nothing matches.
     */
    public static Country getCountryWithCode(String code,final Collection<Country> countries) {
        if(code==null){
            // A null code falls back to the country code saved in shared preferences, so callers
            // can omit it to look up the stored country.
            code = SharedPreferencesData.getCountryCode();
        }
        if (countries != null && code != null) {
            for (Country country : countries) {
                if (code.equalsIgnoreCase(country.getCode())) {
                    return country;
                }
            }
        }
        return null;
    }

    /**
     * Works out a country code for the device, returning null if anything throws, for example when
     * the telephony service is unavailable.
     */
    public static String getUserCountry(final Context context) {
        String realCountry = null;
        try {
            // Starts from the country of the current resource locale, which is returned as the
            // locale gives it if no SIM country follows.
            realCountry = context.getResources().getConfiguration().locale.getCountry();
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // A two-letter SIM country overrides the locale value and is lower-cased with
            // Locale.US so the result does not depend on the device language.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                realCountry = simCountry.toLowerCase(Locale.US);
            }

            // The network country is only consulted when no value is set yet and the phone is not
            // CDMA.
            if (realCountry == null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    realCountry = networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            realCountry = null;
        }
        return realCountry;
    }

    /**
     * Returns the first city whose id equals the given id, or null for a null collection or no
     * match.
     */
    public static City getCityWithId(int id,final Collection<City> cities) {
        if (cities != null) {
            for (City city : cities) {
                if (city.getId() == id) {
                    return city;
                }
            }
        }
        return null;
    }

    /**
     * Matches only the first two characters of each language code against the given code, ignoring
     * case, so "en" would match a code such as "en-GB"; the first match wins.
     */
    public static Language getLanguageWithPartialCode(String code,final Collection<Language> languages) {
        if (languages != null && code != null) {
            for (Language language : languages) {
                if (code.equalsIgnoreCase(language.getLanCode().substring(0, 2))) {
                    return language;
                }
            }
        }
        return null;
    }

    /**
     * Whole-code, case-insensitive match; returns null for null inputs or no match.
     */
    public static Language getLanguageWithCode(String code,final Collection<Language> languages) {
        if (languages != null && code != null) {
            for (Language language : languages) {
                if (code.equalsIgnoreCase(language.getLanCode())) {
                    return language;
                }
            }
        }
        return null;
    }

    /**
     * Returns the smallest key in the sparse array, e.g. keys {5, 2, 9} give 2; a null or empty
     * array gives 0.
     */
    public static int getLowestId(SparseArrayCompat<ArrayList<Area>> mAreaList) {
        if (mAreaList == null){
            return  0;
        }

        int lowestindex = Integer.MAX_VALUE;
        for (int i = 0; i < mAreaList.size(); i++) {
            if (mAreaList.keyAt(i) < lowestindex) {
                lowestindex = mAreaList.keyAt(i);
            }
        }
        // Still at the sentinel means no key was seen, so 0 is returned instead of
        // Integer.MAX_VALUE.
        if (lowestindex == Integer.MAX_VALUE){
            lowestindex = 0;
        }
        return lowestindex;

    }

    /**
     * Sub-areas count as required unless the configuration uses both areas and districts and the
     * selected district carries a sub-area list that is known to be empty.
     */
    public static boolean isSubAreaRequired(Area selectedDistrict, ApiConfiguration conf) {
        boolean isSubAreaNeeded = true;

        if(conf!=null && conf.isHasArea() && conf.isHasDistrict() && selectedDistrict!=null){
            // A district without a list (e.g. one found by location) has its sub-areas still to load
            ArrayList<Area> subAreaList = selectedDistrict.getSubAreas();
            if(subAreaList!=null && subAreaList.size()==0){
                isSubAreaNeeded = false;
            }
        }

        return isSubAreaNeeded;
    }

    /**
     * True if any entry in the type list is exactly "country"; a null list gives false.
     */
    public static boolean isCountryField(ArrayList<String> types) {
        if (types != null) {
            for (String type : types) {
                if (type.equals("country")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * City components are recognised by the "locality" type, compared exactly and
     * case-sensitively.
     */
    public static boolean isCityField(ArrayList<String> types) {
        if (types != null) {
            for (String type : types) {
                if (type.equals("locality")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPostalCodeField(ArrayList<String> types) {
        if (types != null) {
            for (String type : types) {
                if (type.equals("postal_code")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Either "route" or "street_address" marks a street component.
     */
    public static boolean isStreetField(ArrayList<String> types) {
        if (types != null) {
            for (String type : types) {
                if (type.equals("route") || type.equals("street_address")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only letters and digits, so spaces go too, e.g. "St. John's 12" becomes "StJohns12";
     * null or empty input is returned as it came.
     */
    public static String clearPunctuationMarks(String string) {
        if (!TextUtils.isEmpty(string)) {
            int length = string.length();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                char c = string.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }
            string = builder.toString();
        }
        return string;
    }

    public static String removeAccents(String string) {
        // NFD splits accented letters into a base letter plus combining marks, which the loop
        // below then drops, e.g. "Zürich" becomes "Zurich".
        string = string == null ? null : Normalizer.normalize(string, Normalizer.Form.NFD);
        if (string != null) {
            int length = string.length();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                char c = string.charAt(i);
                int type = Character.getType(c);
                // All three Unicode mark categories are removed so that only base characters
                // remain.
                if (type != Character.NON_SPACING_MARK
                        && type != Character.COMBINING_SPACING_MARK && type != Character.ENCLOSING_MARK) {
                    builder.append(c);
                }
            }
            string = builder.toString();
        }
        return string;
    }

    /**
     * Maps a city name from a location lookup to one of the app's cities by comparing
     * accent-stripped names case-sensitively.
     */
    public static City getLocalCity(String googleCityName, ArrayList<City> cities) {
        if (googleCityName != null && cities != null) {
            googleCityName = removeAccents(googleCityName);
            // First pass accepts a prefix match in either direction, e.g. "New York City" matches
            // a city named "New York"; it runs over the whole list before any substring match is
            // tried.
            for (City city : cities) {
                String name = removeAccents(city.getName());
                if (googleCityName.startsWith(name) || name.startsWith(googleCityName)) {
                    return city;
                }
            }
            // Second pass falls back to a substring match in either direction, so a prefix match
            // later in the list beats a substring match earlier in it.
            for (City city : cities) {
                String name = removeAccents(city.getName());
                if (googleCityName.contains(name) || name.contains(googleCityName)) {
                    return city;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a location result names the given country: first by code, then by
     * accent-stripped, lower-cased title using prefix and then substring matching; a null country
     * gives false.
     */
    public static boolean isSameCountry(String countryName, String countryCode, Country country){
        boolean foundCountry = false;

        if (country != null) {
            String mCountryCode = country.getCode().toLowerCase(Locale.getDefault());

            if(countryCode!=null)
                countryCode = countryCode.toLowerCase(Locale.getDefault());

            // A null countryCode simply fails this comparison, leaving the name check to decide.
            foundCountry = mCountryCode.equalsIgnoreCase(countryCode);

            if (!foundCountry && countryName != null) {
                countryName = removeAccents(countryName);
                countryName = countryName.toLowerCase(Locale.getDefault());
                String name = removeAccents(country.getTitle());
                name = name.toLowerCase(Locale.getDefault());

                if (countryName.startsWith(name) || name.startsWith(countryName)) {
                    foundCountry = true;
                } else if (countryName.contains(name) || name.contains(countryName)) {
                    foundCountry = true;
                }
            }
        }

        return foundCountry;
    }

    /**
     * Finds the app country for a location result: an exact code match over the whole list wins
     * first, then a title prefix match, then a title substring match.
     */
    public static Country getLocalCountry(String googleCountryName, String googleCountryCode, ArrayList<Country> countries) {

        if (countries != null) {
            if (googleCountryCode != null) {
                googleCountryCode = googleCountryCode.toLowerCase(Locale.getDefault());
                for (Country country : countries) {
                    String countryCode = country.getCode().toLowerCase(Locale.getDefault());
                    if (countryCode.equals(googleCountryCode)) {
                        return country;
                    }
                }
            }
            if (googleCountryName != null) {
                // Unlike isSameCountry, names are not lower-cased here, so these title comparisons
                // are case-sensitive after accent removal.
                googleCountryName = removeAccents(googleCountryName);
                for (Country country : countries) {
                    String countryName = removeAccents(country.getTitle());
                    if (googleCountryName.startsWith(countryName) || countryName.startsWith(googleCountryName)) {
                        return country;
                    }
                }
                for (Country country : countries) {
                    String countryName = removeAccents(country.getTitle());
                    if (googleCountryName.contains(countryName) || countryName.contains(googleCountryName)) {
                        return country;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies the language as the default locale and resource configuration, returning true only
     * when the language or country actually changed.
     */
    @SuppressLint("NewApi")
    public static boolean setLocaleLanguage(Language language, final Context context) {
        boolean newLanguage = false;
        if (language != null) {
            String newCodeLanguage = language.getRealLanguageCode();
            if (!TextUtils.isEmpty(newCodeLanguage)) {
                String newCountryCode = Language.getCountryCodeLanguage(language.getLanCode());
                Locale currLocale = Locale.getDefault();
                // Skips all work, including the translation reload, when both language and country
                // already match the current default locale.
                if (!TextUtils.equals(newCodeLanguage, currLocale.getLanguage()) ||
                        !TextUtils.equals(newCountryCode, currLocale.getCountry())) {
                    currLocale = new Locale(newCodeLanguage, newCountryCode);
                    Locale.setDefault(currLocale);
                    Resources  resources = context.getResources();
                    Configuration configuration = resources.getConfiguration();
                    // API 17 added Configuration.setLocale; older versions set the public locale
                    // field directly.
                    if(android.os.Build.VERSION.SDK_INT>=17){
                        configuration.setLocale(currLocale);
                    }else{
                        configuration.locale = currLocale;
                    }

                    // Pushes the new locale into the resources so subsequent string lookups use
                    // it.
                    resources.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                    Listeners.FPLoadingListener listener = null;
                    // The context is passed as the loading listener only when it implements the
                    // interface, so reloadData receives null for other contexts.
                    if (context instanceof Listeners.FPLoadingListener) {
                        listener = (Listeners.FPLoadingListener) context;
                    }
                    TranslationUtils.getInstance().reloadData(listener);
                    newLanguage = true;
                }
            }
        }
        return newLanguage;
    }

    public static void cancelAllRequests() {
        // An empty tag makes the filter below match every request, so this cancels everything
        // still awaiting a response.
        cancelAllRequestsContainingTag("");
    }

    /**
     * Cancels queued requests whose String tag contains the given text, e.g. tag "cart" also
     * cancels a request tagged "cart_update".
     */
    public static void cancelAllRequestsContainingTag(final String tag) {
        Network.getQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                String requestTag = (String) request.getTag();
                boolean cancelCondition = TextUtils.isEmpty(tag) || (requestTag != null && requestTag.contains(tag));
                // Requests that already delivered a response are left alone even when their tag
                // matches.
                return cancelCondition && !request.hasHadResponseDelivered();
            }
        });
    }

    /**
     * Unlike cancelAllRequestsContainingTag, this needs an exact tag match, while a null tag
     * matches every request; delivered requests are skipped in both.
     */
    public static void cancelAllRequests(final String tag) {
        Network.getQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if ((tag == null || tag.equals(request.getTag())) && request.hasHadResponseDelivered() == false) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Formats an amount with the configured currency symbol, separators and decimal digits,
     * returning null when no configuration or currency symbol is present.
     */
    public static String formatCurrency(Double number) {

        ApiConfiguration configuration = ConfigurationStore.getConfiguration().getApiConfiguration();
        // Null and negative amounts are shown as zero.
        if (number == null || number < 0) {
            number = 0.0;
        }

        String formattedAmount = null;

        if (configuration != null && configuration.getCurrencySymbol() != null) {

            // Reuses the cached formatter until the default locale's language differs from the one
            // it was built for.
            if (mDecimalFormatSymbols == null || !Locale.getDefault().getLanguage().equals(mDecimalFormatLanguage)) {
                // Create the symbols and formatter for the current locale's language
                Locale locale = Locale.getDefault();
                mDecimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
                mDecimalFormatLanguage = Locale.getDefault().getLanguage();
                mFormatter = new DecimalFormat();
            }

            // Set the Currency character
            mDecimalFormatSymbols.setCurrencySymbol(configuration.getCurrencySymbol());

            // Override the separators when the configuration defines them
            if (configuration.getDecimalSeparator() != 0) {
                mDecimalFormatSymbols.setDecimalSeparator(configuration.getDecimalSeparator());
            }
            if (configuration.getThousandsSeparator() != 0) {
                mDecimalFormatSymbols.setGroupingSeparator(configuration.getThousandsSeparator());
            }

            int decimalDigits = configuration.getDecimalDigits();
            String pattern;
            // The pattern gets one "0" per decimal digit, e.g. 2 digits give "#,##0.00"; zero
            // digits give "#,###" with grouping and no fraction.
            if (decimalDigits > 0) {
                pattern = "#,##0.";
                while (decimalDigits > 0) {
                    pattern = pattern + "0";
                    decimalDigits--;
                }
            } else {
                pattern = "#,###";
            }

            mFormatter.applyPattern(pattern);
            mFormatter.setDecimalFormatSymbols(mDecimalFormatSymbols);

            formattedAmount = mFormatter.format(number);
            // Drops a trailing zero fraction, e.g. with '.' as the configured separator and 2
            // digits, 1234.0 formats as "1,234.00" and becomes "1,234", while 1234.5 stays
            // "1,234.50".
            if (formattedAmount.endsWith(configuration.getDecimalSeparator() + "00")) {
                formattedAmount = formattedAmount.substring(0, formattedAmount.length() - 3);
            } else if (formattedAmount.endsWith(configuration.getDecimalSeparator() + "0")) {
                formattedAmount = formattedAmount.substring(0, formattedAmount.length() - 2);
            }
            // The symbol goes after the amount only for position "right" (any case); otherwise it
            // goes before, each time separated by a space, e.g. "$ 1,234".
            if ("right".equalsIgnoreCase(configuration.getCurrencySymbolPosition())) {
                formattedAmount = formattedAmount + " " + configuration.getCurrencySymbol();
            } else {
                formattedAmount = configuration.getCurrencySymbol() + " " + formattedAmount;
            }
        }

        return formattedAmount;
    }

    /**
     *
     * @param vendorList
     * @param sortType one of the R.string.NEXTGEN_* sort keys
     * @return the same list, sorted in place
     */
    public static ArrayList<Vendor> sortVendors(ArrayList<Vendor> vendorList, int sortType) {
        // Sorts in place with the comparator for the sort key; a null list is returned as null.
        if (vendorList != null) {
            Collections.sort(vendorList, getComparator(sortType));
        }
        return vendorList;
    }


    /**
     * Get vendor comparator; delivering vendors always come first.
     *
     * @param sortType one of the R.string.NEXTGEN_* sort keys
     */
    private static Comparator<Vendor> getComparator(final int sortType) {
        // Delivering vendors always sort before non-delivering ones; only vendors on the same side
        // of that split are compared by the sort key.
        Comparator<Vendor> creationComparator = new Comparator<Vendor>() {
            @Override
            public int compare(Vendor object1, Vendor object2) {
                if (object1 != null && object2 != null) {
                    // True when both vendors are delivering or both are not, which is when the
                    // sort key applies.
                    if (object1.isDelivering() && object2.isDelivering() || (!object1.isDelivering() && !object2.isDelivering())) {
                        // A sort key not listed here falls out of the switch and compares as 0,
                        // keeping the existing order for a stable sort.
                        switch (sortType) {
                            case R.string.NEXTGEN_TITLE_ASCENDING:
                                // Ascending by name with null names placed last; two null names
                                // compare equal.
                                if (object1.getName() != null) {
                                    return object2.getName() != null ? object1.getName().compareTo(object2.getName()) : -1;
                                } else if (object2.getName() != null) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            case R.string.NEXTGEN_TITLE_DESCENDING:
                                // Exact reverse of the ascending case, so null names come first
                                // here.
                                if (object2.getName() != null) {
                                    return object1.getName() != null ? object2.getName().compareTo(object1.getName()) : -1;
                                } else if (object1.getName() != null) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            case R.string.NEXTGEN_RATING_ASCENDING:
                                // Rating, minimum order, delivery fee and delivery time compare
                                // numerically; only rating has a descending variant.
                                return Double.valueOf(object1.getRating()).compareTo(object2.getRating());
                            case R.string.NEXTGEN_RATING_DESCENDING:
                                return Double.valueOf(object2.getRating()).compareTo(object1.getRating());
                            case R.string.NEXTGEN_MIN_ORDER:
                                return Double.valueOf(object1.getMinOrderAmount()).compareTo(object2.getMinOrderAmount());
                            case R.string.NEXTGEN_DELIVERY_FEE:
                                return Double.valueOf(object1.getMinDeliveryFee()).compareTo(object2.getMinDeliveryFee());
                            case R.string.NEXTGEN_DELIVERY_TIME:
                                return Integer.valueOf(object1.getMinDeliveryTime()).compareTo(object2.getMinDeliveryTime());

                        }
                    } else {
                        // Mixed pair: the delivering vendor goes first, e.g. delivering vs. not
                        // delivering returns -1.
                        return object1.isDelivering() ? -1 : 1;
                    }
                }
                // Reached when either vendor is null or the sort key is unknown; such pairs
                // compare as equal.
                return 0;
            }
        };
        return creationComparator;
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= PASS_MIN_LENGTH;
    }

    /**
     * Returns the MD5 digest of the password's bytes in the platform default charset as 32
     * lowercase hex characters, or an empty string if MD5 is unavailable.
     */
    public static final String encryptMD5(String password) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = "";
                // Masking with 0xFF turns the signed byte into 0 to 255 so negative bytes do not
                // produce "ffffff.." prefixes.
                h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values, e.g. 0x0A gives "a" and becomes "0a", keeping every
                // byte at two characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }

                hexString.append(h);
            }
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Two lists are equal when both are null, or when they have the same size and equal elements
     * in the same order; one null list gives false.
     */
    public static <T> boolean areListsEqual(List<T> aList, List<T> bList) {
        boolean answer = false;
        if (aList != null && bList != null) {
            if (aList.size() == bList.size()) {
                int pos = 0;
                for (T area : aList) {
                    if (area.equals(bList.get(pos))) {
                        pos++;
                    } else {
                        // Returns false at the first position where the elements differ.
                        return answer;
                    }
                }
                answer = aList.containsAll(bList);
            }
        } else if (aList == null && bList == null) {
            answer = true;
        }
        return answer;
    }

    /**
     * Looks up a translated string for the server id and shows it as a short toast; nothing is
     * shown for a null context or an empty translation.
     */
    public static void showToast(Context context, int textServerId) {
        if (context != null) {
            String info = TranslationUtils.getInstance().loadString(context, null, null, textServerId);
            showTranslatedToast(context, info);
        }
    }

    /**
     * Same as the single-id variant but passes parameters through to the translation lookup for
     * substitution.
     */
    public static void showToast(Context context, int textServerId, Object... parameters) {
        if (context != null) {
            String info = TranslationUtils.getInstance().loadString(context, null, null, textServerId, parameters);
            showTranslatedToast(context, info);
        }
    }

    public static void showToast(Context context, String textServerId){
        if(context != null){
            String info = TranslationUtils.getInstance().loadString(context,null,null,textServerId);
            showTranslatedToast(context,info);
        }
    }

    /**
     * Long-duration variant of showToast.
     */
    public static void showLongToast(Context context, int textServerId) {
        if (context != null) {
            String info = TranslationUtils.getInstance().loadString(context, null, null, textServerId);
            showLongTranslatedToast(context, info);
        }
    }

    /**
     * Shows already-translated text for Toast.LENGTH_LONG, skipping null or empty text.
     */
    public static void showLongTranslatedToast(Context context, String info) {
        if (context != null && !TextUtils.isEmpty(info)) {

            Toast.makeText(context, info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows already-translated text for Toast.LENGTH_SHORT, skipping null or empty text.
     */
    public static void showTranslatedToast(Context context, String info) {
        if (context != null && !TextUtils.isEmpty(info)) {

            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();

        }
    }

    public static void showKeyboard(Context mContext, View mView) {
        if (mContext != null && mView != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline if
            // the user did not request input.
            imm.showSoftInput(mView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Context mContext, View mView) {
        if (mContext != null && mView != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding uses the view's window token, so the view must be attached to a window for
            // this to take effect.
            imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        }
    }

    /**
     * Resolves a drawable resource id by field name through reflection on R.drawable, e.g. an
     * unknown name returns -1.
     */
    public static int getResId(String variableName) {
        try {
            Class<?> clazz = R.drawable.class;
            Field field = clazz.getField(variableName);
            int value = field.getInt(null);
            return value;
        } catch (Exception e) {
            return -1;

        }

    }

    /**
     * True on devices below Honeycomb (API level 11).
     */
    public static boolean isOldVersion() {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Picks a time zone in order of preference: the vendor's metadata, then the API configuration,
     * then the device's current time zone.
     */
    public static String getTimeZone(Vendor vendor){
        if (vendor!=null && vendor.getMetaData()!=null && vendor.getMetaData().getTimeZone()!=null){
            return vendor.getMetaData().getTimeZone();
        }

        else if (ConfigurationStore.getConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration().getTimeZone()!=null){
            return ConfigurationStore.getConfiguration().getApiConfiguration().getTimeZone();
        }
        else{
            return Time.getCurrentTimezone();
        }
    }

    /**
     * Checks a phone number against the configuration's "mobile_number" validation regex; null or
     * empty numbers always fail.
     */
    public static boolean isPhoneValid(String phone){
        boolean match = false;
        if(phone!=null && phone.length()!=0){
            if(ConfigurationStore.getConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration().getCustomerConfiguration()!=null && ConfigurationStore.getConfiguration().getApiConfiguration().getCustomerConfiguration().getFormElements()!=null){
                ArrayList<FormElement> formElements = ConfigurationStore.getConfiguration().getApiConfiguration().getCustomerConfiguration().getFormElements();
                // Every matching element overwrites the result, so with several "mobile_number"
                // entries the last one decides; if none is present the result stays false.
                for(FormElement element:formElements){
                    if("mobile_number".equalsIgnoreCase(element.getFieldName())){
                        if(element.getValidation()!=null){
                            Pattern mPattern = null;
                            mPattern = Pattern.compile(element.getValidation());
                            if(mPattern!=null){
                                Matcher matcher = mPattern.matcher(phone);
                                // matches() requires the whole number to fit the pattern, e.g.
                                // with "[0-9]{8}" "12345678" passes and "1234 5678" fails.
                                match = matcher.matches();
                            }
                        }
                        else{
                            // A mobile_number field without a validation pattern accepts any
                            // non-empty number.
                            match = true;
                        }
                    }
                }
            }
            else{
                // With no customer form configuration loaded, any non-empty number is accepted.
                match = true;
            }
        }
        return match;
    }

    /**
     * Returns the first element whose id equals the given id, or null for a null list or no match.
     */
    public static <T extends ListElement> T getListElementViaId(List<T> list,int id){
        if(list!=null){
            for(T element:list){
                if(element.getId()==id){
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Returns the list's own spelling of a case-insensitive match; the loop does not stop, so the
     * last match wins, e.g. ["Mail", "mail"] with "MAIL" gives "mail".
     */
    public static String getElementIgnoreCase(ArrayList<String> list,String name){
        String share = null;
        for(String s : list){
            if(s.equalsIgnoreCase(name)){
                share = s;
            }
        }
        return share;
    }

    /**
     * Starts a country request for the configured country with closed vendors shown; does nothing
     * when no configuration or country is loaded.
     */
    public static void checkClosed(Listeners.FPLoadingListener activity){
        if(ConfigurationStore.getConfiguration()!=null && ConfigurationStore.getConfiguration().getCountry()!=null){
            GetCountryRequest mCountryRequest = new GetCountryRequest(activity,true,ConfigurationStore.getConfiguration().getCountry().getCode());
            mCountryRequest.setShowClosed(true).start();
        }
    }

    public static boolean areObjectsEqual(Object object1, Object object2) {
        // Both null gives true; a null first object with a non-null second gives false; otherwise
        // the result is object1.equals(object2).
        return object1 == null && object2 == null || (object1 != null || object2 == null) && object1.equals(object2);
    }

    /**
     * Prefers the ISO currency code from the API configuration and otherwise derives one from the
     * country code, e.g. "de" gives "EUR".
     */
    public static String getCurrencyCode(String tempNewCountry) {
		
		String currencyCode = null;
		try {
			if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null) {
				currencyCode = ConfigurationStore.getConfiguration().getApiConfiguration().getCurrencyIsoSymbol();
			}
			if (currencyCode==null) {
				Locale locale = new Locale("", tempNewCountry);
				Currency currency = Currency.getInstance(locale);
				currencyCode = currency.getCurrencyCode();
			}
		}catch (IllegalArgumentException e){
		}

		return currencyCode;
	}

	/**
	 * Returns a positive random id below 0x00FFFFFF when the tag is empty; otherwise the absolute
	 * tag hash, so the same tag always yields the same id.
	 */
	@SuppressLint("NewApi")
	public static int generateLocalViewId(String tag) {

        if (TextUtils.isEmpty(tag)) {
            return sRandomIntGenerator.nextInt(0x00FFFFFF);
        } else {
            return Math.abs(tag.hashCode());
        }

    }

    /**
     * Builds a string of len characters drawn independently from sRandomSet; len 0 gives an empty
     * string.
     */
    public static String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( sRandomSet.charAt( rnd.nextInt(sRandomSet.length()) ) );
        return sb.toString();
    }

    /**
     * The deadline is compared in whole seconds since the epoch and must be strictly in the
     * future, e.g. at 1000 s a deadline of 1000 is already invalid.
     */
    public static boolean isGroupOrderValid(long deadline){
        if((System.currentTimeMillis()/1000) < deadline){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Collects the messages of all message-type actions across the events, in event and action
     * order; null input gives null while events without messages give an empty list.
     */
    public static ArrayList<String> getEventMessages(ArrayList<LocalEvent> mEvents) {
        ArrayList<String> msgsList = null;
        if (mEvents != null) {
            msgsList = new ArrayList<String>();
            for (LocalEvent event: mEvents) {
                if(event.getActions() != null){
                    for (EventAction action: event.getActions()) {
                        if(action.isMessage()){
                            msgsList.add(action.getMessage());
                        }
                    }
                }
            }
        }
        return msgsList;
    }
}
