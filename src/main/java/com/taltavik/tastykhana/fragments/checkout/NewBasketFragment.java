/*
 * Runs a multi-page checkout inside a view pager and drives the cart calculation and order
 * placement behind it. Each page is a child fragment that calls back through the listener
 * interfaces, and `ShoppingCart.getInstance()` is the shared cart that every step reads and
 * changes. A change to the cart, voucher or payment type cancels any running calculation and
 * starts a `CartCalculateRequest`; `CartCalculateListener` stores the result in `mCartResponse`,
 * refreshes the totals and posts a `BasketCalculatedEvent`. A checkout requested while a
 * calculation is still running is deferred through `mIsCheckoutProcessStarted` or
 * `mPendingRequest` and resumed when the response arrives. Placing the order posts a guest or
 * logged-in request, then opens a payment activity or the thank-you screen. Results from the
 * product details, address book and payment activities come back through `onActivityResult`.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.adapters.BasketPagerAdapter;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.AuthenticationEvent;
import com.taltavik.tastykhana.callbacks.GroupOrderEvent;
import com.taltavik.tastykhana.callbacks.KeyboardEvent;
import com.taltavik.tastykhana.callbacks.basket.BasketCalculatedEvent;
import com.taltavik.tastykhana.callbacks.basket.NewAddressSelectedEvent;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.account.BaseAccountView;
import com.taltavik.tastykhana.custom.views.viewpager.BasketPagerIndicator;
import com.taltavik.tastykhana.custom.views.viewpager.BasketViewPager;
import com.taltavik.tastykhana.data.models.Address;
import com.taltavik.tastykhana.data.models.CheckoutResponse;
import com.taltavik.tastykhana.data.models.checkout.GroupOrderShoppingCartWrapper;
import com.taltavik.tastykhana.data.models.checkout.GuestUser;
import com.taltavik.tastykhana.data.models.checkout.LocalShoppingCartProduct;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;
import com.taltavik.tastykhana.data.models.checkout.VendorCartResult;
import com.taltavik.tastykhana.data.models.checkout.VoucherState;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.fragments.restaurant.ProductDetailsFragment;
import com.taltavik.tastykhana.fragments.restaurant.RestaurantFragment;
import com.taltavik.tastykhana.fragments.user.AccountNotLoggedInFacebookFragment;
import com.taltavik.tastykhana.fragments.user.AddressBookListFragment;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.CartCalculateRequest;
import com.taltavik.tastykhana.net.requests.GetGroupOrders;
import com.taltavik.tastykhana.net.requests.PostGuestOrderRequest;
import com.taltavik.tastykhana.net.requests.PostOrderRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.DropDownAnimation;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for displaying the new basket screen for next gen app - screen that displays full basket details
 *
 */
public class NewBasketFragment extends ActionBarFragment implements ShoppingCartDataFragment.ShoppingCartDataFragmentListener,
        View.OnClickListener, ViewPager.OnPageChangeListener,
        BasketUserLoggedBaseFragment.BasketUserLoggedBaseFragmentListener {

    /**
     * Passed to the login screen in `goToLogin` so that screen knows which fragment opened it.
     */
    public static final String TAG = "NewBasketFragment";

    /**
     * Compared case-insensitively with the API configuration's minimum order value. When it
     * matches and the cart is still below the vendor minimum, `checkIfValidCartAndCheckout`
     * refuses checkout with a toast instead of placing the order.
     */
    public static final String MINIMUM_ORDER_DENY_BELOW_MINIMIM = "deny_bellow_minimum";

    /**
     * listener of this fragment
     */
    private BasketFragmentListener mRestaurantListener;

    /**
     * view pager that contains the basket fragments
     */
    private BasketViewPager mPager;

    /**
     * page indicator - shows what page you are currently on
     */
    private BasketPagerIndicator mPagerIndicator;

    /**
     * adapter for the pager
     */
    private BasketPagerAdapter mAdapter;

    /**
     * button for going to the next fragment or placing an order
     */
    private FoodPandaButton mNextButton;

    /**
     * voucher view
     */
    private FoodPandaTextView mVoucherView;

    /**
     * top bar, collapsed while the keyboard is up
     */
    private View mTopBar;

    /**
     * total view
     */
    private FoodPandaTextView mTotalView;

    /**
     * text view which shows total text
     */
    private View mTotalTextView;

    /**
     * when cost is under the minimum, show error text in this
     */
    private FoodPandaTextView mUnderMinView;

    /**
     * indiciates if we are logged in or not
     */
    private boolean mIsLoggedIn;

    /**
     * latest checkout response - used when returning from the card payment
     */
    private CheckoutResponse mCheckoutResponse;

    /**
     * guest user data - used when there is a guest user
     */
    private GuestUser mGuestData;

    /**
     * Voucher result shown by the child pages through `getVoucherState`. It is saved and restored
     * with the instance state, so a rejected or accepted voucher message survives recreation.
     */
    private VoucherState mVoucherState = new VoucherState();

    /**
     * Bundle keys under which `onSaveInstanceState` stores the four parcelable values that
     * `onCreate` reads back.
     */
    private static final String BUNDLE_CHECKOUT_RESPONSE = "checkout_response";
    private static final String BUNDLE_GUEST = "guest_data";
    private static final String BUNDLE_VOUCHER_STATE = "voucher_state";
    private static final String BUNDLE_CART_RESPONSE = "cart_response";

    /**
     * Request codes for `startActivityForResult`, matched in `onActivityResult`.
     * `PRODUCT_DETAILS_CHECKOUT_CODE` differs from `PRODUCT_DETAILS_CODE` only in that returning
     * from it lets checkout continue after the recalculation.
     */
    private static final int CARD_PAY_ACTIVITY_CODE = 1;
    private static final int PRODUCT_DETAILS_CODE = 2;
    private static final int ADDRESSES_ACTIVITY_CODE = 3;
    private static final int PRODUCT_DETAILS_CHECKOUT_CODE = 4;

    /**
     * Error of the most recent failed calculation, handed to child pages by
     * `getLatestBasketError`. A successful response or an empty-cart calculation clears it.
     */
    private VolleyError mCalculateError;

    /**
     * A request counts as running while it has neither had its response delivered nor been
     * cancelled; this test is repeated wherever a checkout might start. `mCartResponse` holds the
     * last successful calculation and supplies totals, the expected order amount and order
     * tracking.
     */
    private JsonRequest<ShoppingCartResponse3> mCartRequest;
    private ShoppingCartResponse3 mCartResponse;

    /**
     * `mIsCheckoutProcessStarted` means a checkout was asked for; if it is set when a calculation
     * succeeds, checkout is retried without the user tapping again. While
     * `shouldOverrideVoucherState` is false, a calculation leaves `mVoucherState` alone; the flag
     * is turned back on at the end of every successful response.
     */
    private boolean mIsCheckoutProcessStarted;
    private boolean shouldOverrideVoucherState = true;

    /**
     * Set when `placeOrder` finds a calculation still running. The response then calls
     * `placeOrder` again so the order uses fresh totals.
     */
    private boolean mPendingRequest;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement `BasketFragmentListener`, otherwise this cast throws
        // `ClassCastException` during attach.
        mRestaurantListener = (BasketFragmentListener) activity;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is only valid between attach and detach; `onStart`, `addMoreProducts` and
        // the like use it within that window.
        mRestaurantListener = null;
    }

    /**
     * constructor
     */
    public NewBasketFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here with the child fragment manager rather than in `onCreateView`, so the same
        // adapter and its page fragments outlive view recreation and are just attached to the new
        // pager.
        mAdapter = new BasketPagerAdapter(getChildFragmentManager());

        // Restores the checkout response (needed when card payment returns), guest data, voucher
        // state and last calculation after process or configuration recreation.
        if (savedInstanceState != null) {
            mCheckoutResponse = savedInstanceState.getParcelable(BUNDLE_CHECKOUT_RESPONSE);
            mGuestData = savedInstanceState.getParcelable(BUNDLE_GUEST);
            mVoucherState = savedInstanceState.getParcelable(BUNDLE_VOUCHER_STATE);
            mCartResponse = savedInstanceState.getParcelable(BUNDLE_CART_RESPONSE);
        }

        // Without this the fragment's `onCreateOptionsMenu` would not be called and the
        // login/logout items would not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_basket_fragment, container, false);


        mTopBar = view.findViewById(R.id.topbar);
        // Measures the top bar once, after layout has given it a height, and hands that height to
        // `DropDownAnimation`. The keyboard handler can then collapse and expand the bar to its
        // real size.
        mTopBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes the measurement run only on the first draw.
                mTopBar.getViewTreeObserver().removeOnPreDrawListener(this);
                DropDownAnimation.setViewSize(0, mTopBar.getHeight());
                // Returning true lets this draw go ahead unchanged.
                return true;
            }
        });
        mPagerIndicator = (BasketPagerIndicator) view.findViewById(R.id.pagerIndicator);

        //initiate view pager and adapter
        mPager = (BasketViewPager) view.findViewById(R.id.viewPager);
        mPager.setAdapter(mAdapter);
        // The indicator wraps the pager; the rest of the code reads the current page through
        // `mPagerIndicator.getViewPager()`.
        mPagerIndicator.setViewPager(mPager);

        mVoucherView = (FoodPandaTextView) view.findViewById(R.id.voucherText);
        mTotalView = (FoodPandaTextView) view.findViewById(R.id.priceTextView);
        mTotalTextView = view.findViewById(R.id.priceTotal);
        mUnderMinView = (FoodPandaTextView) view.findViewById(R.id.underMinOrderTextView);
        mNextButton = (FoodPandaButton) view.findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(this);

        // The vendor logo and the total are only filled in when a cart with a current vendor
        // exists; otherwise the views keep their layout defaults.
        if (ShoppingCart.getInstance() != null && ShoppingCart.getInstance().getCurrentVendor() != null) {

            FPImageView imageView = (FPImageView) view.findViewById(R.id.vendorImage);
            imageView.loadUrl(ShoppingCart.getInstance().getCurrentVendor().getLogoUrl());
            // A view made again (back from the login screen) keeps showing the last calculation.
            if (mCartResponse != null && mCartResponse.getResults() != null && !mCartResponse.getResults().isEmpty()) {
                // Uses the server's own minimum-order difference for the first vendor result
                // rather than recomputing it from the local vendor minimum.
                updateTotalView(mCartResponse.getTotal(), mCartResponse.getResults().get(0).getMinOrderAmountDifference());
            } else {
                // No calculation yet, so the locally summed cart cost is shown and the
                // one-argument overload derives the minimum gap from the vendor.
                updateTotalView(ShoppingCart.getInstance().getTotalCost());
            }
        }
        updateVoucherView();
        // greenrobot `EventBus` throws if the same subscriber registers twice, so registration is
        // checked first; it is undone in `onDestroyView`.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The page listener is attached only after state restoration. `onPageSelected` is then
        // called by hand for the restored page, so the next button text and screen tracking match
        // it without any scroll event.
        mPagerIndicator.setOnPageChangeListener(this);
        onPageSelected(mPagerIndicator.getViewPager().getCurrentItem());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration in `onCreateView`, so keyboard and authentication events stop
        // touching views that no longer exist.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_menu, menu);
        // Also records the login state in `mIsLoggedIn`, which `onStart` compares against to
        // detect a login or logout made elsewhere.
        updateActionBar(menu);
    }

    //refresh the menu when the authentication state changes
    public void onEvent(AuthenticationEvent event) {
        // Invalidating makes the activity rebuild the menu, which runs `onCreateOptionsMenu` and
        // so `updateActionBar` with the new login state.
        getActivity().supportInvalidateOptionsMenu();
    }

    //remove button when keyboard is up to make room
    public void onEvent(KeyboardEvent event) {
        // With the keyboard up the next button is removed and the top bar collapsed to free space.
        // Expanding later uses the height recorded in the pre-draw listener.
        if (event.isKeyboardUp) {

            mNextButton.setVisibility(View.GONE);
            DropDownAnimation.collapse(mTopBar, null);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
            DropDownAnimation.expand(mTopBar, null);
        }
    }

    /**
     * handle the click on menu item - login or logout
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two account items are handled here; any other item's result comes from the
        // superclass.
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_logout:
                logout();
                break;
            case R.id.action_login:
                goToLogin();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    public void goToLogin() {
        String email = null;
        // Page 2 is the user details page, tracked as such by `trackScreens`. If it is a
        // `BasketUserFragment`, the email typed there prefills the login screen; otherwise the
        // login starts with a null email.
        Fragment fragment = getFragmentAtPosition(2);
        if (fragment instanceof BasketUserFragment) {
            email = ((BasketUserFragment) fragment).getCurrentEmailAddress();
        }

        goToLogin(email, false);
    }

    /**
     * updates action bar login - logout based on login status
     */
    private void updateActionBar(Menu menu) {

        if (menu != null) {
            // Stored so `onStart` can tell later whether the login state changed since the menu
            // was built.
            mIsLoggedIn = ConfigurationStore.isUserLoggedIn();
            if (ConfigurationStore.isUserLoggedIn()) {
                menu.findItem(R.id.action_logout).setVisible(true);
                menu.findItem(R.id.action_login).setVisible(false);
            } else {
                menu.findItem(R.id.action_logout).setVisible(false);
                menu.findItem(R.id.action_login).setVisible(true);
            }
        }
    }

    /**
     * show the voucher view only when the cart has a voucher
     */
    private void updateVoucherView() {
        // `mVoucherView` is null before the view is created, so calls made earlier, for example
        // from a calculation response, are skipped.
        if (mVoucherView != null && ShoppingCart.getInstance() != null) {
            if (ShoppingCart.getInstance().getVoucher() != null) {
                mVoucherView.setVisibility(View.VISIBLE);
            } else {
                mVoucherView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * update the total view and show min under amt
     */
    private void updateTotalView(double price) {
        // The gap to the minimum is the vendor minimum minus the price. With a minimum of 10 and a
        // price of 7.5 the gap is 2.5, so the under-minimum text appears; with a price of 12 the
        // gap is -2 and it is hidden.
        if (ShoppingCart.getInstance() != null && ShoppingCart.getInstance().getCurrentVendor() != null) {
            Vendor vendor = ShoppingCart.getInstance().getCurrentVendor();
            double difToMin = vendor.getMinOrderAmount() - price;
            updateTotalView(price, difToMin);
        }
    }

    /**
     * A group order joiner (a group order that this user does not own) sees only their own share
     * from the last calculation. The total is hidden when that share is 0 or there is no
     * calculation; everyone else sees the price passed in.
     */
    private void updateTotalView(double price, double difToMin) {
        ShoppingCart cart = ShoppingCart.getInstance();
        if (mTotalView != null) {
            if(cart != null && cart.getGroupOrder() != null && !cart.getGroupOrder().isGroupOwner()){
                if(mCartResponse != null && mCartResponse.getGroupJoinerTotal() != 0)
                {
                    mTotalView.setText(Utils.formatCurrency(mCartResponse.getGroupJoinerTotal()));
                    updateTotalVisibility(true);
                }
                else
                {
                    updateTotalVisibility(false);
                }
            }
            else
            {
                mTotalView.setText(Utils.formatCurrency(price));
            }
        }
        if (cart != null && mUnderMinView != null) {
            // A positive difference means the cart is still below the vendor minimum; zero or
            // negative means the minimum is met.
            if (difToMin > 0.0) {
                //Under min - Do not show for group joiner
                if(cart.getGroupOrder() != null && !cart.getGroupOrder().isGroupOwner()){
                    mUnderMinView.setVisibility(View.GONE);
                }
                else{
                    mUnderMinView.setCustomText(R.string.NEXTGEN_UNDER_MIN_AMOUNT_NEW, Utils.formatCurrency(difToMin));
                    mUnderMinView.setVisibility(View.VISIBLE);
                }
            } else {
                // Reaching the minimum hides the message and sends a GTM event with the vendor id
                // as text and its minimum, every time this branch runs.
                mUnderMinView.setVisibility(View.GONE);
                Vendor vendor = cart.getCurrentVendor();
                // GTM tracking for minimum value reached per vendor
                GTMUtils.cartMinValueReached(vendor.getId() + "", vendor.getMinOrderAmount());
            }
        }

    }


    /**
     * Builds a tag of the form voucher_areaHash_paymentId that identifies the inputs of a
     * calculation; `onVoucherUpdated` compares tags to avoid sending the same calculation twice. A
     * null voucher falls back to the cart's voucher code, then to "". For example, no voucher, an
     * area hash of 12345 and payment id 7 give "_12345_7". Without a cart it returns null.
     */
    private String getCartRequestTag(String voucherCode) {
        ShoppingCart cart = ShoppingCart.getInstance();
        if (cart != null) {
            if (voucherCode == null) {
                voucherCode = cart.getVoucher() != null ? cart.getVoucher().getCode() : null;
                if (voucherCode == null) {
                    voucherCode = "";
                }
            }

            return voucherCode
                    + "_"
                    + (cart.getArea() != null ? cart.getArea().hashCode() : "")
                    + "_"
                    + (cart.getSelectedPayment() != null ? (cart
                    .getSelectedPayment().getId() + "") : "");
        }
        return null;
    }

    /**
     * update the cost of the cart and check for the voucher
     */
    private boolean updateCartCost(String newVoucher) {
        // Returns true only when a network calculation was actually started; the empty-cart branch
        // and a missing or detached fragment return false.
        boolean calledApi = false;

        ShoppingCart cart = ShoppingCart.getInstance();

        // Only the newest calculation may update the screen, so a running one is cancelled, after
        // first hiding its loading indicator.
        if (mCartRequest != null && !mCartRequest.hasHadResponseDelivered() && !mCartRequest.isCanceled()) {
            mCartRequest.hideLoading();
            mCartRequest.cancel();
        }
        // Skipped while the fragment is not added or is being removed, since the response would
        // update views and post events for a dead screen.
        if (cart != null && isAdded() && !isDetached() && !isRemoving()) {

            // The server is asked only when the user's own products or the group's products are
            // non-empty; otherwise a local empty-cart result is built.
            if ((cart.getShoppingCartProducts() != null
                    && cart.getShoppingCartProducts().size() > 0)
                    || (cart.getGroupShoppingCartWrapper() != null && cart.getGroupShoppingCartWrapper().getGroupShoppingCartProducts() != null
                    && cart.getGroupShoppingCartWrapper().getGroupShoppingCartProducts().size() > 0)) {


                // Any non-null voucher argument, including "", means the voucher is changing, so
                // the old one is dropped from the cart before the JSON is built. The voucher state
                // is reset unless a voucher error is being kept on screen.
                if (newVoucher != null) {
                    if (shouldOverrideVoucherState)
                        mVoucherState.updateStateNoVoucher();
                    cart.setVoucher(null);
                }

                JSONObject jsonObject = cart.toJson();

                // Only a non-empty code is added to the request; "" therefore calculates without a
                // voucher, while null leaves the cart's current voucher in place.
                if (!TextUtils.isEmpty(newVoucher)) {

                    jsonObject = ShoppingCart.addVoucher(jsonObject, newVoucher);
                }


                mCartRequest = new CartCalculateRequest(
                        jsonObject,
                        this, new CartCalculateListener(newVoucher));
                calledApi = true;

                // The tag records which voucher, area and payment this request was built for, for
                // duplicate detection in `onVoucherUpdated`.
                mCartRequest.setTag(getCartRequestTag(newVoucher));
                startLocalRequest(mCartRequest);
            } else {
                // For an empty cart a response is synthesised with no request: one vendor result
                // whose minimum gap is the full vendor minimum, that minimum as the total, and the
                // vendor's minimum delivery fee. The event carries no error, so the pages refresh
                // as after a real calculation.
                mCartResponse = new ShoppingCartResponse3();
                mCalculateError = null;
                VendorCartResult vendorCartResult = new VendorCartResult();

                Vendor vendor = cart.getCurrentVendor();
                vendorCartResult.setMinOrderAmountDifference(vendor.getMinOrderAmount());
                mCartResponse.getResults().add(vendorCartResult);
                mCartResponse.setDeliveryFee(vendor.getMinDeliveryFee());
                mCartResponse.setTotal(vendor.getMinOrderAmount());
                updateVoucherView();
                updateTotalView(vendorCartResult.getTotal());
                EventBus.getDefault().post(new BasketCalculatedEvent(mCartResponse, null));
            }
        }
        return calledApi;
    }

    /**
     * refresh the menu if the login state changed and hide the keyboard
     */
    @Override
    public void onStart() {
        super.onStart();

        // if we are logged and we are now not or vice versa
        if (mIsLoggedIn != ConfigurationStore.isUserLoggedIn()) {
            getActivity().supportInvalidateOptionsMenu();

        }

        mRestaurantListener.displayDefaultMenuOptions(false);

        // The keyboard can still be up when returning from another screen, which would also hide
        // the next button via `KeyboardEvent`.
        Utils.hideKeyboard(getActivity(), getView());

    }

    @Override
    public void onResume() {
        super.onResume();

        //Update group orders when you resume this screen
        if (mCartResponse == null && (mCartRequest == null || (mCartRequest != null && mCartRequest.hasHadResponseDelivered()) ||
                (mCartRequest != null && mCartRequest.isCanceled()))) {
            // Runs only when there is no stored calculation and no calculation running (none
            // started, already delivered, or cancelled). A restored `mCartResponse` or an
            // in-flight request suppresses it.
            checkGroupOrders();
        }
    }


    @Override
    public void checkGroupOrders() {
        ShoppingCart cart = ShoppingCart.getInstance();
        // A group owner first fetches the members' orders; the response stores them in the cart
        // and then recalculates. Everyone else recalculates straight away.
        if (cart != null && cart.getGroupOrder() != null &&
                cart.getGroupOrder().isGroupOwner()) {
            new GetGroupOrders(cart.getGroupOrder().getGroupCode(), cart.getGroupOrder().getOwnerCode(), this, getGroupOrders).start();
        } else {
            updateCartCost();
        }
    }

    /**
     * Only `ApiError` failures are acted on, through `checkGroupOrderError`; other failures leave
     * the cart as it was and start no recalculation.
     */
    VolleyListener<GroupOrderShoppingCartWrapper> getGroupOrders = new VolleyListener<GroupOrderShoppingCartWrapper>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof ApiError) {
                String exceptionType = ((ApiError) error).getExceptionType();
                checkGroupOrderError(exceptionType);
            }
        }


        @Override
        public void onResponse(GroupOrderShoppingCartWrapper response) {
            ShoppingCart cart = ShoppingCart.getInstance();
            if (cart != null && response != null) {
                // A null response keeps the previous group wrapper, but the recalculation still
                // runs.
                cart.setGroupShoppingCartWrapper(response);
            }

            updateCartCost();
        }
    };

    @Override
    public String getTitle(Context context) {
        return TranslationUtils.getInstance().loadString(context, null, mTitleListener, R.string.NEXTGEN_BASKET);
    }

    @Override
    protected String getScreenName() {
        return null;
    }


    @Override
    public void addMoreProducts() {
        mRestaurantListener.addMoreProducts();
    }

    @Override
    public boolean handleBackLocally() {
        // The current page handles back first. If it doesn't, any page after the first steps back
        // one page. For example, on page 2 back moves to page 1 and returns true; on page 0 it
        // returns false so the host performs its normal back.
        boolean back = false;
        int currentPos = mPagerIndicator.getViewPager().getCurrentItem();
        Fragment fragment = getFragmentAtPosition(currentPos);

        if (fragment instanceof ActionBarFragment) {
            back = ((ActionBarFragment) fragment).handleBackLocally();
        }

        if (!back) {
            if (currentPos > 0) {
                mPagerIndicator.setCurrentItem(currentPos - 1);
                back = true;
            }
        }
        return back;
    }

    /**
     * function to get latest basket details
     */
    @Override
    public ShoppingCartResponse3 getLatestBasketResponse() {
        return mCartResponse;
    }

    /**
     * used to show ext fragment. Hides keyboard and
     * show it depending on the amount of fragments
     */
    private void showNextFragment() {
        // The focused view's keyboard is hidden before moving on, because the next page may not
        // contain that field.
        Utils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
        if (mPagerIndicator != null) {
            mPagerIndicator.setCurrentItem(mPagerIndicator.getViewPager().getCurrentItem() + 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared for every result; it is set again only when the user returns from a
        // product edit that checkout itself forced.
        mIsCheckoutProcessStarted=false;
        // Product details returns the edited product under "result" and the identifier it had when
        // opened under "initial_identifier".
        if ((requestCode == PRODUCT_DETAILS_CODE || requestCode == PRODUCT_DETAILS_CHECKOUT_CODE) &&
                resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            LocalShoppingCartProduct shoppingCartProduct = data.getExtras().getParcelable("result");
            String identifier = data.getExtras().getString("initial_identifier");

            if (identifier != null && shoppingCartProduct != null && ShoppingCart.getInstance() != null) {
                if (requestCode == PRODUCT_DETAILS_CHECKOUT_CODE) {
                    mIsCheckoutProcessStarted=true;
                }
                //Check if it was removed from the basket
                LocalShoppingCartProduct localProduct = ShoppingCart.getInstance().getCartProductWithIdentifier(identifier);
                // The unavailable options of the returned product are cleared before the
                // comparison and before it enters the cart.
                shoppingCartProduct.getUnavailableOptions().clear();
                // If the product left the basket meanwhile it is added back. If it is equal, only
                // its quantity is updated. Otherwise the old entry is replaced by the edited one.
                if (localProduct == null) {
                    ShoppingCart.getInstance().addToCart(shoppingCartProduct);
                } else {
                    if (localProduct.equals(shoppingCartProduct)) {
                        localProduct.getUnavailableOptions().clear();
                        ShoppingCart.getInstance().updateCartProduct(localProduct, shoppingCartProduct.getQuantity());
                    } else {
                        // remove the old product
                        ShoppingCart.getInstance().removeProduct(localProduct);

                        // add the new one
                        ShoppingCart.getInstance().addToCart(shoppingCartProduct);

                    }
                }

                // With the flag set from the checkout request code, the calculation response goes
                // on to `checkIfValidCartAndCheckout`.
                updateCartCost();
            }
        } else if (requestCode == ADDRESSES_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {

            if (data != null && data.getExtras() != null) {
                Address address = data.getExtras().getParcelable("selected_address");
                if (address != null) {
                    // Pages that show the delivery address receive the choice through this event.
                    EventBus.getDefault().post(new NewAddressSelectedEvent(address));
                }
            }
        } else if (requestCode == CARD_PAY_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            // Uses the checkout response kept from `placeOrder`, which is also saved in the
            // instance state in case the activity was recreated while paying.
            goToThankYou(mCheckoutResponse);
        } else if (resultCode == 88) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_ISSUE_APPEARED_WHILE_VALIDATING_CARD);
        }
    }


    @Override
    public void onProductClicked(String identifier) {
        LocalShoppingCartProduct product = ShoppingCart.getInstance().getCartProductWithIdentifier(identifier);
        if (product != null) {
            goToProductDetails(product, PRODUCT_DETAILS_CODE);
        }

    }

    private void goToProductDetails(LocalShoppingCartProduct product, int code) {
        // Opens product details with the product's bundle; the result comes back through
        // `onActivityResult` under the given request code.
        Intent intent = NavigationUtils.goToProductDetailsActivity(getActivity());
        intent.putExtras(ProductDetailsFragment.getBundle(product));
        startActivityForResult(intent, code);
    }

    @Override
    public boolean updateCartCost() {
        // A null voucher keeps the cart's current voucher and the voucher state unchanged.
        return updateCartCost(null);
    }


    /**
     * update the next button text depending on which fragment the user is on
     */
    @Override
    public void setNextButtonText(int resId, boolean showArrow, int sentPos) {
        // A page can only change the button while it is the page being shown, so a page that isn't
        // showing can't overwrite the text.
        if (mPager != null && mPager.getCurrentItem() == sentPos) {
            mNextButton.setCustomText(resId);

            if (showArrow) {
                mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_white_right, 0);
            } else {
                mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void setIndicatorVisibility(boolean visibility) {
        if (visibility) {
            mPagerIndicator.setVisibility(View.VISIBLE);
        } else {
            mPagerIndicator.setVisibility(View.GONE);
        }

        // Swiping, the indicator and the total views are shown or hidden together.
        mPager.setEnableSwipe(visibility);
        updateTotalVisibility(visibility);
    }

    public void updateTotalVisibility(boolean visibility) {
        if (visibility) {
            mTotalTextView.setVisibility(View.VISIBLE);
            mTotalView.setVisibility(View.VISIBLE);
        } else {
            mTotalView.setVisibility(View.GONE);
            mTotalTextView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onClick(View v) {
        // Before the last page the button moves forward, unless the current page consumes the tap
        // itself. With four pages, positions 0 to 2 advance and position 3 starts checkout.
        switch (v.getId()) {
            case R.id.nextButton:
                int currentPosition = mPagerIndicator.getViewPager().getCurrentItem();
                if (currentPosition < mAdapter.getCount() - 1) {


                    Fragment fragment = getFragmentAtPosition(currentPosition);
                    if (fragment instanceof NewBasketGenericFragment) {
                        if (!((NewBasketGenericFragment) fragment).handleNextButtonLocally()) {
                            showNextFragment();
                        }
                    } else {
                        showNextFragment();
                    }

                } else {
                    if ((mCartRequest == null) || (mCartRequest != null && (mCartRequest.hasHadResponseDelivered() ||
                            mCartRequest.isCanceled()))) {
                        // Starts checkout only when no calculation is running. While one is, the
                        // flag set below makes the calculation response continue checkout.
                        checkIfValidCartAndCheckout(true);
                        if(ShoppingCart.getInstance() != null && ShoppingCart.getInstance().getSelectedPayment() != null) {
                            GTMUtils.paymentOption(ShoppingCart.getInstance().getSelectedPayment().getTypeCode());
                        }
                    } else {
                        mIsCheckoutProcessStarted = true;
                        Utils.showToast(getActivity(), R.string.NEXTGEN_PLEASE_WAIT);
                    }
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // Runs on user swipes and is also called by hand after state restoration and before
        // placing an order, so the button text and tracking follow the page.
        Utils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
        Fragment fragment = getFragmentAtPosition(arg0);
        if (fragment instanceof NewBasketGenericFragment) {
            int resource = ((NewBasketGenericFragment) fragment).getPageTitle();
            boolean showDrawable = ((NewBasketGenericFragment) fragment).shouldShowNextArrow();
            setNextButtonText(resource, showDrawable, arg0);
        }

        trackScreens(arg0);

    }

    /**
     * Pages 0 to 3 are the cart, delivery method, user details and payment selection; any other
     * index is not tracked.
     */
    public void trackScreens(int page) {

        switch (page) {
            case 0:
                ShoppingCart cart = ShoppingCart.getInstance();
                if (cart != null && cart.getGroupOrder() != null && !cart.getGroupOrder().isGroupOwner()) {
                    TrackingMaster.trackScreen("Shopping Cart Group Joiner Screen");
                } else {
                    TrackingMaster.trackScreen("Shopping Cart Screen");
                }
                break;
            case 1:
                TrackingMaster.trackScreen("Delivery Method Screen");
                break;
            case 2:
                TrackingMaster.trackScreen("User Details Screen");
                break;
            case 3:
                TrackingMaster.trackScreen("Payment Selection Screen");
                break;
        }
    }

    /**
     * checks for info of every page consequently
     */
    private void onButtonPlaceOrderClick() {
        // -1 means validate every page, from the last one down to the first.
        onButtonPlaceOrderClick(-1);
    }

    /**
     * A non-negative start validates only the pages below it. For example, start 2 checks pages 1
     * and 0, because page 2 has already supplied guest data; with four pages and -1 it checks 3,
     * 2, 1, 0. The first invalid page stops the checkout.
     */
    private void onButtonPlaceOrderClick(int start) {

        int startFrom = mAdapter.getCount() - 1;
        if (start >= 0) {
            startFrom = start - 1;
        }
        for (int i = startFrom; i >= 0; i--) {
            Fragment fragment = getFragmentAtPosition(i);
            if (fragment instanceof NewBasketGenericFragment) {
                if (!((NewBasketGenericFragment) fragment).isValid()) {
                    return;
                }
            }
        }
        // Refreshes the button for the last page before the order request starts.
        onPageSelected(mPager.getAdapter().getCount() - 1);
        placeOrder();
    }

    @Override
    public boolean handleHomeLocally() {
        // Before going home, the fields of the user details page are copied into the cart so they
        // can be shown again. A page without a view stores null.
        Fragment fragment = getFragmentAtPosition(2);
        if (ShoppingCart.getInstance() != null) {
            HashMap<String, String> userData = null;
            if (fragment.getView() != null) {
                userData = new HashMap<>();
                BaseAccountView.saveAllFields((ViewGroup) fragment.getView(), userData);
            }
            ShoppingCart.getInstance().setUserData(userData);
        }


        return super.handleHomeLocally();
    }

    /**
     * saves the guest data and then performs checkout
     */
    @Override
    public void onAddressReadyForCheckout(GuestUser guestData) {
        // The guest data is kept for the payment activity extras and order tracking; the pages
        // below the user details page are then validated.
        mGuestData = guestData;
        onButtonPlaceOrderClick(2);
    }

    @Override
    public void goToLogin(String email, boolean hideSkip) {
        AccountNotLoggedInFacebookFragment account = AccountNotLoggedInFacebookFragment.getInstance(TAG, email, true,
                hideSkip);
        replaceFragment(account, true);
    }

    @Override
    public void checkoutErrorOnScreen(int pos) {
        if (mPagerIndicator != null) {
            mPagerIndicator.setCurrentItem(pos);
        }
    }

    /**
     * Gets a page's fragment the way ViewPager does: `instantiateItem` is wrapped in `startUpdate`
     * and `finishUpdate` so any fragment transaction the adapter opens is committed. Returns null
     * only when there is no adapter.
     */
    private Fragment getFragmentAtPosition(int position) {
        Fragment fragment = null;
        if (mAdapter != null) {
            mAdapter.startUpdate(mPagerIndicator.getViewPager());
            fragment = (Fragment) mAdapter.instantiateItem(mPagerIndicator.getViewPager(), position);
            mAdapter.finishUpdate(mPagerIndicator.getViewPager());
        }

        return fragment;
    }


    private void placeOrder() {

        ShoppingCart cart = ShoppingCart.getInstance();
        if (cart != null) {
            // If a calculation is running, the order is deferred: the flag makes the response call
            // this method again, and the request's loading indicator is forced on meanwhile.
            if (mCartRequest != null && !mCartRequest.hasHadResponseDelivered() && !mCartRequest.isCanceled()) {
                mPendingRequest = true;
                mCartRequest.withLoadingForced();
                return;
            }

            mPendingRequest = false;
            // The order body is the cart JSON plus the fields added below.
            JSONObject object = cart.toJson();
            mIsCheckoutProcessStarted = true;


            try {

                // The user details page adds its own fields to the body.
                Fragment fragment = getFragmentAtPosition(2);
                if (fragment instanceof BasketUserFragment) {
                    ((BasketUserFragment) fragment).addLocalParams(object);
                }

                String additionalComment = cart.getAdditionalComment();

                // When the replacement option is chosen, its translated label is appended to the
                // customer comment after " // ".
                if (cart.isReplacementSelected()) {
                    additionalComment += " // "
                            + TranslationUtils.getInstance().loadString(getActivity(), null, null, R.string.NEXTGEN_REPLACEDISH_CHECKBOX);
                }

                object.put("customer_comment", additionalComment);
                if (cart.getSelectedPayment() != null) {
                    object.put("payment_type_id", Integer.toString(cart.getSelectedPayment().getId()));
                }
                if (cart.getOutDatedOrderCode() != null) {
                    object.put("outdated_order_code", cart.getOutDatedOrderCode());
                }
                // Add Group Order codes if needed
                if (cart.getGroupOrder() != null &&
                        cart.getGroupOrder().getGroupCode() != null &&
                        cart.getGroupOrder().getOwnerCode() != null) {
                    // Both group codes are sent only when both are present.
                    object.put("group_code", cart.getGroupOrder().getGroupCode());
                    object.put("owner_code", cart.getGroupOrder().getOwnerCode());
                }
                // Without a calculation the expected amount is sent as 0.
                double cartAmount = 0;
                if (mCartResponse != null) {
                    cartAmount = mCartResponse.getTotal();
                }
                // expected total amount is taken from the latest cart calculate response
                object.put("expected_total_amount", cartAmount + "");
                // `platform` is the package name joined to the version name with "_". A failure
                // reading package info is ignored, so the order goes ahead without that field.
                object.put("source", "android");
                try {
                    PackageManager manager = FoodpandaApplication.getAppContext().getPackageManager();
                    PackageInfo info = manager.getPackageInfo(FoodpandaApplication.getAppContext().getPackageName(), 0);
                    if (info != null) {
                        String version = info.versionName;
                        if (version != null) {
                            object.put("platform", FoodpandaApplication.getAppContext().getPackageName() + "_" + version);
                        }
                    }
                } catch (Exception e) {
                }

                // Guests and logged-in users use different endpoints but share the same response
                // listener.
                if (!ConfigurationStore.isUserLoggedIn()) {
                    new PostGuestOrderRequest(object, mCheckoutResponseListener, this).withLoadingForced().start();
                } else {
                    // A guest's details from before a login are not this person's
                    mGuestData = null;
                    new PostOrderRequest(object, mCheckoutResponseListener, this).withLoadingForced().start();
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * An outdated group order refetches the members' orders and returns to the cart page. An
     * invalid owner code, a closed group or a missing object drops the group order, notifies
     * listeners through `GroupOrderEvent` and returns to the cart page. Other types are ignored.
     */
    private void checkGroupOrderError(String exceptionType) {
        if (exceptionType != null) {
            if (exceptionType.equalsIgnoreCase("ApiGroupOrderOutdatedException")) {
                checkGroupOrders();
                checkoutErrorOnScreen(0);
            } else if (exceptionType.equalsIgnoreCase("ApiInvalidOwnerCodeException") ||
                    exceptionType.equalsIgnoreCase("ApiGroupClosedException")
                    || exceptionType.equalsIgnoreCase("ApiObjectDoesNotExistException")) {
                ShoppingCart cart = ShoppingCart.getInstance();
                if (cart != null) {
                    cart.clearGroupOrder();
                    EventBus.getDefault().post(new GroupOrderEvent());
                    checkoutErrorOnScreen(0);
                }
            }
        }
    }

    /**
     * listener for the result of checkout
     */
    private VolleyListener<CheckoutResponse> mCheckoutResponseListener = new VolleyListener<CheckoutResponse>() {
        @Override
        public void onResponse(CheckoutResponse response) {
            if (response != null) {

                // Kept for `goToThankYou` after card payment and for the saved instance state.
                mCheckoutResponse = response;
                if (ShoppingCart.getInstance() != null) {
                    if (ShoppingCart.getInstance().getVoucher() != null) {
                        // The voucher is recorded as used in preferences once the server has
                        // accepted the order.
                        VoucherSharedPrefsData.setVoucherUsed(ShoppingCart.getInstance().getVoucher().getCode());
                    }

                    if (response.getOrderCode() != null) {
                        // Stored in the cart and sent back as `outdated_order_code` by the next
                        // `placeOrder`.
                        ShoppingCart.getInstance().setOutDatedOrderCode(response.getOrderCode());
                    }

                    // external payment url or adyen card payment
                    if (response.getExternalPaymentUrl() != null ||
                            (ShoppingCart.getInstance() != null && ShoppingCart.getInstance().getSelectedPayment() != null && ShoppingCart.getInstance().getSelectedPayment().isAdyenPayment())) {
                        // A server payment URL or an Adyen payment type opens the payment
                        // activity; any other payment goes straight to the thank-you screen.
                        goToAdyenPayment(response);
                    } else {
                        goToThankYou(response);
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Both flags are cleared so a later tap can start checkout again.
            mIsCheckoutProcessStarted = false;
            mPendingRequest = false;
            if (error instanceof ApiError) {

                ApiError apiError = (ApiError) error;
                if (apiError.getMessage() != null && apiError.getMessage().length() > 0) {
                    // Failed checkouts with a message are reported to GTM.
                    GTMUtils.xOFailed(apiError.getMessage());
                }

                String exceptionType = ((ApiError) error).getExceptionType();
                checkGroupOrderError(exceptionType);
            }


        }
    };

    private void goToAdyenPayment(CheckoutResponse response) {
        if (isAdded() && !isDetached()) {
            Intent intent = NavigationUtils.goToPaymentActivity(getActivity());

            // The payment activity gets the amount and order code, plus the external URL when
            // there is one.
            intent.putExtra("cost", response.getTotalValue());
            intent.putExtra("order_code", response.getOrderCode());
            if (response.getExternalPaymentUrl() != null) {
                intent.putExtra("external_url", response.getExternalPaymentUrl());
            }

            if (mGuestData != null && mGuestData.getUser() != null) {
                if (mGuestData.getUser().containsKey("email")) {
                    intent.putExtra("guest_email", mGuestData.getUser().get("email"));
                }
                if (mGuestData.getUser().containsKey("id")) {
                    // The guest id is stored as text in the guest map and passed as an int extra.
                    intent.putExtra("guest_id", Integer.parseInt(mGuestData.getUser().get("id")));
                }
            }

            // The result returns to `onActivityResult`, which opens the thank-you screen on
            // success.
            startActivityForResult(intent, CARD_PAY_ACTIVITY_CODE);
        }
    }

    /**
     * opens the address book so the user can pick a delivery address
     */
    @Override
    public void onAddressClicked(Address address, ArrayList<Address> addresses) {
        ShoppingCart cart = ShoppingCart.getInstance();
        if (cart != null && cart.getCurrentVendor() != null) {

            // The address book receives the full address list, the current address and the
            // vendor's name and id.
            Bundle extras = AddressBookListFragment
                    .getArguments(addresses, address, cart
                            .getCurrentVendor().getName(), cart
                            .getCurrentVendor().getId());
            Intent intent = NavigationUtils
                    .goToAddressBook(getActivity());
            intent.putExtras(extras);
            startActivityForResult(intent,
                    ADDRESSES_ACTIVITY_CODE);
        }

    }

    @Override
    public void goToThankYou(CheckoutResponse response) {
        // Tracking needs both responses. The host must be a `RestaurantActivity` for the currency
        // check cast to succeed.
        if (response != null && getActivity() != null && mCartResponse != null) {
            ((RestaurantActivity) getActivity()).checkCurrency(response.getTotalValue(),
                    AdjustTrackingManager.getCurrencyCode(SharedPreferencesData.getCountryCode()), response.getOrderCode(), mGuestData != null);
            Double serviceTax = mCartResponse.getServiceTaxTotal();
            Double shippingFee = mCartResponse.getDeliveryFee();
            // Order tracking uses the first vendor result together with the service tax and
            // delivery fee of the last calculation.
            if (mCartResponse.getResults() != null && mCartResponse.getResults().size() > 0) {
                TrackingMaster.trackOrderFinished(ShoppingCart.getInstance(), mCartResponse.getResults().get(0), response.getOrderCode(),
                        response.getTotalValue(), response.getNumberOfOrders(), mGuestData != null, serviceTax, shippingFee);
            }
        }

        // Replacing fragments requires the fragment to still be attached.
        if(isAdded() && !isDetached()) {
            ShoppingCart cart = ShoppingCart.getInstance();
            ShoppingCartResponse3 groupResponse = null;
            //Save Shopping cart response for group order so we can access total later in Thank You screen
            if(cart != null && cart.getGroupOrder() != null && cart.getGroupOrder().isGroupOwner()){
                groupResponse = mCartResponse;
            }
            // The thank-you screen replaces the basket and receives the cart calculation only for
            // group owners.
            replaceFragment(ThankYouFragment.getInstance(response, groupResponse), "ThankYouFragment", false);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_CHECKOUT_RESPONSE, mCheckoutResponse);
        outState.putParcelable(BUNDLE_GUEST, mGuestData);
        outState.putParcelable(BUNDLE_VOUCHER_STATE, mVoucherState);
        outState.putParcelable(BUNDLE_CART_RESPONSE, mCartResponse);
    }

    /**
     * Callbacks the host activity provides. It also provides the restaurant listener methods, such
     * as `displayDefaultMenuOptions` used in `onStart`.
     */
    public interface BasketFragmentListener extends RestaurantFragment.RestaurantFragmentListener {

        /**
         * go to main screen(no filters)
         */
        void addMoreProducts();
    }


    /**
     * checks if the cart is valid - at least one item which is valid
     * for delivery
     */
    private void checkIfValidCartAndCheckout(boolean userRequest) {
        // A running calculation would change the totals, so the user is asked to wait.
        if (mCartRequest != null && !mCartRequest.hasHadResponseDelivered() && !mCartRequest.isCanceled()) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_PLEASE_WAIT);
            return;
        }

        //if the cart has not been calculated yet - ask the user to wait and recalculate it
        if (mCartResponse == null || mCartResponse.getResults() == null || mCartResponse.getResults().size() == 0 ||
                mCartResponse.getResults().get(0) == null) {
            // Only a user tap triggers a recalculation. The flag makes the response call back here
            // with `userRequest` false, so the repeat-tap guard below does not block that retry.
            if (userRequest) {
                Utils.showToast(getActivity(), R.string.NEXTGEN_PLEASE_WAIT);
                mIsCheckoutProcessStarted = true;
                updateCartCost();
            }

            return;
        }

        // Guards against starting a second checkout while one is already running; the deferred
        // checkout itself (after the calculation) goes on.
        if (mIsCheckoutProcessStarted && userRequest) {
            return;
        }

        // If a product lacks required options, `areAllCartProductsValid` has already opened its
        // details. The flag then ignores further taps until that screen returns.
        if (areAllCartProductsValid()) {

            //get the vendor from the cart
            VendorCartResult vendorCartResult = mCartResponse.getResults().get(0);

            // The minimum gap is taken from the server result, not the local vendor.
            double difToMin = vendorCartResult.getMinOrderAmountDifference();

            // Without an API configuration nothing happens: neither a toast nor an order.
            if (ConfigurationStore.getConfiguration() != null
                    && ConfigurationStore.getConfiguration()
                    .getApiConfiguration() != null) {
                ApiConfiguration conf = ConfigurationStore.getConfiguration().getApiConfiguration();

                // Only the deny configuration blocks a below-minimum order; other settings let it
                // proceed. For example, a gap of 2.5 under deny shows the under-minimum toast with
                // 2.5 formatted as currency.
                if (difToMin > 0.0 && MINIMUM_ORDER_DENY_BELOW_MINIMIM.equalsIgnoreCase(conf.getMinimumOrderValue())) {
                    Utils.showToast(getActivity(),
                            R.string.NEXTGEN_UNDER_MIN_AMOUNT_NEW,
                            Utils.formatCurrency(difToMin));

                } else if (vendorCartResult != null && (vendorCartResult.getProducts() == null ||
                        vendorCartResult.getProducts().isEmpty())) {
                    // A server result with no products blocks checkout with a toast.
                    Utils.showToast(getActivity(),
                            R.string.NEXTGEN_AT_LEAST_1_PRODUCT_IS_REQUIRED_IN_BASKET);
                } else {
                    onButtonPlaceOrderClick();
                }
            }
        } else {
            mIsCheckoutProcessStarted = true;
        }
    }

    /**
     * Only the user's own cart products are checked. The first one that needs more items opens
     * product details with the checkout request code, shows a toast and ends the loop.
     */
    private boolean areAllCartProductsValid() {
        boolean ok = true;
        if (ShoppingCart.getInstance() != null && ShoppingCart.getInstance().getShoppingCartProducts() != null) {
            for (LocalShoppingCartProduct product : ShoppingCart.getInstance().getShoppingCartProducts()) {
                if (product.mustAddMoreItems()) {
                    ok = false;
                    goToProductDetails(product, PRODUCT_DETAILS_CHECKOUT_CODE);

                    Utils.showToast(getActivity(), R.string.NEXTGEN_CART_PRODUCT_MISSING_REQUIRED_OPTIONS);
                    break;
                }
            }

        }
        return ok;
    }

    /**
     * Remembers the voucher code this calculation was built with, so the voucher state and error
     * tracking name the right code.
     */
    private class CartCalculateListener implements VolleyListener<ShoppingCartResponse3> {

        private String mVoucherCode;

        public CartCalculateListener(String voucherCode) {
            mVoucherCode = voucherCode;
        }

        @Override
        public void onResponse(ShoppingCartResponse3 response) {

            ShoppingCart cart = ShoppingCart.getInstance();
            mCalculateError = null;
            // If the fragment is gone the result is dropped and the stored response cleared,
            // though the event below is still posted.
            if (!isDetached() && isAdded() && cart != null) {
                double total = cart.getTotalCost();
                double difToMin = 0;
                // A response without vendor results counts as a failure: the response and the cart
                // voucher are cleared and an error toast is shown.
                if (response != null && response.getResults() != null && response.getResults().size() > 0) {
                    mCartResponse = response;

                    if (response.getVouchers() != null && response.getVouchers().size() > 0) {
                        // The first voucher the server returns becomes the cart voucher; an empty
                        // list removes it. The voucher state follows unless it is being held.
                        cart.setVoucher(response.getVouchers().get(0));
                        if (shouldOverrideVoucherState && cart.getVoucher() != null)
                            mVoucherState.updateState(VoucherState.VoucherType.SUCCESS, mVoucherCode, cart.getVoucher().toString());
                    } else {
                        cart.setVoucher(null);
                        if (shouldOverrideVoucherState)
                            mVoucherState.updateStateNoVoucher();
                    }

                    VendorCartResult vendorCartResult = response.getResults().get(0);

                    if (vendorCartResult != null) {
                        // The server's gap to the minimum; it stays 0 when there is no vendor
                        // result, which hides the under-minimum text.
                        difToMin = vendorCartResult.getMinOrderAmountDifference();
                    }

                    // A deferred order takes precedence over a deferred checkout. The checkout is
                    // retried with `userRequest` false so its repeat-tap guard does not stop it.
                    if (mPendingRequest) {
                        placeOrder();
                    } else if (mIsCheckoutProcessStarted) { // if should be checkouted next

                        checkIfValidCartAndCheckout(false);
                    }
                } else {
                    mCartResponse = null;
                    cart.setVoucher(null);
                    Utils.showToast(getActivity(), R.string.NEXTGEN_STRING_ERROR_OCCURRED);
                }

                if (mCartResponse != null) {
                    // The server total replaces the local cart cost whenever a response was kept.
                    total = mCartResponse.getTotal();
                }
                updateTotalView(total, difToMin);

                updateVoucherView();
            } else {
                mCartResponse = null;
            }

            // Posted in every case, including a dropped result, so the pages always learn that the
            // calculation ended.
            EventBus.getDefault().post(new BasketCalculatedEvent(mCartResponse, null));


            if (mCartRequest != null) {
                mCartRequest.markDelivered();
            }
            // Reset after any deferred step above has run, so each flag covers only one
            // calculation.
            mIsCheckoutProcessStarted = false;
            mPendingRequest = false;
            shouldOverrideVoucherState = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Clearing the request lets the in-flight checks treat the calculation as finished.
            mCartRequest = null;
            mCartResponse = null;
            mCalculateError = error;
            mIsCheckoutProcessStarted = false;
            mPendingRequest = false;

            if (!isDetached() && isAdded() && error instanceof ApiError) {

                String exceptionType = ((ApiError) error).getExceptionType();

                if (exceptionType != null) {
                    // A voucher rejection puts the state into ERROR with the server's message or a
                    // fallback, reports it, then recalculates with "" so the totals come back
                    // without the voucher. With `shouldOverrideVoucherState` false, that
                    // recalculation leaves the ERROR message in place instead of resetting it.
                    if (exceptionType.startsWith("ApiVoucher")) {
                        String msg;
                        if (((ApiError) error).getMessage() != null) {
                            msg = ((ApiError) error).getMessage();
                        } else {
                            msg = getString(R.string.NEXTGEN_INVALID_VOUCHER_CHECKOUT);
                        }
                        mVoucherState.updateState(VoucherState.VoucherType.ERROR, mVoucherCode, msg);

                        //Tracking for rejected vouchers
                        AdjustTrackingManager.voucherRejected(exceptionType);
                        if (!TextUtils.isEmpty(mVoucherCode)) {
                            GTMUtils.xOVoucherError(mVoucherCode, msg);
                        }

                        if (ShoppingCart.getInstance() != null) {
                            ShoppingCart.getInstance().setVoucher(null);
                            shouldOverrideVoucherState = false;
                            updateCartCost("");
                        }
                    }
                    // Group order errors are handled whether or not the voucher was involved.
                    checkGroupOrderError(exceptionType);
                }
            }
            // Child pages receive the error with the event so they can show it.
            EventBus.getDefault().post(new BasketCalculatedEvent(mCartResponse, error));

        }

    }

    @Override
    public boolean onVoucherUpdated(String voucherCode) {
        boolean called = false;
        // An empty code removes the voucher from both the state and the cart before any request is
        // considered.
        if (TextUtils.isEmpty(voucherCode)) {
            mVoucherState.updateStateNoVoucher();
            if (ShoppingCart.getInstance() != null) {
                ShoppingCart.getInstance().setVoucher(null);
            }
        }

        // If the current request, running or finished, was built for the same inputs (both tags
        // passed through `getLocalTag`), no new calculation is started and false is returned.
        if (mCartRequest != null) {
            String localTag = getLocalTag(getCartRequestTag(voucherCode));
            CharSequence currentCartRequestTag = (CharSequence) mCartRequest.getTag();
            if (TextUtils.equals(localTag, currentCartRequestTag)) {
                called = false;
            } else {
                // For the code that was just rejected, the comparison uses the cart's current
                // voucher instead. If the voucher-less recalculation started after the rejection
                // is already the current request, nothing new is sent.
                if (mVoucherState.getType() == VoucherState.VoucherType.ERROR && TextUtils.equals(voucherCode, mVoucherState.getVoucherText())) {

                    localTag = getLocalTag(getCartRequestTag(null));
                    currentCartRequestTag = (CharSequence) mCartRequest.getTag();
                    if (TextUtils.equals(localTag, currentCartRequestTag)) {
                        return false;
                    }
                }

                // A different calculation is still running, so it is cancelled before the new one
                // replaces it.
                if (!mCartRequest.hasHadResponseDelivered() && !mCartRequest.isCanceled()) {
                    mCartRequest.hideLoading();
                    mCartRequest.cancel();
                }
                called = updateCartCost(voucherCode);
            }

        } else {
            called = updateCartCost(voucherCode);
        }

        return called;

    }

    @Override
    public boolean onPaymentTypeChanged(String voucherCode) {
        // A payment change recalculates; a non-null voucher code first drops the cart's old
        // voucher.
        return updateCartCost(voucherCode);
    }

    @Override
    public VolleyError getLatestBasketError() {
        return mCalculateError;
    }

    @Override
    public VoucherState getVoucherState() {
        return mVoucherState;
    }

    @Override
    public void checkoutErrorResolvedOnScreen(int pos) {
        // Resumes validation from the page below the one whose error was resolved, then places the
        // order.
        onButtonPlaceOrderClick(pos);
    }

}
