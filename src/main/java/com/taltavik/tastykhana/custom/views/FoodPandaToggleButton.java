package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.TypefaceFactory;

/**
 * ToggleButton whose on and off labels go through TranslationUtils and whose font comes from a
 * custom_font attribute.
 */
public class FoodPandaToggleButton extends ToggleButton {

    public FoodPandaToggleButton(Context context) {
        super(context);
        checkInitialText();
        setCustomFont(context, "fonts/Roboto-Regular.ttf");
    }

    public FoodPandaToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkInitialText();
        setCustomFont(context, attrs);
    }

    public FoodPandaToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkInitialText();
        setCustomFont(context, attrs);
    }

    /**
     * Checks for the xml resource of this text view, initializes the text
     */
    private void checkInitialText() {
        // The off label is translated before the on label; each has its own listener so a late
        // reply updates the matching label.
        CharSequence value = getTextOff();
        if (!TextUtils.isEmpty(value)) {
            String newValue = TranslationUtils.getInstance().getTranslatedString(getContext(), mTextOffTranslationListener,
                    value.toString());
            if (!TextUtils.equals(value, newValue)) {
                setTextOff(newValue);
            }
        }
        value = getTextOn();
        if (!TextUtils.isEmpty(value)) {
            String newValue = TranslationUtils.getInstance().getTranslatedString(getContext(), mTextOnTranslationListener,
                    value.toString());
            if (!TextUtils.equals(value, newValue)) {
                setTextOn(newValue);
            }
        }
        // The labels only show once the checked state is set again.
        setChecked(isChecked());
    }

    /**
     * This function sets the custom font to the text view based on the attributes
     * specified on the text view
     *
     * @param ctx   The context
     * @param attrs The attribute set specified in the xml resource
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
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
        // Unlike FoodPandaTextView, a null typeface is passed on as is and resets the view to the
        // default typeface.
        setTypeface(typeface);
        return true;
    }

    private TranslationUtils.TranslationListener mTextOnTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            setTextOn(translatedString);
            setChecked(isChecked());
        }
    };

    private TranslationUtils.TranslationListener mTextOffTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            setTextOff(translatedString);
            setChecked(isChecked());
        }
    };
}
