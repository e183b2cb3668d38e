/*
 * Runs a group-order flow as a chain of dialogs, one per step, chosen by the step number passed in
 * the arguments. Clicking the main button in the info step opens a new create-step dialog and
 * closes the current one. The create step posts a new group order and, on success, stores it in
 * the shared cart, posts a GroupOrderEvent and opens the result step, which reads the code and
 * share link back from the cart. The join step posts the typed code and name, then hands the
 * returned group order to DeepLinkActivity.
 */
package com.taltavik.tastykhana.fragments.pickers.grouporder;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.DeepLinkActivity;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.GroupOrderEvent;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.GroupOrder;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.PostGroupOrder;
import com.taltavik.tastykhana.net.requests.PostGroupOrderJoin;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

/**
 * One layout serves every step; onCreateView shows, hides and relabels its views according to
 * mStep, and onClick sends the same view ids to different actions per step.
 */
public class CreateGroupOrderPageDialog extends FPDialogFragment implements View.OnClickListener {
    /**
     * onCreate accepts only the range 1 to 4, so a new step needs that bound changed as well as
     * new cases in onCreateView, onClick and getScreenName.
     */
    public static final int INFO_STEP = 1;
    public static final int CREATE_STEP = 2;
    public static final int RESULT_STEP = 3;
    public static final int JOIN_STEP = 4;

    private static final String BUNDLE_STEP = "step";
    private static final String BUNDLE_STEP_JOIN = "join_step";

    /**
     * Read once from the arguments and never changed; a dialog never moves to another step itself
     * but shows a fresh instance and dismisses itself.
     */
    private int mStep;
    /**
     * Null when the dialog was built with the one-argument getInstance, which makes the join step
     * ask for the code.
     */
    private String mJoinGroupOrderCode;
    private FoodPandaTextView mMessage;
    private FoodPandaEditText mNameEditText;
    private FoodPandaEditText mCodeEditText;

    public static CreateGroupOrderPageDialog getInstance(int step) {
        CreateGroupOrderPageDialog fragment = new CreateGroupOrderPageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_STEP, step);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pairs JOIN_STEP with a known code so the join step shows its code message and pre-fills the
     * code box.
     */
    public static CreateGroupOrderPageDialog getInstance(int step, String code) {
        CreateGroupOrderPageDialog fragment = new CreateGroupOrderPageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_STEP, step);
        bundle.putString(BUNDLE_STEP_JOIN, code);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mStep stays 0, which the range check below rejects.
        if (getArguments() != null) {
            mStep = getArguments().getInt(BUNDLE_STEP);
            mJoinGroupOrderCode = getArguments().getString(BUNDLE_STEP_JOIN);
        }

        // Any other step value closes the dialog at once, since no step's views or click handling
        // would match it.
        if (mStep < 1 || mStep > 4) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected String getScreenName() {
        // An unknown step gives null.
        String screenName = null;
        switch (mStep) {
            case INFO_STEP:
                screenName = "Group Order Screen 1";
                break;
            case CREATE_STEP:
                screenName = "Group Order Screen 2";
                break;
            case RESULT_STEP:
                screenName = "Group Order Screen 3";
                break;
            case JOIN_STEP:
                screenName = "Group Order Join Screen";
                break;
        }
        return screenName;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            // Copies the current window attributes first so only width and height change.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = getDialog().getWindow();
            lp.copyFrom(window.getAttributes());
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            // The dialog takes nine tenths of the screen width, so a 1080 px wide screen gives 972
            // px; the height follows the content.
            lp.width = (width * 9) / 10;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_create_group, container, false);
        mMessage = (FoodPandaTextView) view.findViewById(R.id.message);
        mNameEditText = (FoodPandaEditText) view.findViewById(R.id.editNameBox);
        mNameEditText.setShouldKeepSpaceForHintAlways(true);
        mCodeEditText = (FoodPandaEditText) view.findViewById(R.id.editCodeBox);
        mCodeEditText.setShouldKeepSpaceForHintAlways(true);
        FoodPandaTextView skip = (FoodPandaTextView) view.findViewById(R.id.skip);
        skip.setOnClickListener(this);

        // Fetched once here but only the result step reads it.
        ShoppingCart cart = ShoppingCart.getInstance();

        switch (mStep) {
            case INFO_STEP:
                mMessage.setCustomText(R.string.NEXTGEN_GROUP_ORDER_INSTRUCTIONS);
                mNameEditText.setVisibility(View.GONE);
                skip.setCustomText(R.string.NEXTGEN_GROUP_ORDER_GOT_IT);
                break;
            case CREATE_STEP:
                mMessage.setCustomText(R.string.NEXTGEN_GROUP_ORDER_START_INSTRUCTIONS);
                mNameEditText.setVisibility(View.VISIBLE);

                // Pre-fills the name with the signed-in customer's first name; otherwise the box
                // stays empty and the user must type one before the create call runs.
                if (ConfigurationStore.isUserLoggedIn() && ConfigurationStore.getCustomerData() != null && ConfigurationStore.getCustomerData().containsKey("first_name"))
                    mNameEditText.setText((CharSequence) ConfigurationStore.getCustomerData().get("first_name"));

                skip.setCustomText(R.string.NEXTGEN_GROUP_ORDER_INVITE_FRIENDS);
                break;
            case RESULT_STEP:
                // The result step swaps the intro area for the confirmation area, which holds the
                // code and share button.
                View imageView = view.findViewById(R.id.createGroupIntrolayout);
                View confirmationView = view.findViewById(R.id.createGroupConfirmation);
                imageView.setVisibility(View.GONE);
                confirmationView.setVisibility(View.VISIBLE);
                mMessage.setCustomText(R.string.NEXTGEN_GROUP_ORDER_START_INSTRUCTIONS);
                FoodPandaButton shareButton = (FoodPandaButton) view.findViewById(R.id.sendInvitationButton);
                shareButton.setOnClickListener(this);

                FoodPandaTextView textView = (FoodPandaTextView) view.findViewById(R.id.codeView);
                // The code only shows if the create listener has already stored the group order in
                // the cart.
                if (cart != null && cart.getGroupOrder() != null && cart.getGroupOrder().getGroupCode() != null)
                    textView.setText(cart.getGroupOrder().getGroupCode());

                skip.setCustomText(R.string.NEXTGEN_GROUP_ORDER_INVITE_FRIENDS_BUTTON_DONE);
                break;
            case JOIN_STEP:
                // With a known code the code box is filled but its visibility is left as the
                // layout sets it; without one it is made visible for typing.
                if (mJoinGroupOrderCode != null) {
                    mMessage.setCustomText(R.string.NEXTGEN_GROUP_ORDER_JOIN_MESSAGE);
                    mCodeEditText.setText(mJoinGroupOrderCode);
                } else {
                    mCodeEditText.setVisibility(View.VISIBLE);
                    mMessage.setCustomText(R.string.NEXTGEN_GROUP_ORDER_JOIN_MESSAGE_NO_CODE);
                }

                // The name box keeps its layout visibility here, unlike the create step which sets
                // it.
                if (ConfigurationStore.isUserLoggedIn() && ConfigurationStore.getCustomerData() != null && ConfigurationStore.getCustomerData().containsKey("first_name"))
                    mNameEditText.setText((CharSequence) ConfigurationStore.getCustomerData().get("first_name"));

                skip.setCustomText(R.string.NEXTGEN_GROUP_ORDER_JOIN_BUTTON);
                break;
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removing the title has to be requested before content is set, which is why it happens
        // here rather than in onStart.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Darkens what lies behind the dialog to 80 percent; the amount has effect only with
        // FLAG_DIM_BEHIND set.
        windowParams.dimAmount = 0.8f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onClick(View v) {
        switch (mStep) {
            case INFO_STEP:
                if (v.getId() == R.id.skip) {
                    // Opens the create step before dismissing this one, so the flow has no moment
                    // without a dialog.
                    CreateGroupOrderPageDialog fragment = CreateGroupOrderPageDialog.getInstance(CREATE_STEP);
                    fragment.show(getFragmentManager(), null);
                    dismissAllowingStateLoss();
                }
                break;
            case CREATE_STEP:
                if (v.getId() == R.id.skip) {
                    createGroupCall();
                }
                break;
            case RESULT_STEP:
                // In the result step the share button shares the link and any other click, such as
                // the done button, closes the dialog.
                if (v.getId() == R.id.sendInvitationButton)
                    shareGroupOrderUrl();
                else
                    dismissAllowingStateLoss();
                break;
            case JOIN_STEP:
                if (v.getId() == R.id.skip) {
                    joinGroupOrder();
                }
                break;
            // Only reached for a step outside 1 to 4, which onCreate already dismisses.
            default:
                dismissAllowingStateLoss();
                break;
        }
    }

    private void shareGroupOrderUrl() {
        ShoppingCart cart = ShoppingCart.getInstance();
        // Does nothing when the cart holds no group order or it has no landing page.
        if (cart != null && cart.getGroupOrder() != null && cart.getGroupOrder().getLandingPage() != null) {
            String msg = TranslationUtils.getInstance().loadString(getActivity(), null, null, R.string.NEXTGEN_GROUP_ORDER_INVITE_SHARE);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is the translated invite message, one space, then the landing page
            // address.
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg + " " + cart.getGroupOrder().getLandingPage());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * Callback for the create request; an error only shows a toast, leaving the create dialog open
     * so the user can try again.
     */
    VolleyListener<GroupOrder> createGroupListener = new VolleyListener<GroupOrder>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Skips the toast when the dialog is no longer attached to an activity.
            if (getActivity() != null)
                Utils.showToast(getActivity(), R.string.NEXTGEN_GROUP_ORDER_CREATION_ERROR);
        }

        @Override
        public void onResponse(GroupOrder response) {
            ShoppingCart cart = ShoppingCart.getInstance();
            if (cart != null)
                cart.setGroupOrder(response);

            EventBus.getDefault().post(new GroupOrderEvent());
            // The cart's group order is set and the event posted before the result step opens. The
            // result step reads its code and share link from the cart when it builds its view. A
            // dialog detached meanwhile (a turned screen) has no fragment manager to show it with.
            if (getFragmentManager() == null)
                return;
            CreateGroupOrderPageDialog fragment = CreateGroupOrderPageDialog.getInstance(RESULT_STEP);
            fragment.show(getFragmentManager(), null);
            dismissAllowingStateLoss();
        }
    };

    private void createGroupCall() {
        ShoppingCart cart = ShoppingCart.getInstance();
        // An empty name shows a toast and sends no request.
        if (mNameEditText != null && mNameEditText.getText().toString().length() > 0) {
            // With no current vendor in the cart nothing is sent and no message is shown.
            if (getActivity() != null && cart.getCurrentVendor() != null) {
                new PostGroupOrder(cart.getCurrentVendor().getName(), cart.getCurrentVendor().getId(), TrackingMaster.getVendorDeeplink(getActivity()),
                        mNameEditText.getText().toString(), createGroupListener, (FoodPandaActivity) getActivity())
                        .withLoadingForced().start();
            }
        } else {
            Utils.showToast(getActivity(), R.string.NEXTGEN_GROUP_ORDER_NAME_MISSING);
        }
    }

    /**
     * Callback for the join request; only two server exception types change the view, and every
     * other error leaves it as is with no message.
     */
    VolleyListener<GroupOrder> joinGroupListener = new VolleyListener<GroupOrder>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof ApiError) {
                String exceptionType = ((ApiError) error).getExceptionType();

                // A closed or unknown group clears the code, shows the code box and switches to
                // the no-code message so another code can be typed.
                if (exceptionType != null && (exceptionType.equalsIgnoreCase("ApiGroupClosedException")
                        || exceptionType.equalsIgnoreCase("ApiObjectDoesNotExistException"))) {
                    mCodeEditText.setVisibility(View.VISIBLE);
                    mCodeEditText.setText(null);
                    mMessage.setCustomText(R.string.NEXTGEN_GROUP_ORDER_JOIN_MESSAGE_NO_CODE);

                }
            }
        }

        @Override
        public void onResponse(GroupOrder response) {
            // The group code is set from the typed code box, so DeepLinkActivity gets the code the
            // user joined with.
            response.setGroupCode(mCodeEditText.getText().toString());
            if (getActivity() == null)
                return;
            // The response's deeplink becomes the intent data, and the whole group order travels
            // as the group_order extra.
            Uri myUri = Uri.parse(response.getDeeplink());
            Intent deepLinkIntent = new Intent(getActivity(), DeepLinkActivity.class);
            deepLinkIntent.setData(myUri);
            deepLinkIntent.putExtra("group_order", response);
            // These flags reuse a DeepLinkActivity already at the top, clear activities above an
            // existing instance, and allow the start from outside an activity task.
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(deepLinkIntent);
            dismissAllowingStateLoss();
        }
    };

    /**
     * Checks the name before the code, so at most one toast shows, naming the first missing field.
     */
    private void joinGroupOrder() {
        boolean isValid = true;
        if (mNameEditText == null || mNameEditText.getText().toString().length() < 1) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_GROUP_ORDER_JOIN_NAME_MISSING);
            isValid = false;
        } else if (mCodeEditText == null || mCodeEditText.getText().toString().length() < 1) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_GROUP_ORDER_JOIN_CODE_MISSING);
            isValid = false;
        }

        // The request also needs an attached activity, since the activity is passed to
        // PostGroupOrderJoin.
        if (isValid && getActivity() != null) {
            // Reached here.. means the data is valid
            new PostGroupOrderJoin(mCodeEditText.getText().toString(), mNameEditText.getText().toString(), joinGroupListener, (FoodPandaActivity) getActivity()).withLoadingForced()
                    .start();
        }
    }

}
