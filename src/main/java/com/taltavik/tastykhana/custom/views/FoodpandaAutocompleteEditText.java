package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.TypefaceFactory;

/**
 * AutoCompleteTextView with translated text, hint and errors, and a font taken from the
 * custom_font attribute.
 */
public class FoodpandaAutocompleteEditText extends AutoCompleteTextView {

    public FoodpandaAutocompleteEditText(Context context) {
        super(context);
        checkInitialText();
        setCustomFont(context, "fonts/Roboto-Regular.ttf");
    }

    public FoodpandaAutocompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkInitialText();
        setCustomFont(context, attrs);
    }

    public FoodpandaAutocompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkInitialText();
        setCustomFont(context, attrs);
    }

    /**
     * Checks for the xml resource of this text view, initializes the text
     */
    private void checkInitialText() {
        // Text and hint set in the layout are translated; a listener applies the result if it only
        // becomes available later.
        CharSequence value = getText();
        if (!TextUtils.isEmpty(value)) {
            String newValue = TranslationUtils.getInstance().getTranslatedString(getContext(), mTextTranslationListener,
                    value.toString());
            if (!TextUtils.equals(value, newValue)) {
                setText(newValue);
            }
        }
        value = getHint();
        if (!TextUtils.isEmpty(value)) {
            String newValue = TranslationUtils.getInstance().getTranslatedString(getContext(), mHintTranslationListener,
                    value.toString());
            if (!TextUtils.equals(value, newValue)) {
                setHint(newValue);
            }
        }
    }

    /**
     * This function sets the custom font to the text view based on the attributes
     * specified on the text view
     *
     * @param ctx   The context
     * @param attrs The attribute set specified in the xml resource
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // Only the first entry of the custom_font styleable is read; a missing attribute falls
        // back to Roboto Regular.
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.custom_font);
        String customFont = typedArray.getString(0);
        if (customFont != null) {
            setCustomFont(ctx, customFont);
        } else {
            setCustomFont(ctx, "fonts/Roboto-Regular.ttf");
        }
        // TypedArray instances are pooled and must be recycled once their values have been read.
        typedArray.recycle();
    }


    /**
     * This function sets the asset name to be set as custom font for the text view
     *
     * @param ctx   The context
     * @param asset The name of the font to be set. Should contain entire path.
     *              eg: fonts/Roboto-Sliab.ttf
     * @return always true
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface typeface = TypefaceFactory.getInstance().getFont(ctx, asset);
        // A null typeface is not filtered out here, so it resets the view to the default typeface.
        setTypeface(typeface);
        return true;
    }

    /***
     * Sets the error to the edit text
     *
     * @param errorResource Resource ID for error message
     */
    public void setError(int errorResource) {
        // If the message is only ready later, the error listener calls setError again with the
        // translated string.
        String errorMessage = TranslationUtils.getInstance().loadString(getContext(), null,
                mErrorMessageListener, errorResource);
        setError(errorMessage);
    }

    /**
     * Sets custom dynamic text to the text view from the server
     */
    public void setCustomText(int resourceId) {
        // Clears the pending text callback for this view so an earlier request cannot overwrite
        // this one.
        TranslationUtils.getInstance().removeListener(this, null);
        TranslationUtils.getInstance().loadString(getContext(), this, null, resourceId);
    }

    /**
     * Sets custom dynamic text to the text view from the server
     */
    public void setCustomText(int resourceId, Object... params) {
        TranslationUtils.getInstance().removeListener(this, null);
        TranslationUtils.getInstance().loadString(getContext(), this,  null, resourceId, params);
    }

    private TranslationUtils.TranslationListener mTextTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            // Async translation result replaces the whole text, including anything the user typed
            // before it arrived.
            setText(translatedString);
        }
    };

    private TranslationUtils.TranslationListener mHintTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            setHint(translatedString);
        }
    };

    private TranslationUtils.TranslationListener mErrorMessageListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            setError(translatedString);
        }
    };
}
