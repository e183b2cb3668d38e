/*
 * A CheckBox that translates its XML text and hint through TranslationUtils at construction and
 * uses the custom_checkbox button drawable. Its font comes through TypefaceFactory, either from
 * the custom_font attribute or from the default Roboto Regular asset. The listener fields are
 * handed to translation lookups so that strings arriving later are applied to the text, hint or
 * error. setCustomText hands the view itself to TranslationUtils as the target for a resource
 * string.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils.TranslationListener;
import com.taltavik.tastykhana.utils.TypefaceFactory;

public class FPCheckbox extends CheckBox {

	/**
	 * Passed with the initial text lookup so a translation delivered later replaces the text.
	 */
	private TranslationListener mTextTranslationListener = new TranslationListener() {

		@Override
		public void onStringTranslated(String translatedString) {
			setText(translatedString);
		}
	};

	private TranslationListener mHintTranslationListener = new TranslationListener() {

		@Override
		public void onStringTranslated(String translatedString) {
			setHint(translatedString);
		}
	};

	private TranslationListener mErrorMessageListener = new TranslationListener() {

		@Override
		public void onStringTranslated(String translatedString) {
			setError(translatedString);
		}
	};

	public FPCheckbox(Context context) {
		super(context);
		checkInitialText();
		setCustomFont(context, "fonts/Roboto-Regular.ttf");
		setButtonDrawable(R.drawable.custom_checkbox);
	}

	public FPCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		checkInitialText();
		setCustomFont(context, attrs);
		setButtonDrawable(R.drawable.custom_checkbox);
	}

	public FPCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		checkInitialText();
		setCustomFont(context, attrs);
		setButtonDrawable(R.drawable.custom_checkbox);
	}

	/**
	 * Text and hint are each looked up only when non-empty. The returned string is applied only
	 * when it differs from the current value. Each lookup also registers its listener for later
	 * delivery.
	 */
	private void checkInitialText() {
		CharSequence value = this.getText();
		if (!TextUtils.isEmpty(value)) {
			String newValue = TranslationUtils.getInstance().getTranslatedString(getContext(),
					mTextTranslationListener, value.toString());
			if (!TextUtils.equals(value, newValue)) {
				setText(newValue);
			}
		}
		value = this.getHint();
		if (!TextUtils.isEmpty(value)) {
			String newValue = TranslationUtils.getInstance().getTranslatedString(getContext(),
					mHintTranslationListener, value.toString());
			if (!TextUtils.equals(value, newValue)) {
				setHint(newValue);
			}
		}
	}

	/**
	 * Reads index 0 of the custom_font styleable. When the attribute is absent, the default Roboto
	 * Regular asset is used. The TypedArray is recycled after the read.
	 */
	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.custom_font);
		String customFont = typedArray.getString(0);
		if (customFont != null) {
			setCustomFont(ctx, customFont);
		} else {
			setCustomFont(ctx, "fonts/Roboto-Regular.ttf");
		}
		typedArray.recycle();
	}

	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = TypefaceFactory.getInstance().getFont(ctx, asset);
		this.setTypeface(tf);
		// Always true; the font is applied whatever TypefaceFactory returns.
		return true;
	}

	/**
	 * Shows the string loadString returns now. mErrorMessageListener is also registered, so a
	 * later delivery calls setError again with that text.
	 */
	public void setError(int errorResource) {
		String errorMessage = TranslationUtils.getInstance().loadString(getContext(), null, mErrorMessageListener,
				errorResource);
		setError(errorMessage);
	}

	/**
	 * Clears TranslationUtils' listener registration for this view before loading the new
	 * resource. The view itself is passed as the target, with no separate listener.
	 */
	public void setCustomText(int resourceId) {
		TranslationUtils.getInstance().removeListener(this, null);
		TranslationUtils.getInstance().loadString(getContext(), this, null, resourceId);
	}

	/**
	 * Same as the single-argument form, with params forwarded to loadString for the resource's
	 * format arguments.
	 */
	public void setCustomText(int resourceId, Object... params) {
		TranslationUtils.getInstance().removeListener(this, null);
		TranslationUtils.getInstance().loadString(getContext(), this, null, resourceId, params);
	}
}
