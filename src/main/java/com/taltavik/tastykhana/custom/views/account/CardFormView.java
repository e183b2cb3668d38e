/*
 * Builds the payment card form from the payment configuration on top of the shared user form. The
 * card number field is inflated from its own layout. After the parent has built the form, the view
 * carrying that field's tag is looked up once. When the form data is collected into a map, the
 * card number's text is sent with its spaces removed.
 */
package com.taltavik.tastykhana.custom.views.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.CreditCardNumberEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FormElementEditText;
import com.taltavik.tastykhana.data.models.configuration.FormConfiguration;
import com.taltavik.tastykhana.data.models.configuration.FormElement;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import java.util.Map;

public class CardFormView extends UserFormView {
    /**
     * Field name of the card number. It is matched exactly, case included, when choosing the
     * layout, and it is the tag used for the lookup in init.
     */
    private static final String NUMBER_LINE = "payment_handler_adyen_cse_payment_type[adyen-encrypted-form-number]";
    private FoodPandaEditText mCreditCardNumberEditText;

    public CardFormView(Context context) {
        super(context);
        init();
    }

    public CardFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CardFormView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs after the parent constructor has already built every field, which is why the tag lookup
     * can find the number field. The result is null if no child carries that tag.
     */
    private void init() {
        mCreditCardNumberEditText = (FoodPandaEditText) findViewWithTag(NUMBER_LINE);
        setBackgroundColor(getResources().getColor(R.color.lighter_grey));
    }

    @Override
    protected FormConfiguration getFormConfig() {
        FormConfiguration conf = null;
        if(ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null){
            conf = ConfigurationStore.getConfiguration().getApiConfiguration().getPaymentConfiguration();
        }
        return conf;
    }

    public FoodPandaEditText getCreditCardNumberEditText(){
        return mCreditCardNumberEditText;
    }

    @Override
    protected FormElementEditText inflateEditText(FormElement element, Context context, ViewGroup parent) {
        return (TextUtils.equals(element.getFieldName(), NUMBER_LINE)) ? (FormElementEditText) LayoutInflater.from(context).inflate(R.layout.credit_card_number_line, parent, false) :
                super.inflateEditText(element, context, parent);
    }

    /**
     * Spaces are removed only from the card number, so "4111 1111" is stored as "41111111". Every
     * other view goes through the base handling.
     */
    @Override
    protected void addFieldValue(View view, Map<String, String> params) {
        if (view instanceof CreditCardNumberEditText) {
            CreditCardNumberEditText editText = (CreditCardNumberEditText) view;
            String key = editText.getFieldName();
            String value = editText.getText().toString().replace(" ", "");
            addFieldToMap(key, value, params);
        } else {
            super.addFieldValue(view, params);
        }
    }

}
