/*
 * Card number field that regroups digits into blocks of four separated by spaces as the user
 * types, and checks validity against the pattern with spaces removed. Before each edit the watcher
 * records how many spaces the old digits needed. In onTextChanged it rebuilds the whole text,
 * trims it to the configured maximum and moves the cursor by the change in spaces, detaching
 * itself around setText so the rewrite does not re-enter.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.utils.Utils;

public class CreditCardNumberEditText extends FormElementEditText{

	public CreditCardNumberEditText(Context context) {
		super(context);
		addTextChangedListener(new CreditCardWatcher());
	}
	
	public CreditCardNumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new CreditCardWatcher());
	}
	
	public CreditCardNumberEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(new CreditCardWatcher());
	}

	/**
	 * With no pattern set, any text counts as valid.
	 */
	@Override
	public boolean isValid() {
		boolean isValid = true;
		if (mPattern != null){
			mMatcher = mPattern.matcher(getText().toString().replace(" ", ""));
			isValid = mMatcher.matches();
		}
		return isValid;
	}
	
    private class CreditCardWatcher implements
            TextWatcher {
        private int mInitialSpacesCount = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            removeTextChangedListener(this);
            String newText = CreditCardNumberEditText.this.getText().toString();
            // A run of n digits needs (n - 1) / 4 spaces: 9 digits give 2 spaces.
            int spacesCount = (newText.replace(" ", "").length() - 1) / 4;
            // Catches deleting the space itself: in "1234 5678", removing index 4 gives start 4
            // and before 1, so 5 % 5 == 0, and the digit before it is removed too, leaving "123
            // 5678" after regrouping.
            if (before == 1 && (start+before) % 5 == 0) {
                newText = newText.substring(0, start - 1) + newText.substring(start);
                start--;
            } else if (before > 0) {
                spacesCount = mInitialSpacesCount;
            }
            newText = newText.replace(" ", "");
            int maxLength = getResources().getInteger(R.integer.credit_card_max_length);
            // If the maximum were 19, 19 / 5 = 3 spaces leave room for 16 digits; extra digits are
            // cut and a toast reports 16.
            if (newText.length() + spacesCount > getResources().getInteger(R.integer.credit_card_max_length)) {
                spacesCount = maxLength / 5;
                newText = newText.substring(0, maxLength - spacesCount);

                Utils.showToast(getContext(), 
                        R.string.NEXTGEN_MAX_CARD_NUMBER_LENGTH_PARAM, maxLength - spacesCount);
            }
            String finalString = "";
            for (int i = 0; i < newText.length(); i++) {
                if (i != 0 && i % 4 == 0) {
                    finalString += " ";
                }
                finalString += newText.charAt(i);
            }
            // The cursor lands after the inserted text plus any spaces the edit added, clamped to
            // the new length.
            int newSelectionPos = start + count+spacesCount - mInitialSpacesCount;
            if (newSelectionPos > finalString.length()) {
                newSelectionPos = finalString.length();
            }
            setText(finalString);
            setSelection(newSelectionPos);

            addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // Runs before the edit, so the count reflects the old digits and onTextChanged can
            // tell how many spaces the edit added.
            String newText = s.toString().replace(" ", "");
            mInitialSpacesCount = (newText.toString().replace(" ", "").length() - 1) / 4;

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
