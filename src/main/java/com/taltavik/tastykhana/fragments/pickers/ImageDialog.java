/*
 * Shows one of five small prompt dialogs built on a single layout, chosen by a step number from
 * the arguments. The steps are app satisfaction, store review, feedback email, leaving a group
 * order and removing another member from one. The step decides the screen name, the texts, image
 * and buttons set in onCreateView, and what each button does in onClick. Steps chain by showing a
 * fresh instance, so the satisfaction prompt leads to either the review or the feedback step. The
 * group order steps read the current group from the ShoppingCart singleton and send a
 * DeleteGroupOrder request for the chosen user.
 */
package com.taltavik.tastykhana.fragments.pickers;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.listeners.RemoveSeflFromGroupOrderListener;
import com.taltavik.tastykhana.net.listeners.RemoveUsersFromGroupOrderListener;
import com.taltavik.tastykhana.net.requests.DeleteGroupOrder;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.DeviceUtils;
import com.taltavik.tastykhana.utils.RateAppUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

public class ImageDialog extends FPDialogFragment implements View.OnClickListener {

    /**
     * Step values must stay contiguous from INITIAL_STEP to REMOVE_GROUP_JOINER, because onCreate
     * dismisses anything outside that range.
     */
    public static final int INITIAL_STEP = 1;
    public static final int RATE_STEP = 2;
    public static final int FEEDBACK_STEP = 3;
    public static final int ABANDON_GROUP_ORDER = 4;
    public static final int REMOVE_GROUP_JOINER = 5;
    private static final String BUNDLE_STEP = "step";
    private static final String BUNDLE_USER_CODE = "joiner_code";
    private int mStep;
    private String mUserCode;

    /**
     * Serves every step but REMOVE_GROUP_JOINER, whose removal is sent only when a user code came
     * from the two-argument factory.
     */
    public static ImageDialog getInstance(int step){

        ImageDialog fragment = new ImageDialog();
        Bundle bundle= new Bundle();
        bundle.putInt(BUNDLE_STEP, step);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The user code is read only by the REMOVE_GROUP_JOINER step, as the member to remove.
     */
    public static ImageDialog getInstance(int step, String userCode){

        ImageDialog fragment = new ImageDialog();
        Bundle bundle= new Bundle();
        bundle.putInt(BUNDLE_STEP, step);
        bundle.putString(BUNDLE_USER_CODE, userCode);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            mStep = getArguments().getInt(BUNDLE_STEP);
            mUserCode = getArguments().getString(BUNDLE_USER_CODE);
        }

        // A missing step reads as 0 from getInt, so a dialog made without arguments, or with an
        // unknown step, dismisses itself at once.
        if (mStep < INITIAL_STEP || mStep > REMOVE_GROUP_JOINER){
            dismissAllowingStateLoss();
        }
    }

    /**
     * Returns null for any step the switch does not handle.
     */
    @Override
    protected String getScreenName() {
        String screenName = null;
        switch (mStep){
            case INITIAL_STEP:
                screenName = "Satisfaction Yes No Screen";
                break;

            case RATE_STEP:
                screenName = "Review Yes No Screen";
                break;

            case FEEDBACK_STEP:
                screenName = "Feedback App Screen";
                break;


            case ABANDON_GROUP_ORDER:
                screenName = "Abandon Group Order Screen";
                break;

            case REMOVE_GROUP_JOINER:
                screenName = "Remove Group Joiner Screen";
                break;

        }


        return screenName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // All steps reuse one layout, and each case below sets only the views it needs. Anything
        // left unset keeps the layout's default, as the title does for the first three steps.
        View v = inflater.inflate(R.layout.review_app_step_1, container, false);

        FoodPandaTextView title = (FoodPandaTextView)v.findViewById(R.id.popupTitle);

        FoodPandaTextView messageTextView = (FoodPandaTextView)v.findViewById(android.R.id.message);
        ImageView imageView = (ImageView)v.findViewById(R.id.image);
        FoodPandaButton leftButton = (FoodPandaButton)v.findViewById(R.id.leftButton);
        FoodPandaButton rightButton = (FoodPandaButton)v.findViewById(R.id.rightButton);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        ShoppingCart cart = ShoppingCart.getInstance();

        switch (mStep){

            case INITIAL_STEP:
                messageTextView.setCustomText(R.string.NEXTGEN_RATING_ARE_YOU_ENJOYING_USING);
                imageView.setImageResource(R.drawable.stars);
                leftButton.setCustomText(R.string.NEXTGEN_RATE_APP_BUTTON);
                rightButton.setCustomText(R.string.NEXTGEN_RATE_APP_IMPROVE);
                break;

            // The postpone button is restyled white on grey and given a layout weight of 2 in its
            // LinearLayoutCompat parent.
            case RATE_STEP:
                messageTextView.setCustomText(R.string.NEXTGEN_RATING_WOULD_YOU_LIKE_TO_LEAVE_REVIEW);
                imageView.setImageResource(R.drawable.stars);
                leftButton.setCustomText(R.string.NEXTGEN_RATING_LEAVE_A_REVIEW);
                rightButton.setCustomText(R.string.NEXTGEN_RATE_APP_POSTPONE);
                rightButton.setTextColor(getResources().getColor(android.R.color.white));
                rightButton.setBackgroundColor(getResources().getColor(R.color.light_grey_bkg));
                LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) rightButton.getLayoutParams();
                params.weight = 2;
                rightButton.setLayoutParams(params);
                break;

            // Only the left button stays visible, so onClick handles just that id for this step.
            case FEEDBACK_STEP:
                messageTextView.setCustomText(R.string.NEXTGEN_WE_RE_SORRY_TO_HEAR_THAT);
                imageView.setImageResource(R.drawable.envelopes);
                leftButton.setCustomText(R.string.NEXTGEN_FEEDBACK_EMAIL);
                rightButton.setVisibility(View.GONE);
                break;


            // The message depends on whether the current user owns the group; without a group
            // order in the cart, the layout's default message stays.
            case ABANDON_GROUP_ORDER:
                title.setCustomText(R.string.NEXTGEN_GROUP_ORDER_CREATION_TITLE);
                if (cart != null && cart.getGroupOrder() != null){
                    if (cart.getGroupOrder().isGroupOwner()){
                        messageTextView.setCustomText(R.string.NEXTGEN_GROUP_ORDER_ABANDON_MESSAGE_OWNER);
                    }
                    else {
                        messageTextView.setCustomText(R.string.NEXTGEN_GROUP_ORDER_ABANDON_MESSAGE_JOINER);
                    }
                }
                imageView.setImageResource(R.drawable.group_order_pic);
                leftButton.setCustomText(R.string.NEXTGEN_GROUP_ORDER_ABANDON_OK);
                rightButton.setCustomText(R.string.NEXTGEN_GROUP_ORDER_ABANDON_CANCEL);
                break;

            case REMOVE_GROUP_JOINER:
                title.setCustomText(R.string.NEXTGEN_GROUP_ORDER_CREATION_TITLE);
                // Text and image are set only when the cart holds a group order; otherwise the
                // layout's defaults remain.
                if (cart != null && cart.getGroupOrder() != null){
                    messageTextView.setCustomText(R.string.NEXTGEN_GROUP_ORDER_REMOVE_USER);
                    imageView.setImageResource(R.drawable.group_order_pic);
                    leftButton.setCustomText(R.string.NEXTGEN_YES);
                    rightButton.setCustomText(R.string.NEXTGEN_NO);
                }
                break;

        }



        return v;

    }

    @Override
    public void onStart() {

        super.onStart();

        // Dims the activity behind the dialog by 0.8. This runs in onStart, when getDialog() has
        // already been created.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.8f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null && dialog.getWindow() != null){
            // The transparent background removes the default dialog frame behind the layout, and
            // FEATURE_NO_TITLE drops the system title bar. requestFeature has to run before
            // content is set on the window, so it is called here and not in onStart.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {

        // Dispatch goes by step first and by button id second. After every branch, including
        // clicks that match nothing, the dialog is dismissed at the end.
        switch (mStep){
            case INITIAL_STEP:
                if (v.getId() == R.id.leftButton){

                    // The next step is shown as a new dialog before this one dismisses itself
                    // below.
                    ImageDialog fragment = ImageDialog.getInstance(RATE_STEP);
                    fragment.show(getFragmentManager(), null);
                }

                else if (v.getId() == R.id.rightButton){
                    ImageDialog fragment = ImageDialog.getInstance(FEEDBACK_STEP);
                    fragment.show(getFragmentManager(), null);
                }

                break;


            case RATE_STEP:

                if (v.getId() == R.id.leftButton){
                    TrackingMaster.trackUserRatedApp();
                    // Choosing to review sets the rate-prompt flag to false in ConfigurationStore,
                    // while postponing or sending feedback sets it to true.
                    ConfigurationStore.setIfCanShowRateAppDialog(false);
                    // The store page opens only when one of the two store packages is installed;
                    // otherwise the NEXTGEN_PLAYSTORE_MISSING toast is shown.
                    if(DeviceUtils.isPackageInstalled(getActivity(),"com.android.vending") || DeviceUtils.isPackageInstalled(getActivity(), "com.google.market")){
                        RateAppUtils.showAppInShop(FoodpandaApplication.getAppContext().getPackageName(), getActivity());
                    }
                    else {
                        Utils.showToast(getActivity(), R.string.NEXTGEN_PLAYSTORE_MISSING);
                    }
                }

                else if (v.getId() == R.id.rightButton){
                    TrackingMaster.trackUserNotRatedApp();
                    ConfigurationStore.setIfCanShowRateAppDialog(true);
                }

                break;

            case FEEDBACK_STEP:
                if (v.getId() == R.id.leftButton){
                    TrackingMaster.trackUserNotRatedApp();
                    ConfigurationStore.setIfCanShowRateAppDialog(true);
                    // Subject and recipient come from translated strings, and a toast appears when
                    // RateAppUtils.sendEmail returns false.
                    final String title = TranslationUtils.getInstance().loadString(getActivity(),null, null, R.string.NEXTGEN_FEEDBACK_TITLE);
                    final String to = TranslationUtils.getInstance().loadString(getActivity(),null, null, R.string.NEXTGEN_SUPPORT_EMAIL);
                    final String body = RateAppUtils.getEmailBody(getActivity());
                    boolean result = RateAppUtils.sendEmail(getActivity(), title, body, to);
                    if (!result){
                        Utils.showToast(getActivity(), R.string.NEXTGEN_FEEDBACK_ERROR);
                    }
                }

                break;

            case ABANDON_GROUP_ORDER:
                if (v.getId() == R.id.leftButton){
                    ShoppingCart cart = ShoppingCart.getInstance();
                    if (cart != null && cart.getGroupOrder() != null){
                        // An owner removes itself by owner code and any other member by its own
                        // user code; RemoveSeflFromGroupOrderListener handles the reply.
                        removeUser(cart.getGroupOrder().getGroupCode(), cart.getGroupOrder().isGroupOwner() ? cart.getGroupOrder().getOwnerCode() :  cart.getGroupOrder().getUserCode(),new RemoveSeflFromGroupOrderListener());
                    }

                }

                break;

            case REMOVE_GROUP_JOINER:
                if (v.getId() == R.id.leftButton){
                    ShoppingCart cart = ShoppingCart.getInstance();
                    // Nothing is sent when mUserCode is null, as it is when the one-argument
                    // factory built this dialog.
                    if (cart != null && cart.getGroupOrder() != null && mUserCode != null){
                        removeUser(cart.getGroupOrder().getGroupCode(), mUserCode,new RemoveUsersFromGroupOrderListener());
                    }

                }

                break;
        }

        dismissAllowingStateLoss();
    }


    /**
     * Passes the hosting activity cast to FoodPandaActivity, so this dialog must be shown from
     * such an activity.
     */
    private void removeUser(String groupOrderCode, String userCode, VolleyListener<Void> listener){
        new DeleteGroupOrder(groupOrderCode, userCode, listener, (FoodPandaActivity)getActivity() ).withLoadingForced().start();
    }



}
