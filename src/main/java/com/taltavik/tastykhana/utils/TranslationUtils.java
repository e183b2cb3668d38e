/*
 * Resolves texts in three steps: the server map for the current language held in memory, the
 * stored map when the language has changed, and the string resource of the same name. Each
 * loadString call shows its text at once and, while a translations request runs, queues a
 * PendingText. When TranslationsListener receives the answer of the latest request, it installs
 * the map and replays each queued text through the same lookup. A failed request only drops the
 * queue. All of this state lives in one instance, and only getInstance is synchronized.
 */
package com.taltavik.tastykhana.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetTranslationsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Gives the texts of the app in the chosen language. The server translations of that language
 * are keyed by the upper-case name of the string resource (R.string.NEXTGEN_YES is "NEXTGEN_YES"),
 * or by a key the server sends, such as a form label. A key with no server translation falls back
 * to the string resource of that name. The translations are kept in the preferences per language
 * and refreshed by {@link #reloadData(Listeners.FPLoadingListener)}; views and listeners asking
 * for a text while that refresh runs get the new text once it arrives.
 */
public class TranslationUtils {

    public interface TranslationListener {
        void onStringTranslated(String translatedString);
    }

    /**
     * A text to hand out again when the running translations request answers.
     */
    private static class PendingText {
        /**
         * Holds everything needed to redo the lookup; deliverPendingTexts uses mKey when it is set
         * and mResId otherwise.
         */
        private final Context mContext;
        private final TextView mView;
        private final TranslationListener mListener;
        private final int mResId;
        private final String mKey;
        private final Object[] mParams;

        private PendingText(Context context, TextView view, TranslationListener listener, int resId, String key, Object[] params) {
            mContext = context;
            mView = view;
            mListener = listener;
            mResId = resId;
            mKey = key;
            mParams = params;
        }
    }

    private static TranslationUtils sInstance;

    /** The language of mTranslations. */
    private String mLanguageCode;
    /** Server texts by upper-case key, null while none are known for mLanguageCode. */
    private HashMap<String, String> mTranslations;
    /** The request whose answer is awaited; answers of older requests are ignored. */
    private GetTranslationsRequest mRunningRequest;
    /**
     * Holds at most one entry per view and per listener, which waitForTranslations maintains.
     */
    private final ArrayList<PendingText> mPendingTexts = new ArrayList<PendingText>();

    public static synchronized TranslationUtils getInstance() {
        if (sInstance == null) {
            sInstance = new TranslationUtils();
        }
        return sInstance;
    }

    /**
     * Downloads the translations of the current language. Without a chosen language nothing is
     * loaded and the string resources are used.
     */
    public void reloadData(Listeners.FPLoadingListener loadingListener) {
        // The request is made for the language current at call time.
        String languageCode = getCurrentLanguageCode();
        if (languageCode != null) {
            TranslationsListener listener = new TranslationsListener();
            GetTranslationsRequest request = new GetTranslationsRequest(languageCode, loadingListener, listener);
            // The listener knows its own request, so onResponse can tell whether it is still the
            // latest one.
            listener.mRequest = request;
            // Replacing mRunningRequest makes the answer of any earlier request ignored but keeps
            // the queued texts, which the new answer delivers.
            mRunningRequest = request;
            request.start();
        }
    }

    /**
     * Gives the text of a string resource. The text is also set on the view and handed to the
     * listener (either may be null), now and again when fresh translations arrive.
     */
    public String loadString(Context context, TextView view, TranslationListener listener, int resId) {
        // The cast passes an explicit null array, so the varargs overload gets params as null and
        // not as an array holding one null.
        return loadString(context, view, listener, resId, (Object[]) null);
    }

    /**
     * As {@link #loadString(Context, TextView, TranslationListener, int)}, with the text used as a
     * format for the params.
     */
    public String loadString(Context context, TextView view, TranslationListener listener, int resId, Object... params) {
        // Shown at once from the current map or resource, then queued in case a newer translation
        // arrives.
        String text = getText(context, resId, params);
        showText(view, listener, text);
        waitForTranslations(new PendingText(context, view, listener, resId, null, params));
        return text;
    }

    /**
     * Gives the text of a translation key, formatted with the params, or null when the key has no
     * text yet; the caller then shows the key itself. A text found now or later is set on the view
     * and handed to the listener.
     */
    public String loadString(Context context, TextView view, TranslationListener listener, String key, Object... params) {
        // Unlike the resource overload, a key with neither server text nor resource gives null,
        // and showText then leaves the view as it is.
        String text = getText(context, key, params);
        showText(view, listener, text);
        waitForTranslations(new PendingText(context, view, listener, 0, key, params));
        return text;
    }

    /**
     * Translates a text written in a layout, which is a translation key, e.g. "NEXTGEN_LOADING".
     * A text that is no key comes back unchanged. A translation arriving later goes to the
     * listener.
     */
    public String getTranslatedString(Context context, TranslationListener listener, String layoutText) {
        String text = getText(context, layoutText, null);
        if (listener != null) {
            // Only a listener is queued, since there is no view to update.
            waitForTranslations(new PendingText(context, null, listener, 0, layoutText, null));
        }
        // For example, "Hello", which is neither a server key nor a resource name, comes back as
        // "Hello".
        return text != null ? text : layoutText;
    }

    /**
     * Drops the waiting texts of the view and of the listener (either may be null).
     */
    public void removeListener(TextView view, TranslationListener listener) {
        // Walks backwards so removals do not shift the entries still to visit; matching is by
        // identity.
        for (int i = mPendingTexts.size() - 1; i >= 0; i--) {
            PendingText pending = mPendingTexts.get(i);
            // One matching side is enough: an entry queued with both a view and a listener is
            // dropped when either of them is passed.
            if ((view != null && pending.mView == view) || (listener != null && pending.mListener == listener)) {
                mPendingTexts.remove(i);
            }
        }
    }

    private void showText(TextView view, TranslationListener listener, String text) {
        // A null text from an unknown key is never shown, so a view keeps what the caller put
        // there.
        if (text != null) {
            if (view != null) {
                view.setText(text);
            }
            if (listener != null) {
                listener.onStringTranslated(text);
            }
        }
    }

    /**
     * Keeps the text for the running request. A view or listener waits for one text only, so it
     * replaces what it waited for before.
     */
    private void waitForTranslations(PendingText pendingText) {
        // Nothing is queued when no request is running or there is no target, so the text shown
        // now is final.
        if (mRunningRequest != null && (pendingText.mView != null || pendingText.mListener != null)) {
            // Removing first means a target never receives an older text after its newest one.
            removeListener(pendingText.mView, pendingText.mListener);
            mPendingTexts.add(pendingText);
        }
    }

    private void deliverPendingTexts() {
        // Copied and cleared first, because showText calls listeners that may call loadString
        // again. With mRunningRequest already null, such calls queue nothing.
        ArrayList<PendingText> pendingTexts = new ArrayList<PendingText>(mPendingTexts);
        mPendingTexts.clear();
        for (PendingText pending : pendingTexts) {
            String text;
            if (pending.mKey != null) {
                text = getText(pending.mContext, pending.mKey, pending.mParams);
            } else {
                text = getText(pending.mContext, pending.mResId, pending.mParams);
            }
            showText(pending.mView, pending.mListener, text);
        }
    }

    private String getText(Context context, int resId, Object[] params) {
        String name;
        try {
            // getResourceEntryName gives the bare name, such as NEXTGEN_YES, which becomes the
            // server key once it is upper-cased.
            name = context.getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            // Not a resource, e.g. the id of a quick filter without a name
            return String.valueOf(resId);
        }
        String text = getServerText(name);
        if (text == null) {
            // With no server text, the string resource is used.
            text = context.getString(resId);
        }
        return format(text, params);
    }

    private String getText(Context context, String key, Object[] params) {
        if (key == null) {
            return null;
        }
        String text = getServerText(key);
        if (text == null) {
            // A resource is looked up by the key's exact name; only the server lookup is
            // upper-cased, so the resource name must match the key's own case.
            int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (resId != 0) {
                text = context.getString(resId);
            }
        }
        return text == null ? null : format(text, params);
    }

    private String format(String text, Object[] params) {
        // Formats only when there are params, so a text with a literal % and no params comes back
        // unchanged.
        return params != null && params.length > 0 ? String.format(text, params) : text;
    }

    private String getServerText(String key) {
        HashMap<String, String> translations = getTranslations();
        // Locale.US upper-casing keeps keys stable under locales with unusual case rules.
        return translations == null ? null : translations.get(key.toUpperCase(Locale.US));
    }

    /**
     * @return the server texts of the current language, read from the preferences when the
     * language changed
     */
    private HashMap<String, String> getTranslations() {
        String languageCode = getCurrentLanguageCode();
        if (languageCode == null) {
            return null;
        }
        // The stored map is read again only when the language changes, for example from de to en;
        // the same language reuses the held map, which may be null when nothing was stored.
        if (!languageCode.equals(mLanguageCode)) {
            mLanguageCode = languageCode;
            mTranslations = SharedPreferencesData.getTranslatedStrings(languageCode);
        }
        return mTranslations;
    }

    private static String getCurrentLanguageCode() {
        CountryLocalData data = ConfigurationStore.getConfiguration();
        return data != null && data.getLanguage() != null ? data.getLanguage().getLanCode() : null;
    }

    private class TranslationsListener implements VolleyListener<HashMap<String, String>> {

        private GetTranslationsRequest mRequest;

        @Override
        public void onResponse(HashMap<String, String> response) {
            // Only the answer of the latest request counts; the answer of a superseded request is
            // dropped.
            if (mRequest == mRunningRequest) {
                mRunningRequest = null;
                // The map is recorded under the request's language; if the current language
                // differs by now, the next lookup reads the stored map for that language.
                mLanguageCode = mRequest.getLanguageCode();
                // Replaces the whole map, so keys missing from the answer fall back to the
                // resources.
                mTranslations = response;
                deliverPendingTexts();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The texts already shown stay; they are the stored or resource ones
            if (mRequest == mRunningRequest) {
                mRunningRequest = null;
                // The queue is dropped, so these targets are not called again by a later answer.
                mPendingTexts.clear();
            }
        }
    }
}
