/*
 * Pays for an order with a card saved earlier, identified by its id, showing its holder, last
 * digits, brand name and brand logo. When both 3D Secure and recurring payments are enabled in the
 * configuration, a CVC field is shown and its value is encrypted with the public key before the
 * request; otherwise no CVC field is bound and no encrypted value is sent. An extra card form is
 * shown and validated when the payment configuration lists form elements. The pay button
 * validates, collects the form's extra fields and starts a recurring pay request whose result goes
 * to the shared mPayResponse.
 */
package com.taltavik.tastykhana.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.account.CardFormView;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.models.payment.CreditCard;
import com.taltavik.tastykhana.data.models.payment.RecurringCreditCard;
import com.taltavik.tastykhana.net.requests.AdyenPayRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.payment.AdyenPaymentEncrypter;
import com.taltavik.tastykhana.utils.payment.EncrypterException;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own click listener for the pay button.
 */
public class SavedCreditCardPay extends PaymentFragment implements View.OnClickListener{
    private static final String BUNDLE_RECURRING_CARD = "card";

    /**
     * Read from arguments in onCreate; when it is null no card details are shown and the pay
     * button gets no listener.
     */
    private RecurringCreditCard mCard;
    /**
     * Bound only when 3D Secure and recurring payments are both enabled; while null, the CVC check
     * and its encryption are skipped.
     */
    private FoodPandaEditText mCvcConfirmation;

    /**
     * No guest data is stored, so the base class leaves mGuestId at 0 and mGuestEmail null.
     */
    public static SavedCreditCardPay getInstance(RecurringCreditCard card, double cost, String orderCode) {
        SavedCreditCardPay fragment = new SavedCreditCardPay();
        Bundle arguments = new Bundle();
        arguments.putParcelable(BUNDLE_RECURRING_CARD, card);
        arguments.putDouble(PaymentFragment.BUNDLE_COST, cost);
        arguments.putString(PaymentFragment.BUNDLE_ORDER, orderCode);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Runs after super.onCreate, which has already unpacked cost and order.
            mCard = getArguments().getParcelable(BUNDLE_RECURRING_CARD);
        }
    }

    /**
     * Capitalises only the first letter using English rules, so "visa" becomes "Visa"; null or
     * empty brands are returned unchanged.
     */
    private String getBrandFormattedName(String brand) {
        return brand != null && brand.length() > 0 ? brand.substring(0, 1).toUpperCase(Locale.ENGLISH) + brand.substring(1) : brand;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.saved_card_pay, container, false);

        FoodPandaTextView costTextView = (FoodPandaTextView) view.findViewById(R.id.paymentValue);
        costTextView.setCustomText(R.string.NEXTGEN_YOU_ARE_PAYING_PARAM, Utils.formatCurrency(mCost));

        // Everything card-specific, including the button listener and the configuration-driven
        // fields, is set up only when a card was passed.
        if (mCard != null) {
            FoodPandaTextView textView = (FoodPandaTextView) view.findViewById(R.id.holderName);
            textView.setText(mCard.getHolderName());
            FoodPandaTextView cardNumberView = (FoodPandaTextView) view.findViewById(R.id.cardNumber);
            cardNumberView.setCustomText(R.string.NEXTGEN_CARD_NUMBER_HIDDEN_PARAMETER, mCard.getEndNumber());
            ((TextView) view.findViewById(R.id.cardName)).setText(getBrandFormattedName(mCard.getBrand()));

            // A brand of "visa" looks for a resource named "card_visa_small".
            String paymentTypeString = "card_" +
                    mCard.getBrand() + "_small";
            // Try to load the logo with the icon prefix
            int resourceId = Utils.getResId(paymentTypeString);
            // A positive id means the logo resource was found and is shown; otherwise the image is
            // hidden.
            if (resourceId > 0) {
                ((ImageView) view.findViewById(R.id.cardImage)).setImageResource(resourceId);
                ((ImageView) view.findViewById(R.id.cardImage)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) view.findViewById(R.id.cardImage)).setVisibility(View.GONE);
            }
            view.findViewById(R.id.saveCreditCardAndPayButton).setOnClickListener(this);
            CountryLocalData data = ConfigurationStore.getConfiguration();
            if (data != null && data.getApiConfiguration() != null) {
                ApiConfiguration configuration = ConfigurationStore.getConfiguration().getApiConfiguration();
                // The CVC must be confirmed only when both flags are set; with either flag off
                // mCvcConfirmation remains null.
                if (configuration.isAdyen3dsEnabled() && configuration.isAdyenRecuringEnabled()) {
                    view.findViewById(R.id.cvcConfirmation).setVisibility(View.VISIBLE);
                    mCvcConfirmation = (FoodPandaEditText) view.findViewById(R.id.creditCardCVCInput);
                }
                if (configuration.getPaymentConfiguration() != null && configuration.getPaymentConfiguration().getFormElements() != null &&
                        configuration.getPaymentConfiguration().getFormElements().size() > 0) {
                    // Setting the stub visible inflates the extra card form that checkFields and
                    // onClick look up by id.
                    ViewStub viewStub = (ViewStub) view.findViewById(R.id.newCreditCardLayout);
                    viewStub.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    @Override
    protected String getCardType() {
        // The saved card's brand is reported directly instead of being derived from a card number.
        return mCard.getBrand();
    }

    @Override
    public String getTitle(Context context) {
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_CREDIT_CARD_DETAILS);
    }

    @Override
    protected String getScreenName() {
        return "Saved Credit Card Screen Details";
    }

    private void makePayment(String encrypted, Map<String, String> additionalFields) {
        // Always sends the recurring flag as true together with the saved card's id as a string,
        // and omits the forced-loading option used for new cards.
        new AdyenPayRequest(additionalFields, mCost, mOrder, encrypted, true, "" + mCard.getId(), this, mPayResponse).start();
    }

    private boolean checkFields() {
        boolean areFieldsValid = true;
        // An empty CVC fails only when the confirmation field is bound.
        if (mCvcConfirmation != null && mCvcConfirmation.getText().toString().length() == 0) {
            mCvcConfirmation.setCustomError(R.string.NEXTGEN_ERROR_FIELD_MANDATORY);
            areFieldsValid = false;
        }
        // The extra form is validated only when present and visible; its validation runs even
        // after the CVC check failed, so its errors still show.
        CardFormView view = (CardFormView) getView().findViewById(R.id.cardForm);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (BaseAccountView.validateInputs(view) && areFieldsValid) {
                areFieldsValid = true;
            } else {
                areFieldsValid = false;
            }
        }
        return areFieldsValid;
    }

    @Override
    public void onClick(View v) {
        // Only the pay button is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.saveCreditCardAndPayButton) {
            String encrypted = null;
            if (checkFields()) {
                CardFormView view = (CardFormView) getView().findViewById(R.id.cardForm);
                Map<String, String> additionalValues = null;
                if (view != null) {
                    additionalValues = view.getParams(null);
                }
                // Without a bound CVC field nothing is encrypted and encrypted stays null.
                if (mCvcConfirmation != null) {
                    // The encrypted card carries just the CVC with blank expiry month and year.
                    CreditCard creditCard = new CreditCard.Builder(Calendar.getInstance().getTime()).
                            cvc(mCvcConfirmation.getText().toString()).expiryMonth("").expiryYear("").build();
                    try {
                        if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null
                                && ConfigurationStore.getConfiguration().getApiConfiguration().getPublicKey() != null) {
                            AdyenPaymentEncrypter enc = new AdyenPaymentEncrypter(ConfigurationStore.getConfiguration().getApiConfiguration().getPublicKey());
                            encrypted = enc.encrypt(creditCard.toString());
                        }
                    } catch (EncrypterException e) {

                    }
                }
                // The request is started whether or not encryption produced a value, so encrypted
                // may be null here.
                makePayment(encrypted, additionalValues);
            }
        }
    }
}
