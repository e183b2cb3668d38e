/*
 * An EditText that draws its hint as a smaller floating label above the text once text is present,
 * and animates that label between in-field and floating size and position over a fixed number of
 * frames. Top padding is enlarged by the label's height so the text moves down to make room. Text
 * and hint pass through TranslationUtils, both at construction and through the setCustom* methods,
 * with listeners that apply translations that arrive later. Errors and success messages go to a
 * lazily created CustomErrorHandler, and hint settings, the last seen text and the handler's state
 * are carried through SavedState.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.ErrorMessageListener;
import com.taltavik.tastykhana.data.models.ErrorHandlerState;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.TypefaceFactory;
import com.taltavik.tastykhana.utils.Utils;

public class FoodPandaEditText extends EditText implements ErrorMessageListener {

    private static final String BOLD_FONT = "fonts/Roboto-Bold.ttf";
    /**
     * Ratio of the floating label's text size to the field's text size, so 16px field text gives a
     * 12.8px label.
     */
    private final float mHintScale = 0.8f;
    /**
     * Frames per animation; calculateIntermediateValue divides by this minus one (5), so frames 0
     * to 5 give progress 0, 0.2, 0.4, 0.6, 0.8 and 1.0.
     */
    private final int mAnimationSteps = 6;
    /**
     * Hint colours read just after the framework constructor has applied attributes; used to
     * colour the custom label and restored to the native hint when GROW ends.
     */
    private final ColorStateList mHintColors;
    private boolean mDrawAtStartOfParent = false;
    private Animation mAnimation = Animation.NONE;
    /**
     * Index of the frame being drawn; onDraw advances it and resets it to 0 when the animation
     * ends.
     */
    private int mAnimationFrame;
    /**
     * Master switch for the floating label; while false, neither the extra top padding nor the
     * custom drawing is applied.
     */
    private boolean mIsHintImprovementUsed = true;
    /**
     * When true, getHintHeight reserves the label's full height even while the field is empty.
     */
    private boolean mShouldKeepSpaceForHintAlways = false;
    /**
     * Emptiness at the last handled change; onTextChanged compares against it so only
     * empty-to-filled or filled-to-empty transitions start an animation.
     */
    private boolean mWasEmpty;
    private Paint mHintPaint;
    private EditTextListener mListener;
    private CustomErrorHandler mErrorHandler;
    /**
     * Last text handled by onTextChanged; a change to identical content is ignored, and the value
     * is saved and restored with the view.
     */
    private String mLocalText;
    /**
     * Applies a text translation that arrives after the request.
     */
    private TranslationUtils.TranslationListener mTextTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            setText(translatedString);
        }
    };
    /**
     * Goes through updateHint so a registered EditTextListener also hears about translated hints.
     */
    protected TranslationUtils.TranslationListener mHintTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            updateHint(translatedString);
        }
    };
    private int mHintBottomPadding;
    private int mHintLeftPadding;

    public FoodPandaEditText(Context context) {
        super(context);
        // Read after super so XML hint colours are included; init must run before setCustomFont so
        // mHintPaint exists and receives the same typeface.
        mHintColors = getHintTextColors();
        init();
        setCustomFont(context, "fonts/Roboto-Regular.ttf");
    }

    public FoodPandaEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHintColors = getHintTextColors();
        init();
        // Uses the custom_font attribute when present, otherwise the regular Roboto asset.
        setCustomFont(context, attrs);
    }

    public FoodPandaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHintColors = getHintTextColors();
        init();
        setCustomFont(context, attrs);
    }

    public void setListener(EditTextListener listener) {
        mListener = listener;
    }

    /**
     * Created on first use and reused afterwards, so every error call works on one handler tied to
     * this view.
     */
    protected CustomErrorHandler getErrorHandler() {
        if (mErrorHandler == null) {
            mErrorHandler = new CustomErrorHandler(this);
        }
        return mErrorHandler;
    }

    /**
     * Prepares the label paint from the field's paint at the scaled size, records initial
     * emptiness and translates text or hint set from XML.
     */
    private void init() {
        mHintBottomPadding = 0;
        mHintPaint = new Paint(getPaint());
        mHintPaint.setTypeface(getTypeface());
        // Only a starting value; onDraw resets the colour from mHintColors and the current
        // drawable state before each draw.
        mHintPaint.setColor(getResources().getColor(R.color.grey_cart_number));
        mHintPaint.setTextSize(getPaint().getTextSize() * mHintScale);
        mWasEmpty = TextUtils.isEmpty(getText());
        checkInitialText();
    }

    /**
     * Keeps the floating label only when height is WRAP_CONTENT and an input type is set; once
     * switched off it stays off here, and layout is redone because top padding depends on the
     * flag.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getLayoutParams() != null && mIsHintImprovementUsed) {
            mIsHintImprovementUsed = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && getInputType() != 0;
            requestLayout();
            customInvalidate();
        }
    }

    /**
     * getTranslatedString returns a value now and registers the listener for a later one; setText
     * or updateHint runs only when the value differs, avoiding a needless text change.
     */
    private void checkInitialText() {
        String newValue;
        CharSequence value = getText();
        if (!TextUtils.isEmpty(value)) {
            newValue = TranslationUtils.getInstance().getTranslatedString(getContext(), mTextTranslationListener,
                    value.toString());
            if (!TextUtils.equals(value, newValue)) {
                setText(newValue);
            }
        }

        value = getHint();
        if (!TextUtils.isEmpty(value)) {
            newValue = TranslationUtils.getInstance().getTranslatedString(getContext(), mHintTranslationListener,
                    value.toString());
            if (!TextUtils.equals(value, newValue)) {
                updateHint(newValue);
            }
        }
    }

    /**
     * Reads the first attribute of the custom_font styleable and recycles the TypedArray; a null
     * attrs or absent attribute falls back to Roboto-Regular.
     */
    protected void setCustomFont(Context ctx, AttributeSet attrs) {
        String customFont = null;
        if (attrs != null) {
            TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.custom_font);
            customFont = typedArray.getString(0);
            typedArray.recycle();
        }
        if (customFont != null) {
            setCustomFont(ctx, customFont);
        } else {
            setCustomFont(ctx, "fonts/Roboto-Regular.ttf");
        }
    }

    /**
     * Gives the label paint the same face so the floating label matches the text; always returns
     * true.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = TypefaceFactory.getInstance().getFont(ctx, asset);
        setTypeface(tf);
        if (mHintPaint != null) {
            mHintPaint.setTypeface(tf);
        }
        return true;
    }

    /**
     * Back key release clears focus before the IME handles it, and the event still goes on to
     * super.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setFontToBold() {
        setCustomFont(getContext(), BOLD_FONT);
    }

    public boolean isEmpty() {
        return getText().length() == 0;
    }

    public void setCustomError(int errorResource) {
        getErrorHandler().displayError(errorResource);
    }

    public final void setCustomError(String error) {
        getErrorHandler().displayError(error);
    }

    public String getCustomError() {
        return getErrorHandler().getCustomError();
    }

    public boolean isEditTextSuccess() {
        return getErrorHandler().isCustomMessageSuccess();
    }

    /**
     * Deregisters this view as text target before requesting the resource, the text counterpart of
     * the hint methods using mHintTranslationListener.
     */
    public void setCustomText(int resourceId) {
        TranslationUtils.getInstance().removeListener(this, null);
        TranslationUtils.getInstance().loadString(getContext(), this, null, resourceId);
    }

    public void setCustomText(int resourceId, Object... params) {
        TranslationUtils.getInstance().removeListener(this, null);
        TranslationUtils.getInstance().loadString(getContext(), this, null, resourceId, params);
    }

    public void setCustomHint(int resourceId) {
        TranslationUtils.getInstance().removeListener(null, mHintTranslationListener);
        TranslationUtils.getInstance().loadString(getContext(), null, mHintTranslationListener, resourceId);
    }

    public void setCustomHint(int resourceId, Object... params) {
        TranslationUtils.getInstance().removeListener(null, mHintTranslationListener);
        TranslationUtils.getInstance().loadString(getContext(), null, mHintTranslationListener, resourceId, params);
    }

    /**
     * Uses the string loadString returns now, falling back to the raw label when that is null or
     * empty, and applies it at once.
     */
    public void setCustomHint(String label) {
        String hint;
        TranslationUtils.getInstance().removeListener(null, mHintTranslationListener);
        hint = TranslationUtils.getInstance().loadString(getContext(), null, mHintTranslationListener, label);
        if (TextUtils.isEmpty(hint)) {
            hint = label;
        }
        updateHint(hint);
    }

    public void updateHint(String hint) {
        setHint(hint);
        if (mListener != null) {
            mListener.onHintUpdated(hint);
        }
    }

    /**
     * Adds the label height to the top padding so the baseline drops below the label; because that
     * height is interpolated while animating, the text slides with it.
     */
    @Override
    public int getCompoundPaddingTop() {
        int topPadding = super.getCompoundPaddingTop();
        if (!TextUtils.isEmpty(getHint()) && mIsHintImprovementUsed) {
            topPadding += getHintHeight();
        }
        return topPadding;
    }

    /**
     * Skipped when the text equals mLocalText. Otherwise it clears the current success or error
     * message and, on an emptiness transition while shown, starts an animation: typing the first
     * character gives SHRINK, deleting the last gives GROW.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!TextUtils.equals(text, mLocalText)) {
            mLocalText = text.toString();
            boolean isEmpty = TextUtils.isEmpty(getText());
            if (isEditTextSuccess()) {
                onSuccessUpdate(null);
            } else {
                setCustomError(null);
            }
            if (mWasEmpty != isEmpty) {
                mWasEmpty = isEmpty;
                if (mIsHintImprovementUsed && isShown()) {
                    if (isEmpty) {
                        mAnimation = Animation.GROW;
                        // The native hint is made transparent so only the growing custom label
                        // shows; onDraw restores the colours when GROW finishes.
                        setHintTextColor(Color.TRANSPARENT);
                    }
                    else {
                        mAnimation = Animation.SHRINK;
                    }
                }
            }
        }
    }
    /**
     * With mDrawAtStartOfParent, shifts the label left to the parent's padding edge, e.g. left 40
     * and parent padding 16 give -24, then adds mHintLeftPadding; assumes the parent is a
     * ViewGroup.
     */
    private int getHintLeftPadding() {
        int leftPadding = 0;
        if (mDrawAtStartOfParent) {
            leftPadding -= getLeft() - ((ViewGroup)getParent()).getPaddingLeft();
        }
        return leftPadding + mHintLeftPadding;
    }

    /**
     * Draws a static floating label while text is present, or one interpolated frame per call
     * while animating; each frame advances the counter and asks for layout and redraw, so six
     * draws (frames 0 to 5) make one animation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(getHint()) && mIsHintImprovementUsed) {

            boolean isAnimating = mAnimation != Animation.NONE;
            if (isAnimating || !TextUtils.isEmpty(getText())) {
                int scrollY = getScrollY();
                float normalHintPosY = getBaseline();
                float hintPosX = getCompoundPaddingLeft() + getScrollX();
                // Label sits one hint height above the baseline, offset by vertical scroll so it
                // stays in place when the text scrolls.
                float floatingHintPosY = normalHintPosY - getHintHeight() + scrollY;
                float normalHintSize = this.getTextSize();
                float floatingHintSize = normalHintSize * mHintScale;
                mHintPaint.setColor(mHintColors.getColorForState(getDrawableState(), mHintColors.getDefaultColor()));

                int hintLeftPadding = getHintLeftPadding();
                if (!isAnimating) {
                    canvas.drawText(getHint().toString(), hintPosX + hintLeftPadding, floatingHintPosY, mHintPaint);
                }
                else {
                    if (mAnimation == Animation.SHRINK) {
                        // SHRINK runs from in-field size, x and baseline to floating size, shifted
                        // x and floating y.
                        drawAnimationFrame(canvas, normalHintSize, floatingHintSize, hintPosX, hintPosX + hintLeftPadding, normalHintPosY,
                                floatingHintPosY);
                    }
                    else {
                        // GROW runs the same values in reverse, back into the field.
                        drawAnimationFrame(canvas, floatingHintSize, normalHintSize, hintPosX + hintLeftPadding, hintPosX, floatingHintPosY,
                                normalHintPosY);
                    }

                    mAnimationFrame++;

                    if (mAnimationFrame == mAnimationSteps) {
                        if (mAnimation == Animation.GROW) {
                            setHintTextColor(mHintColors);
                        }
                        mAnimation = Animation.NONE;
                        mAnimationFrame = 0;
                    }

                    // Relayout is needed because getCompoundPaddingTop reads the frame-dependent
                    // hint height.
                    requestLayout();
                    customInvalidate();
                }
            }
        }
    }

    /**
     * Full height is the field paint's font bottom minus top plus mHintBottomPadding, e.g. 40.
     * During SHRINK it grows from 0, so frame 2 (progress 0.4) gives 16; during GROW it falls back
     * to 0, and while static and empty it is 0 unless space is kept.
     */
    private int getHintHeight() {
        int hintSize = 0;
        if (!TextUtils.isEmpty(getHint())) {
            if (mShouldKeepSpaceForHintAlways) {
                Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
                hintSize = metrics.bottom - metrics.top + mHintBottomPadding;
            }
            else if (!TextUtils.isEmpty(getText()) || mAnimation != Animation.NONE) {
                Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
                hintSize = metrics.bottom - metrics.top + mHintBottomPadding;
                if (mAnimation == Animation.SHRINK) {
                    hintSize = (int) calculateIntermediateValue(0, hintSize);
                }
                else if (mAnimation == Animation.GROW) {
                    hintSize = (int) calculateIntermediateValue(hintSize, 0);
                }
            }
        }
        return hintSize;
    }

    /**
     * Redraws only when the value changes.
     */
    public void setHintLeftPadding(int hintPadding){
        if (mHintLeftPadding != hintPadding) {
            mHintLeftPadding = hintPadding;
            customInvalidate();
        }
    }

    /**
     * y is interpolated only when space is always kept; otherwise the upper of the two positions
     * is used and motion comes from the interpolated hint height.
     */
    private void drawAnimationFrame(Canvas canvas,
            float fromSize, float toSize,
            float fromHintPosX, float toHintPosX,
            float fromY, float toY) {
        float textSize = calculateIntermediateValue(fromSize, toSize);
        float hintPosY;
        if (mShouldKeepSpaceForHintAlways) {
            hintPosY = calculateIntermediateValue(fromY, toY);
        }
        else {
            hintPosY = Math.min(fromY, toY);
        }
        float hintPosX = calculateIntermediateValue(fromHintPosX, toHintPosX);
        // Sets the size on the shared label paint, where it stays after the last frame for later
        // static draws.
        mHintPaint.setTextSize(textSize);
        canvas.drawText(getHint().toString(), hintPosX, hintPosY, mHintPaint);
    }

    /**
     * Linear interpolation by frame, e.g. from 16 to 12.8 at frame 3: progress 0.6 gives 16*0.4 +
     * 12.8*0.6 = 14.08.
     */
    private float calculateIntermediateValue(float from, float to) {
        float alpha = (float) mAnimationFrame / (float) (mAnimationSteps - 1);
        return from * (1 - alpha) + to * alpha;
    }

    /**
     * Setting a background drawable can replace the padding, so the four paddings are saved first
     * and reapplied afterwards.
     */
    @Override
    public void setBackgroundResource(int resid) {
        int bottom = getPaddingBottom();
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        super.setBackgroundResource(resid);
        setPadding(left, top, right, bottom);
    }

    public void setErrorTextView(TextView errorTextView) {
        getErrorHandler().setErrorTextView(errorTextView);
    }

    public void setErrorBkgResource(int errorBkgResource) {
        getErrorHandler().setErrorBkgResource(errorBkgResource);
    }

    public void onSuccessUpdate(String successMsg) {
        getErrorHandler().onSuccessUpdate(successMsg);
    }

    /**
     * Animation progress is not saved; a restored view shows its label statically.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.mHintImprovementUsed = mIsHintImprovementUsed;
        savedState.mShouldKeepSpaceForHint = mShouldKeepSpaceForHintAlways;
        savedState.mDrawAtStartOfParent = mDrawAtStartOfParent;
        savedState.mHintBottomPadding = mHintBottomPadding;
        savedState.mHintLeftPadding = mHintLeftPadding;
        savedState.mText = mLocalText;
        savedState.mErrorHandlerState = getErrorHandler().getState();
        return savedState;
    }

    /**
     * Fields are restored before super so that, if restoring the text triggers onTextChanged with
     * the same content, the mLocalText guard skips it and the restored error state is kept.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            mShouldKeepSpaceForHintAlways = savedState.mShouldKeepSpaceForHint;
            mIsHintImprovementUsed = savedState.mHintImprovementUsed;
            mHintBottomPadding = savedState.mHintBottomPadding;
            mHintLeftPadding = savedState.mHintLeftPadding;
            mDrawAtStartOfParent = savedState.mDrawAtStartOfParent;
            mLocalText = savedState.mText;
            getErrorHandler().updateUsingSavedState(savedState.mErrorHandlerState);
            super.onRestoreInstanceState(savedState.getSuperState());
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * When Utils.isOldVersion() is true and the label is drawn from the parent's start, the parent
     * is invalidated because the label can lie left of this view's bounds.
     */
    private void customInvalidate() {
        if (Utils.isOldVersion()) {
            if (mDrawAtStartOfParent) {
                ((ViewGroup)getParent()).invalidate();
            } else {
                invalidate();
            }
        }
        else {
            invalidate();
        }
    }

    /**
     * Both this flag and the next change the top padding, so each needs layout as well as a
     * redraw.
     */
    public void setShouldKeepSpaceForHintAlways(boolean shouldKeepSpaceForHintAlways) {
        if (mShouldKeepSpaceForHintAlways != shouldKeepSpaceForHintAlways) {
            mShouldKeepSpaceForHintAlways = shouldKeepSpaceForHintAlways;
            requestLayout();
            customInvalidate();
        }
    }

    public void setIsHintImprovementUsed(boolean isHintImprovementUsed) {
        if (mIsHintImprovementUsed != isHintImprovementUsed) {
            mIsHintImprovementUsed = isHintImprovementUsed;
            requestLayout();
            customInvalidate();
        }
    }

    /**
     * Only moves the label horizontally, so a redraw is enough.
     */
    public void setDrawAtStartOfParent(boolean drawAtStartOfParent) {
        if (drawAtStartOfParent != mDrawAtStartOfParent) {
            mDrawAtStartOfParent = drawAtStartOfParent;
            customInvalidate();
        }
    }

    /**
     * ErrorMessageListener calls are routed to the same error handler as setCustomError.
     */
    @Override
    public void displayError(int errorMessage) {
        setCustomError(errorMessage);
    }

    @Override
    public void displayError(String errorMessage) {
        setCustomError(errorMessage);
    }

    /**
     * NONE is the static state, SHRINK runs after text appears and GROW after it is cleared.
     */
    private enum Animation {
        NONE,
        SHRINK,
        GROW
    }

    /**
     * Field order in writeToParcel must match the order read in the Parcel constructor: text,
     * three flags as ints, two paddings, then error handler state.
     */
    static protected class SavedState extends BaseSavedState {
        protected boolean mShouldKeepSpaceForHint;
        protected boolean mHintImprovementUsed;
        protected boolean mDrawAtStartOfParent;
        protected ErrorHandlerState mErrorHandlerState;
        protected int mHintBottomPadding;
        protected int mHintLeftPadding;
        protected String mText;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(mText);
            out.writeInt(mShouldKeepSpaceForHint ? 1 : 0);
            out.writeInt(mHintImprovementUsed ? 1 : 0);
            out.writeInt(mDrawAtStartOfParent ? 1 : 0);
            out.writeInt(mHintBottomPadding);
            out.writeInt(mHintLeftPadding);
            out.writeParcelable(mErrorHandlerState, flags);
        }

        protected SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            mText = in.readString();
            mShouldKeepSpaceForHint = in.readInt() == 1;
            mHintImprovementUsed = in.readInt() == 1;
            mDrawAtStartOfParent = in.readInt() == 1;
            mHintBottomPadding = in.readInt();
            mHintLeftPadding = in.readInt();
            // ErrorHandlerState's class loader is given so the nested parcelable can be rebuilt.
            mErrorHandlerState = in.readParcelable(ErrorHandlerState.class.getClassLoader());
        }

        /**
         * Creator the framework uses to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * onHintUpdated is called from updateHint with each new hint, including translated ones.
     */
    public interface EditTextListener {
        boolean onErrorUpdated(String message);
        void onHintUpdated(String message);
    }
}
