/*
 * Collects a new card's number, CVC, expiry and holder name, validates them, encrypts the card
 * with the configured public key and submits an Adyen payment. onCreateView inflates the layout,
 * always shows the standard card stub and shows the extra form stub only when the payment
 * configuration lists form elements. initCCView then binds the input fields that checkFields,
 * buildCreditCard and getCardType read later, so those fields stay null until the view exists. A
 * tap on the pay button runs checkFields, buildCreditCard and the encrypter in that order, then
 * starts a guest or a regular pay request whose result goes to the shared mPayResponse listener.
 */
package com.taltavik.tastykhana.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.views.FPCheckbox;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.account.CardFormView;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.payment.CreditCard;
import com.taltavik.tastykhana.net.requests.AdyenGuestPayRequest;
import com.taltavik.tastykhana.net.requests.AdyenPayRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.payment.AdyenPaymentEncrypter;
import com.taltavik.tastykhana.utils.payment.CardUtils;
import com.taltavik.tastykhana.utils.payment.EncrypterException;

import java.util.Calendar;
import java.util.Map;

/**
 * Created through getInstance, whose arguments the base class unpacks in onCreate into mCost,
 * mOrder, mGuestId and mGuestEmail.
 */
public class NewCreditCardFragment extends PaymentFragment {
    public static final String TAG = "NewCreditCardFragment";

    /**
     * These input fields are assigned only in initCCView, so they are null before onCreateView has
     * run.
     */
    private FoodPandaEditText mCreditCardNumberInput;
    private FoodPandaEditText mCreditCardCVCInput;
    private FoodPandaEditText mCreditCardHolderInput;
    /**
     * Its checked state is sent only on the regular, non-guest payment path.
     */
    private FPCheckbox mSaveCreditCardCheckbox;

    /**
     * Runs validation, encryption and the request in sequence; any failing step stops the chain
     * before a request is started.
     */
    private View.OnClickListener mAddNewCreditCardButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (checkFields()) {
                String encrypted = null;
                try {
                    // Each link of the configuration chain is checked, so a missing configuration
                    // or public key leaves encrypted null instead of throwing.
                    if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null
                            && ConfigurationStore.getConfiguration().getApiConfiguration().getPublicKey() != null) {
                        AdyenPaymentEncrypter enc = new AdyenPaymentEncrypter(ConfigurationStore.getConfiguration().getApiConfiguration().getPublicKey());
                        // The text produced by the built card's toString is what gets encrypted
                        // and sent.
                        encrypted = enc.encrypt(buildCreditCard().toString());
                    }
                } catch (EncrypterException e) {
                }
                // encrypted is null either when no public key was available or when the encrypter
                // threw; both cases end in the generic error toast and no request.
                if (encrypted != null) {
                    // The extra card form exists only when its stub was inflated; without it
                    // additionalValues stays null and the request gets no extra fields.
                    CardFormView view = (CardFormView)getView().findViewById(R.id.cardForm);
                    Map<String, String> additionalValues = null;
                    if ( view != null){
                        additionalValues = view.getParams(null);
                    }
                    // Both a guest email and a nonzero guest id are needed for the guest path; for
                    // example guest id 0 with an email still takes the regular path, and guests
                    // never ask to save the card.
                    if (mGuestEmail != null && mGuestId != 0) {
                        new AdyenGuestPayRequest(mGuestId, mGuestEmail, additionalValues, mCost, mOrder, encrypted, false, null,
                                NewCreditCardFragment.this, mPayResponse).withLoadingForced().start();
                    } else {
                        // The save flag comes from the checkbox even though it is hidden for
                        // logged-out users, in which case it reports its current checked state.
                        new AdyenPayRequest(additionalValues, mCost, mOrder, encrypted,  mSaveCreditCardCheckbox.isChecked(), null, NewCreditCardFragment.this,
                                mPayResponse).withLoadingForced().start();
                    }
                } else {
                    Utils.showToast(getActivity(), R.string.NEXTGEN_UNKNOWN_ERROR_APPEARED);
                }
            }
        }
    };

    /**
     * Packs cost, order code and guest data into arguments so they survive fragment recreation;
     * pass guest id 0 or a null email for a logged-in payment.
     */
    public static NewCreditCardFragment getInstance(double cost, String orderCode, int guestId, String guestEmail) {
        NewCreditCardFragment fragment = new NewCreditCardFragment();
        Bundle arguments = new Bundle();
        arguments.putDouble(PaymentFragment.BUNDLE_COST, cost);
        arguments.putString(PaymentFragment.BUNDLE_ORDER, orderCode);
        arguments.putInt(PaymentFragment.BUNDLE_GUEST_ID, guestId);
        arguments.putString(PaymentFragment.BUNDLE_GUEST_EMAIL, guestEmail);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_credit_card_new, container, false);

            // The same configuration chain decides whether the extra form stub is inflated.
            CountryLocalData data = ConfigurationStore.getConfiguration();
        if (data != null && data.getApiConfiguration() != null && data.getApiConfiguration().getPaymentConfiguration() != null
                && data.getApiConfiguration().getPaymentConfiguration().getFormElements() != null &&
                data.getApiConfiguration().getPaymentConfiguration().getFormElements().size() > 0) {
            // Setting a ViewStub visible inflates it, so the extra card form exists only when the
            // configuration lists at least one form element.
            ViewStub viewStub = (ViewStub) view.findViewById(R.id.newCreditCardLayout);
            viewStub.setVisibility(View.VISIBLE);
        }
            // The standard card stub is always inflated, and initCCView runs after both stubs are
            // handled so it searches the fully inflated hierarchy.
            ViewStub viewStub = (ViewStub) view.findViewById(R.id.normalCreditCardLayout);
            viewStub.setVisibility(View.VISIBLE);
            initCCView(view);

        FoodPandaTextView costTextView = (FoodPandaTextView) view.findViewById(R.id.paymentValue);
        // The amount shown is the cost from the arguments, formatted by Utils.
        costTextView.setCustomText(R.string.NEXTGEN_YOU_ARE_PAYING_PARAM, Utils.formatCurrency(mCost));
        view.findViewById(R.id.saveCreditCardAndPayButton).setOnClickListener(mAddNewCreditCardButtonClickListener);


        return view;
    }

    /**
     * Binds the card input fields, fills the expiry spinners and shows the save checkbox only for
     * logged-in users.
     */
    private void initCCView(View view) {
        mCreditCardNumberInput = (FoodPandaEditText) view.findViewById(R.id.creditCardNumberInput);
        mCreditCardNumberInput.setShouldKeepSpaceForHintAlways(true);
        mCreditCardCVCInput = (FoodPandaEditText) view.findViewById(R.id.creditCardCVCInput);
        mCreditCardCVCInput.setShouldKeepSpaceForHintAlways(true);
        Spinner expiryMonth = (Spinner) view.findViewById(R.id.expiryMonth);
        Spinner expiryYear = (Spinner) view.findViewById(R.id.expiryYear);
        mCreditCardHolderInput = (FoodPandaEditText) view.findViewById(R.id.creditCardHolderInput);
        mCreditCardHolderInput.setShouldKeepSpaceForHintAlways(true);
        mSaveCreditCardCheckbox = (FPCheckbox) view.findViewById(R.id.saveCreditCardCheckbox);

        // Index 0 is the "MM" placeholder, so selection index equals month number: index 5 gives
        // "05".
        String[] months = new String[] {"MM", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, months);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expiryMonth.setAdapter(monthAdapter);

        // The year list is rebuilt from the device clock on every view creation.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String[] years = new String[21];
        years[0] = "YYYY";
        // For current year Y the loop runs i from Y+1 to Y+20 and writes i-1 at index i-Y, so
        // index 1 holds Y and index 20 holds Y+19 after the "YYYY" placeholder at index 0.
        for (int i = currentYear + 1; i < currentYear + 21; i++) {
            years[i - currentYear] = Integer.toString(i - 1);
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expiryYear.setAdapter(yearAdapter);

        if ("staging".equalsIgnoreCase("live")) {
            mCreditCardNumberInput.setText("5555444433331111");
            expiryMonth.setSelection(5);
            expiryYear.setSelection(2);
            mCreditCardHolderInput.setText("Test+Tester");
            mCreditCardCVCInput.setText("737");
        }

        // Saving a card is offered only to logged-in users; guests never see the checkbox.
        if (ConfigurationStore.isUserLoggedIn()) {
            mSaveCreditCardCheckbox.setVisibility(View.VISIBLE);
        } else {
            mSaveCreditCardCheckbox.setVisibility(View.GONE);
        }

    }

    @Override
    public String getTitle(Context context) {
        // The title is loaded through TranslationUtils with the shared title listener.
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_PAYMENT);
    }

    @Override
    protected String getScreenName() {
        return "Create Credit Card Screen";
    }

    /**
     * Checks every mandatory field without stopping early, so each empty field shows its own error
     * at once.
     */
    private boolean checkFields() {
        boolean areFieldsValid = true;
        if (mCreditCardCVCInput.length() == 0) {
            areFieldsValid = false;
            mCreditCardCVCInput.setCustomError(R.string.NEXTGEN_ERROR_FIELD_MANDATORY);
        }
        if (mCreditCardHolderInput.length() == 0) {
            areFieldsValid = false;
            mCreditCardHolderInput.setCustomError(R.string.NEXTGEN_ERROR_FIELD_MANDATORY);
        }
        if (mCreditCardNumberInput.length() == 0) {
            areFieldsValid = false;
            mCreditCardNumberInput.setCustomError(R.string.NEXTGEN_ERROR_FIELD_MANDATORY);
        }
        // The extra form is validated only when it is present and visible; the result is the AND
        // of both checks.
        CardFormView view = (CardFormView)getView().findViewById(R.id.cardForm);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // validateInputs is evaluated before areFieldsValid, so the form shows its own errors
            // even when a card field already failed.
            if (BaseAccountView.validateInputs(view) && areFieldsValid) {
                areFieldsValid = true;
            } else {
                areFieldsValid = false;
            }
        }

        return areFieldsValid;
    }

    /**
     * Reads the current inputs through getView, so it needs the view to exist; it is called only
     * from the click listener.
     */
    private CreditCard buildCreditCard() {
        View baseView = getView();
        FoodPandaEditText cvc = (FoodPandaEditText) baseView.findViewById(R.id.creditCardCVCInput);
        Spinner expiryMonth = (Spinner) baseView.findViewById(R.id.expiryMonth);
        Spinner expiryYear = (Spinner) baseView.findViewById(R.id.expiryYear);
        FoodPandaEditText creditCardHolderInput = (FoodPandaEditText) baseView.findViewById(R.id.creditCardHolderInput);
        // Spaces are stripped from the number, so "1234 5678" becomes "12345678", while the expiry
        // values are the spinners' selected strings.
        return new CreditCard.Builder(Calendar.getInstance().getTime())
                .number(mCreditCardNumberInput.getText().toString().replace(" ", ""))
                .cvc(cvc.getText().toString())
                .expiryMonth(expiryMonth.getSelectedItem().toString())
                .expiryYear(expiryYear.getSelectedItem().toString())
                .holderName(creditCardHolderInput.getText().toString())
                .build();

    }

    /**
     * Returns an empty string before the number field is bound; otherwise CardUtils classifies the
     * number with spaces removed.
     */
    @Override
    protected String getCardType() {
        String type = "";
        if (mCreditCardNumberInput != null) {
            type = CardUtils.getCreditCardType(mCreditCardNumberInput.getText().toString().replace(" ", ""));
        }
        return type;
    }
}
