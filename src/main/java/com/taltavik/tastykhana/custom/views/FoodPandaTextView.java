package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.ErrorMessageListener;
import com.taltavik.tastykhana.custom.CustomClickableSpan;
import com.taltavik.tastykhana.custom.CustomTypefaceSpan;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.data.models.ErrorHandlerState;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.TypefaceFactory;

import java.util.Locale;

/**
 * This is our own text view class which extends the standard text view class.
 * It allows to set a default as well as a custom font to the text view
 *
 */
public class FoodPandaTextView extends TextView implements BaseAccountView.ValidatedObject, ErrorMessageListener {

    /**
     * Asset path used by setFontToBold; it goes through TypefaceFactory like every other font set
     * here.
     */
    private static final String BOLD_FONT = "fonts/Roboto-Bold.ttf";

    /**
     * Optional click target for the highlighted span; when set and the clickable text is not
     * found, updateClickableArea makes the whole text clickable.
     */
    private ClickableSpan mClickSpanListener;
    private String mClickableText;
    private int mClickableTextColor;

    private CustomErrorHandler mErrorHandler;

    public FoodPandaTextView(Context context) {
        super(context);
        checkInitialText();
        setCustomFont(context, "fonts/Roboto-Regular.ttf");
    }

    public FoodPandaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkInitialText();
        setCustomFont(context, attrs);
    }

    public FoodPandaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkInitialText();
        setCustomFont(context, attrs);
    }

    /**
     * Created lazily so state save, restore and the error display calls all share one handler per
     * view.
     */
    private CustomErrorHandler getErrorHandler() {
        if (mErrorHandler == null) {
            mErrorHandler = new CustomErrorHandler(this);
        }
        return mErrorHandler;
    }

    /**
     * Checks for the xml resource of this text view, initializes the text
     */
    private void checkInitialText() {
        // The highlight colour is reset here before any clickable text exists, so
        // setClickableTextColor must be called after construction to override it.
        mClickableTextColor = getResources().getColor(R.color.green_text_color);
        CharSequence value = getText();
        if (!TextUtils.isEmpty(value)) {
            // The listener is passed so a translation that arrives later replaces the text; an
            // immediate result is applied only when it differs from the layout text.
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
        // Has no effect during construction because mClickableText is still null at this point.
        updateClickableArea();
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
        // A null typeface is skipped, so the previous typeface stays instead of being reset to the
        // default.
        if (typeface != null) {
            setTypeface(typeface);
        }
        return true;
    }

    /**
     * Sets bold font to the text view
     */
    public void setFontToBold() {
        setCustomFont(getContext(), BOLD_FONT);
    }

    /***
     * Sets the error to the text view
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
     * Removes the pending text translation listener of this text view
     */
    public void resetTranslation() {
        // Drops any pending text callback registered for this view, so an older request cannot
        // overwrite newer text.
        TranslationUtils.getInstance().removeListener(this, null);
    }

    /**
     * Sets custom dynamic text to the text view from the server
     */
    public void setCustomText(int resourceId) {
        // The pending callback is cleared first; otherwise an earlier translation could arrive
        // after this one and win.
        resetTranslation();
        TranslationUtils.getInstance().loadString(getContext(), this, null, resourceId);
    }

    /**
     * Sets custom dynamic text to the text view from the server
     */
    public void setCustomText(String serverId) {
        resetTranslation();
        String text = TranslationUtils.getInstance().loadString(getContext(), this, null, serverId);
        // An empty result means no translation is available yet, so the server id itself is shown
        // as the text.
        if (TextUtils.isEmpty(text)) {
            setText(serverId);
            updateClickableArea();
        }
    }

    /**
     * Sets custom dynamic text to the text view from the server
     */
    public void setCustomText(int resourceId, Object... params) {
        resetTranslation();
        TranslationUtils.getInstance().loadString(getContext(), this, null, resourceId, params);
    }

    private TranslationUtils.TranslationListener mTextTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            // The clickable span has to be applied again after every text change, because setText
            // replaces the spans.
            setText(translatedString);
            updateClickableArea();
        }
    };

    /**
     * Sets custom dynamic hint to the text view from the server
     */
    public void setCustomHint(String label) {
        // Removes only the hint listener, so text and error callbacks that are still pending are
        // left alone.
        TranslationUtils.getInstance().removeListener(null, mHintTranslationListener);
        String hint = TranslationUtils.getInstance().loadString(getContext(), null, mHintTranslationListener, label);
        if (TextUtils.isEmpty(hint)) {
            hint = label;
        }
        setHint(hint);
    }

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

    private TranslationUtils.TranslationListener mCustomSpanTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            setClickableText(translatedString);
        }
    };

    private void updateClickableArea() {
        if (!TextUtils.isEmpty(mClickableText)) {
            setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence currentText = getText();
            int start = TextUtils.indexOf(currentText.toString().toLowerCase(Locale.getDefault()),
                    mClickableText.toLowerCase(Locale.getDefault()));
            int end;
            SpannableString textAsSpan;

            // Existing SpannableString text is reused, so spans set earlier stay on it alongside
            // the new ones.
            if (currentText instanceof SpannableString) {
                textAsSpan = (SpannableString) currentText;
            } else {
                textAsSpan = new SpannableString(currentText);
            }

            if (start >= 0) {
                end = start + mClickableText.length();
            } else if (mClickSpanListener != null) {
                start = 0;
                end = currentText.length();
            } else {
                end = start;
            }
            
            // start is negative only when there is no match and no listener; the text is then left
            // unchanged.
            if (start >= 0) {
                textAsSpan.setSpan(new ForegroundColorSpan(mClickableTextColor), start,
                        end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textAsSpan.setSpan(new CustomTypefaceSpan("",
                                TypefaceFactory.getInstance().getFont(getContext(),
                                        "fonts/Roboto-Regular.ttf")),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (mClickSpanListener != null) {
                    textAsSpan.setSpan(mClickSpanListener, start,
                            end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                setText(textAsSpan);
            }
        }
    }

    /**
     * Sets the color of the clickable area of a clickable text
     */
    public void setClickableTextColor(int clickableTextColor) {
        mClickableTextColor = clickableTextColor;
        updateClickableArea();
    }

    /**
     * Sets the clickable area string within the actual TextView string
     *
     * @param clickableText The custom click string
     */
    public void setClickableText(String clickableText) {
        mClickableText = clickableText;
        updateClickableArea();
    }

    public void setClickableText(int textResource) {
        setClickableText(TranslationUtils.getInstance().loadString(getContext(), null,
                mCustomSpanTranslationListener, textResource));
    }

    /**
     * Sets the click listener for the span inside the text view
     */
    public void setClickSpanListener(CustomClickableSpan clickSpan) {
        mClickSpanListener = clickSpan;
        updateClickableArea();
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;
        // A view that is GONE always passes validation; an INVISIBLE view must still contain text.
        if (getVisibility() != View.GONE) {
            if (getText().length() == 0) {
                setError(R.string.NEXTGEN_ERROR_FIELD_MANDATORY);
                isValid = false;
            }
        }
        return isValid;
    }

    @Override
    public void displayError(int errorMessage) {
        getErrorHandler().displayError(errorMessage);
    }

    @Override
    public void displayError(String errorMessage) {
        getErrorHandler().displayError(errorMessage);
    }

    public void setErrorTextView(TextView errorTextView) {
        getErrorHandler().setErrorTextView(errorTextView);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());

        // The error handler state is stored next to the TextView state so the error survives
        // recreation.
        savedState.mErrorHandlerState = getErrorHandler().getState();

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            getErrorHandler().updateUsingSavedState(savedState.mErrorHandlerState);
            // The superclass gets the inner super state, not the wrapper, because it cannot read
            // SavedState.
            super.onRestoreInstanceState(savedState.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    protected static class SavedState extends BaseSavedState {

        protected ErrorHandlerState mErrorHandlerState;

        protected SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Must be written in the same order as it is read in the Parcel constructor below.
            out.writeParcelable(mErrorHandlerState, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            mErrorHandlerState = in.readParcelable(ErrorHandlerState.class
                    .getClassLoader());
        }
    }
}
