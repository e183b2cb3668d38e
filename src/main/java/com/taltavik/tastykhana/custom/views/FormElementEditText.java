/*
 * Configures an input field from a FormElement and later checks the user's entry against it.
 * format() sets the field name (also used as the view tag and, when the view has no id, as the
 * seed for a generated id), the required flag, the keyboard type, a default value and an optional
 * validation regex. The hint is resolved through TranslationUtils. If the translation arrives
 * later, mOptionalHintTranslationListener reapplies the same required/optional choice. isValid()
 * reads the state that format() left behind, so format() must run first or only the inherited
 * defaults apply.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormElementEditText extends FoodPandaEditText implements BaseAccountView.ValidatedObject {

    private static final String KEYBOARD_TYPE_EMAIL = "email";
    private static final String KEYBOARD_TYPE_NUMBER = "number";
    private static final String KEYBOARD_TYPE_PHONE = "phone";
    private String mFieldName;
    private String mFormLabel;
    private boolean mIsRequired;

    protected Pattern mPattern;
    protected Matcher mMatcher;

    public FormElementEditText(Context context) {
        super(context);
    }

    public FormElementEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void format(FormElement formElement) {
        mFormLabel = formElement.getLabel();
        setFieldName(formElement.getFieldName());
        setTag(formElement.getFieldName());
        setIsRequired(formElement.getIsRequired());
        // The label is looked up as a translation key. An empty result means no translation is
        // available yet, and the raw label is used in its place.
        String hint = TranslationUtils.getInstance().loadString(getContext(), null,
                mOptionalHintTranslationListener, mFormLabel, false);
        if (isRequired()) {
            if (TextUtils.isEmpty(hint)) {
                hint = mFormLabel;
            }
            updateHint(hint);
        } else {
            if (TextUtils.isEmpty(hint)) {
                hint = mFormLabel;
                // An optional field shows its label wrapped in the "optional" format string, which
                // is resolved locally here. When a translation exists, setCustomHint builds the
                // same wrapped string from the translated label.
                updateHint(getContext().getString(R.string.NEXTGEN_FORM_FIELD_OPTIONAL, hint));
            } else {
                setCustomHint(R.string.NEXTGEN_FORM_FIELD_OPTIONAL, hint);
            }
        }

        if (formElement.getDefaultValue() != null) {
            setText(formElement.getDefaultValue());
            // Moves the cursor to the end of the prefilled value.
            setSelection(getText().length());
        }

        if (formElement.getKeybordType() != null) {
            // Only "number" is matched case-sensitively. "email" and "phone" ignore case, and any
            // other non-null value falls back to sentence-capitalised plain text.
            if (KEYBOARD_TYPE_NUMBER.equals(formElement.getKeybordType())) {
                setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (KEYBOARD_TYPE_EMAIL.equalsIgnoreCase(formElement.getKeybordType())) {
                setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_CLASS_TEXT);

            } else if (KEYBOARD_TYPE_PHONE.equalsIgnoreCase(formElement.getKeybordType())) {
                setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_FILTER);
            }
        }

        // Ids of zero or below are treated as unassigned. A generated id is derived from the field
        // name so that each form field has its own id.
        if(getId() <= 0) {
            setId(Utils.generateLocalViewId(formElement.getFieldName()));
        }

        if (formElement.getValidation() != null) {
            mPattern = Pattern.compile(formElement.getValidation());
        }
    }

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

    public void setIsRequired(boolean isRequired) {
        mIsRequired = isRequired;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    @Override
    public boolean isValid() {
        // -1 means no error. The mandatory check wins over the pattern check, so an empty required
        // field never reaches the regex.
        int errorResource = -1;
        if (isEmpty() && isRequired()) {
            errorResource = R.string.NEXTGEN_ERROR_FIELD_MANDATORY;
        } else if (mPattern != null && !isEmpty()) {
            // matches() requires the whole input to match the pattern; an empty optional field is
            // not checked against the pattern.
            mMatcher = mPattern.matcher(getText().toString());
            if (!mMatcher.matches()) {
                errorResource = R.string.NEXTGEN_ERROR_INVALID_INPUT;
            }
        }
        if (errorResource >= 0) {
            setCustomError(errorResource);
        }
        // Valid only if no error resource was chosen. The starting value of -1 therefore yields
        // true.
        return (!(errorResource > 0));
    }

    protected TranslationUtils.TranslationListener mOptionalHintTranslationListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String translatedString) {
            // The required flag is read when the callback fires, not when format() ran.
            if (isRequired()) {
                updateHint(translatedString);
            } else {
                setCustomHint(R.string.NEXTGEN_FORM_FIELD_OPTIONAL, translatedString);
            }
        }
    };
}
