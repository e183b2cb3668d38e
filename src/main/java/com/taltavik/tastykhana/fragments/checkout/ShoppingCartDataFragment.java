/*
 * Shows the checkout shopping cart: its product lists, price breakdown, comment box, replacement
 * option and group-order ribbons. On view creation it reads the shared ShoppingCart singleton and
 * the listener's latest basket response. It then refreshes whenever EventBus delivers basket,
 * group-order or voucher events; it registers for these in onCreateView and unregisters in
 * onDestroyView. Two flags drive most of the layout. mIsEditingOrder is kept across recreation in
 * the saved state, and mIsGroupJoiner is set from the cart's group order. Together they pick the
 * next-button text, which price lines show and what the next button does. When a group joiner taps
 * next, the cart products are posted as a join request. A closed or missing group then leads to a
 * dialog that clears the group order.
 */
package com.taltavik.tastykhana.fragments.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.AdjustTrackingManager;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.callbacks.CartProductsViewInterface;
import com.taltavik.tastykhana.callbacks.GroupOrderEvent;
import com.taltavik.tastykhana.callbacks.PushVoucherDeletedEvent;
import com.taltavik.tastykhana.callbacks.basket.BasketCalculatedEvent;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.CartProductsView;
import com.taltavik.tastykhana.custom.views.FPCheckbox;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.custom.views.GroupCartProductViews;
import com.taltavik.tastykhana.data.models.CheckoutResponse;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCartResponse3;
import com.taltavik.tastykhana.data.models.checkout.VendorCartResult;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.fragments.pickers.ImageDialog;
import com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.JoinGroupOrderRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;

import org.json.JSONObject;

/**
 * Acts as click listener for its own views and as the CartProductsViewInterface callback for both
 * product lists; mBasketListener, used throughout, comes from NewBasketGenericFragment.
 */
public class ShoppingCartDataFragment extends NewBasketGenericFragment implements View.OnClickListener,
		CartProductsViewInterface {

	/**
	 * Bundle key under which onSaveInstanceState stores the edit flag and onCreate reads it back.
	 */
	private static final String BUNDLE_IS_EDITING_ORDER = "is_editing_order";

	public static final String SCREEN_NAME_GROUP = "Shopping Cart Group Joiner Screen";
	public static final String SCREEN_NAME = "Shopping Cart Screen";
	/**
	 * Tag of the dialog fragment shown when joining a group order fails because the group is
	 * closed or gone.
	 */
	private static final String GROUP_CLOSED_TAG = "group_closed_tag";

	/**
	 * Host callbacks; onAttach looks for them first on the parent fragment and then on the
	 * activity.
	 */
	public interface ShoppingCartDataFragmentListener extends
			NewBasketGenericFragmentListener {
		void addMoreProducts();

		void onProductClicked(String productCode);

		void goToThankYou(CheckoutResponse response);
	}

	/**
	 * List of the cart's regular products, refilled from the first result of each basket response.
	 */
	private CartProductsView mProductsList;
	/**
	 * Group-order product list, sorted from the same products and cleared before each group-order
	 * refresh.
	 */
	private GroupCartProductViews mGroupProductsList;
	private CartProductsView mUnavailableList;
	private View mAddMoreView;
	private FoodPandaTextView mEditView;
	private View mGroupOrderInfo;
	private View mRibbonOwnerLayout;
	private View mRibbonJoinLayout;
	private View mRibbonOwnerButton;
	private View mRibbonJoinerButton;
	private View mRefreshButton;
	private ShoppingCartDataFragmentListener mListener;
	/**
	 * True while the product lists are in edit mode; it also changes the next button into a
	 * finish-editing action.
	 */
	private boolean mIsEditingOrder = false;
	/**
	 * True only when the cart has a group order and this user is not its owner; it hides totals,
	 * discounts, comments and replacement.
	 */
	private boolean mIsGroupJoiner = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a recreated fragment restores edit mode; a fresh one starts with editing off.
		if (savedInstanceState != null) {
			mIsEditingOrder = savedInstanceState.getBoolean(BUNDLE_IS_EDITING_ORDER);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A parent fragment that implements the interface wins over the activity; if neither
		// implements it, the activity cast throws ClassCastException.
		if (getParentFragment() instanceof ShoppingCartDataFragmentListener) {
			mListener = (ShoppingCartDataFragmentListener) getParentFragment();
		} else {
			mListener = (ShoppingCartDataFragmentListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Dropped on detach; the click and product handlers check it for null before use.
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.new_shopping_cart_data, container, false);

		mProductsList = (CartProductsView) view.findViewById(R.id.basketProductsLayout);
		mProductsList.setListener(this);

		mGroupProductsList = (GroupCartProductViews) view
				.findViewById(R.id.groupProductsLayout);
		mGroupProductsList.setListener(this);

		mUnavailableList = (CartProductsView) view
				.findViewById(R.id.basketUnavailableProductsLayout);
		mUnavailableList.addUnavailableProducts();

		mAddMoreView = view.findViewById(R.id.addMoreProducts);
		mAddMoreView.setOnClickListener(this);

		mEditView = (FoodPandaTextView) view.findViewById(R.id.editOrder);
		mEditView.setOnClickListener(this);
		
		mGroupOrderInfo = view.findViewById(R.id.groupOrderInfoText);

		mRibbonJoinerButton = view.findViewById(R.id.ribbonJoiner);
		mRibbonJoinLayout = view.findViewById(R.id.ribbonJoinerlayout);
		mRibbonJoinerButton.setOnClickListener(this);
		
		// The ribbon bars and the ribbon buttons lead to different dialogs; see onClick.
		view.findViewById(R.id.ribbonBarOwner).setOnClickListener(this);
		view.findViewById(R.id.ribbonBarJoiner).setOnClickListener(this);

		mRibbonOwnerButton = view.findViewById(R.id.ribbonOwner);
		mRibbonOwnerLayout = view.findViewById(R.id.ribbonOwnerlayout);
		mRibbonOwnerButton.setOnClickListener(this);

        mRefreshButton = view.findViewById(R.id.refreshButton);
        mRefreshButton.setOnClickListener(this);
		
		// updateGroupOrderView sets mIsGroupJoiner, which updateData reads for the price lines.
		updateGroupOrderView();
		// Relies on onAttach having set mListener, which the fragment lifecycle runs before
		// onCreateView.
		updateData(mListener.getLatestBasketResponse(),view);
		// Applies a restored edit flag to the lists, the add-more link and the edit link text.
		updateViewEditMode();

		updateReplaceDishView(view);

		// The isRegistered check keeps a recreated view from registering the same fragment twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Runs after the lists are filled, so an empty cart hides the edit link and leaves edit
		// mode.
		updateEditViewVisibility();
		
		setupCommentArea(view);

        return view;
	}

	/**
	 * An owner sees the owner ribbon, a joiner sees the join ribbon and gets the joiner flag set,
	 * and with no group both ribbons are hidden; setButtonText then brings the next button in line
	 * with the new flags.
	 */
	private void updateGroupOrderView() {
		ShoppingCart cart = ShoppingCart.getInstance();

		if (cart != null && cart.getGroupOrder() != null) {
			
			if (cart.getGroupOrder().isGroupOwner()) {
				mRibbonOwnerLayout.setVisibility(View.VISIBLE);
				mRibbonJoinLayout.setVisibility(View.GONE);
			} else {
				mIsGroupJoiner = true;
				mRibbonOwnerLayout.setVisibility(View.GONE);
				mRibbonJoinLayout.setVisibility(View.VISIBLE);
			}


		} else {
			mRibbonOwnerLayout.setVisibility(View.GONE);
			mRibbonJoinLayout.setVisibility(View.GONE);
			mIsGroupJoiner = false;
		}
		
		setButtonText();
	}

	private void updateEditViewVisibility() {
		ShoppingCart cart = ShoppingCart.getInstance();

		// Counts as empty when the cart, its product list or every entry is missing;
		// toggleEditOrder calls back here, but by then the edit flag is off, so it does not
		// recurse again.
		if ((cart == null || cart.getShoppingCartProducts() == null || cart
				.getShoppingCartProducts().size() == 0) && mEditView != null) {
			mEditView.setVisibility(View.GONE);

			if (mIsEditingOrder) {
				toggleEditOrder();
			}
		}
	}

	/**
	 * Called by EventBus whenever a GroupOrderEvent is posted.
	 */
	public void onEvent(GroupOrderEvent event) {
		refreshGroupOrder();
	}

	/**
	 * Shared by the event above, the refresh button and the closed-group dialog: it clears the
	 * group list, rebuilds the ribbons and flags, then asks the basket listener to re-check group
	 * orders.
	 */
	private void refreshGroupOrder() {
		removeGroupOrderProductsView();
		updateGroupOrderView();

		if (mBasketListener != null) {
			mBasketListener.checkGroupOrders();
		}
	}

	private void removeGroupOrderProductsView() {
		if (mGroupProductsList != null)
			mGroupProductsList.addProductsToBasketView(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Mirrors the registration in onCreateView, so events stop reaching a fragment whose view
		// is gone.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
	
	/**
	 * Hides the comment box when there is no cart or vendor, when the vendor disables comments, or
	 * for group joiners; otherwise it restores the stored comment and writes every later edit back
	 * to the cart.
	 */
	private void setupCommentArea (final View view) {
		ShoppingCart cart = ShoppingCart.getInstance();
		
		EditText editText = (EditText) view.findViewById(R.id.additionalComments);

		if (cart != null && cart.getCurrentVendor() != null) {
			if (!cart.getCurrentVendor().isCommentEnabled() || mIsGroupJoiner)
				editText.setVisibility(View.GONE);
			else
				editText.setVisibility(View.VISIBLE);
		} else {
			editText.setVisibility(View.GONE);
		}

        if (ShoppingCart.getInstance() != null && ShoppingCart.getInstance().getAdditionalComment() != null)  {
            editText.setText(ShoppingCart.getInstance().getAdditionalComment());
        }

        // The watcher is added after setText, so restoring the stored comment does not write it
        // straight back to the cart.
        editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    }

                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                        // The singleton is checked on every edit because the cart may be gone by
                        // the time the user types.
                        if (ShoppingCart.getInstance() != null) {
                            ShoppingCart.getInstance().setAdditionalComment(s.toString());
                        }
                    }
                }
        );

	}

	/**
	 * Shows the vouchers button with the count of stored voucher codes, for example three codes
	 * fill the count parameter with 3; with none it hides the button; here it runs only on
	 * PushVoucherDeletedEvent.
	 */
	private void updateYourVouchersArea(final View view) {
		FoodPandaButton buttonVouchers = (FoodPandaButton) view.findViewById(R.id.buttonVouchers);

		buttonVouchers.setOnClickListener(this);

		String[] codes = VoucherSharedPrefsData.getVoucherCodes(null);

		if (codes != null && codes.length > 0) {
			buttonVouchers.setCustomText(R.string.NEXTGEN_AVAILABLE_VOUCHERS_PARAM, codes.length);
			buttonVouchers.setVisibility(View.VISIBLE);
		} else {
			buttonVouchers.setVisibility(View.GONE);
		}

	}

	/**
	 * Only the first result feeds the lists; updateCartFields runs even when the response is null,
	 * because it does its own checks and then does nothing.
	 */
	private void updateData(ShoppingCartResponse3 response, View view) {
		if (mGroupProductsList != null && mProductsList != null && response != null
				&& response.getResults() != null && response.getResults().size() > 0) {
			mProductsList.addProductsToBasketView(response.getResults().get(0)
					.getProducts());
			mGroupProductsList.sortProducts(response.getResults().get(0)
					.getProducts());
		}

		updateCartFields(view,response);
	}

	public void onEvent(PushVoucherDeletedEvent event) {
		if (getView() != null) {
			updateYourVouchersArea(getView());
		}
	}

	public void onEvent(BasketCalculatedEvent event) {
		// A null event falls back to the listener's latest response; cart tracking fires only when
		// there is a response to show.
		ShoppingCartResponse3 response = (event != null) ? event.response : mListener.getLatestBasketResponse();
        if(response != null){
            AdjustTrackingManager.trackCart();
        }
		// getView() can be null here; updateCartFields skips all work when the view is null.
		updateData(response, getView());
	}

	@Override
	protected String getScreenName() {
		return null;
	}

	/**
	 * Joiners and carts without a vendor keep the layout's default state; otherwise the checkbox
	 * mirrors the cart, and the row shows only when the vendor enables replacements.
	 */
	private void updateReplaceDishView(View view) {
		Vendor vendor = null;

		if (ShoppingCart.getInstance() != null) {
			vendor = ShoppingCart.getInstance().getCurrentVendor();
		}

		if (vendor != null && !mIsGroupJoiner) {
			View replacementLayout = view.findViewById(R.id.replaceLayout);
			FPCheckbox checkBoxReplacement = (FPCheckbox) view.findViewById(R.id.checkBoxReplaceLayout);

			// The listener is attached before setChecked, so syncing the checkbox writes the
			// cart's own value back to it.
			checkBoxReplacement.setOnCheckedChangeListener(mReplaceDishCheckedChangedListener);

			if (ShoppingCart.getInstance().isReplacementSelected()) {
				checkBoxReplacement.setChecked(true);
			} else {
				checkBoxReplacement.setChecked(false);
			}

			if (vendor.isReplacementEnabled()) {
				replacementLayout.setVisibility(View.VISIBLE);
			} else {
				replacementLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies every checkbox change into the cart's replacement flag, doing nothing when no cart
	 * exists.
	 */
	private CompoundButton.OnCheckedChangeListener mReplaceDishCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			ShoppingCart cart = null;

			if (ShoppingCart.getInstance() != null) {
				cart = ShoppingCart.getInstance();
			}

			if (cart != null) {
				if (isChecked) {
					cart.setReplacementSelected(true);
				} else {
					cart.setReplacementSelected(false);
				}
			}
		}
	};

	/**
	 * Fills one price row found by lineId. A hidden row is only set GONE, while a visible row gets
	 * its title, with optional format params, and a price. Only positive values are formatted, and
	 * the discount row gets a leading minus, so 2.5 on discountLine becomes "-" plus
	 * formatCurrency(2.5). Zero or less shows the free text instead.
	 */
	private void updatePriceField (View group, int lineId, int lineTitleResource,
							   double value, boolean visible,Object... titleParams) {
		if (group != null) {
			View view = group.findViewById(lineId);
			
			if (!visible) {
				view.setVisibility(View.GONE);	
			} else {
				view.setVisibility(View.VISIBLE);	
				
				FoodPandaTextView titleTextView = (FoodPandaTextView) view.findViewById(R.id.priceItemTitle);
				
				titleTextView.setCustomText(lineTitleResource, titleParams);
				
				FoodPandaTextView priceTextView = (FoodPandaTextView) view.findViewById(R.id.priceItemPriceText);

				if (value > 0) {
					String valueFormatted = "";
					
					if (lineId == R.id.discountLine) {
						valueFormatted += "-";
					}
					
					valueFormatted += Utils.formatCurrency(value);
					
					priceTextView.setText(valueFormatted);					
				}
				else
				{
					priceTextView.setCustomText(R.string.NEXTGEN_FREE);
				}
			}
		}
	}
	
	private void updatePriceField (View group, int lineId, int lineTitleResource,
			double value, boolean visible) {
		// The cast passes a null params array rather than an array that holds one null element.
		updatePriceField(group, lineId, lineTitleResource, value, visible, (Object[]) null);
	}

    /**
     * Needs a response with at least one result, a view, a loaded configuration and a cart, and
     * otherwise leaves the screen untouched; a missing API configuration or vendor closes the
     * activity instead.
     */
    private void updateCartFields(View view, ShoppingCartResponse3 response) {
        ShoppingCart cart = ShoppingCart.getInstance();

        if (response != null && view != null && response.getResults() != null && response.getResults().size() > 0 && ConfigurationStore.getConfiguration() != null && cart != null) {
            double difToMin = 0.0;

            Vendor vendor = cart.getCurrentVendor();

            VendorCartResult vendorCartResult = response.getResults().get(0);

            ApiConfiguration conf = ConfigurationStore.getConfiguration().getApiConfiguration();

            if (conf != null && vendor != null) {
                if (vendorCartResult != null) {
                    mProductsList.addProductsToBasketView(vendorCartResult.getProducts());
                    // If the first result is null, difToMin stays 0, which keeps both the
                    // difference row and the minimum-order message hidden.
                    difToMin = vendorCartResult.getMinOrderAmountDifference();
                }

                // The before-discount row shows only when the two subtotals differ and the
                // discount is positive; for example, 20 before, 17 after and a discount of 3 show
                // 20 here and -3 on the discount row, though joiners see no discount row.
                updatePriceField(view, R.id.subtotalLineBeforeDiscount, R.string.NEXTGEN_SUBTOTAL_BEFORE_DISCOUNT,
                        response.getSubtotalBeforeDiscount(), response.getSubtotalBeforeDiscount() != response.getSubtotalAfterDiscount() && response.getDiscountTotal() > 0);

                updatePriceField(view, R.id.discountLine, R.string.NEXTGEN_DISCOUNT,
                        response.getDiscountTotal(), response.getSubtotalBeforeDiscount() != response.getSubtotalAfterDiscount() && response.getDiscountTotal() > 0 && !mIsGroupJoiner);

                updatePriceField(view, R.id.subtotalLine, R.string.NEXTGEN_SUBTOTAL,
                        response.getSubtotalAfterDiscount(), !mIsGroupJoiner);

                // Hidden when the configured minimum-order value equals "deny_bellow_minimum"
                // (case ignored), when nothing is missing to reach the minimum, or for joiners.
                updatePriceField(view, R.id.diffToMinLine, R.string.NEXTGEN_DIFF_TO_MIN,
                        difToMin, !"deny_bellow_minimum".equalsIgnoreCase(conf.getMinimumOrderValue()) && difToMin > 0  && !mIsGroupJoiner);

                // Percentages for the fee, tax and VAT titles use the default locale's number
                // format.
                NumberFormat format = NumberFormat.getNumberInstance();

                // Shown for any non-zero service fee total, with the vendor's percent filling the
                // title parameter.
                updatePriceField(view, R.id.serviceFeeLine, R.string.NEXTGEN_SERVICE_FEE_PARAMETER,
                        response.getServiceFeeTotal(), response.getServiceFeeTotal() != 0, format.format(vendor.getServiceFeePercent()));

                // Visibility here follows only the vendor flag, so a zero tax total still shows
                // the row with the free text.
                updatePriceField(view, R.id.serviceTaxLine, R.string.NEXTGEN_SERVICE_TAX_PARAMETER,
                        response.getServiceTaxTotal(), vendor.isShowServiceTax(), format.format(vendor.getServiceTaxPercent()));

                updatePriceField(view, R.id.deliveryFeeLine, R.string.NEXTGEN_DELIVERY_FEE,
                        response.getDeliveryFee(), !mIsGroupJoiner);

                // Container charges appear only when positive.
                updatePriceField(view, R.id.containerChargesLine, R.string.NEXTGEN_CONTAINER_CHARGES,
                        response.getContainerCharge(), response.getContainerCharge() > 0);
                boolean isVatVisible;

                // VAT shows only when the vendor marks it visible and has not disabled it.
                if (vendor.isVatVisible() && !vendor.isVatDisabled()) {
                    isVatVisible = true;
                } else
                    isVatVisible = false;

                updatePriceField(view, R.id.vatLine, R.string.NEXTGEN_VAT_PARAMETER,
                        response.getVatTotal(), isVatVisible, format.format(vendor.getVatPercent()));

                // Sends the vendor id and minimum order amount to analytics on every price
                // refresh.
                GTMUtils.cartMinValueCalled("" + vendor.getId(), vendor.getMinOrderAmount());

                TextView textview = (TextView) view.findViewById(R.id.priceTextView);
                View totalLine = view.findViewById(R.id.totalLine);

                // Joiners see neither total nor separator; everyone else sees the formatted
                // response total.
                if (mIsGroupJoiner) {
                    totalLine.setVisibility(View.GONE);
                    view.findViewById(R.id.priceSeperator).setVisibility(View.GONE);
                } else {
                    totalLine.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.priceSeperator).setVisibility(View.VISIBLE);

                    textview.setText(Utils.formatCurrency(Double.valueOf(response.getTotal())));
                }

                // Set the Min Order layout
                //
                if (!"deny_bellow_minimum".equalsIgnoreCase(conf.getMinimumOrderValue()) && difToMin > 0 && !mIsGroupJoiner) {
                    // The message shows under the same three conditions as the difference row and
                    // is filled with the formatted total.
                    FoodPandaTextView belowMinTextView = (FoodPandaTextView) view
                            .findViewById(R.id.belowMinMsg);

                    belowMinTextView.setCustomText(
                            R.string.NEXTGEN_MIN_VALUE_TITLE_NOT_REACHED_MSG,
                            Utils.formatCurrency(Double.valueOf(response.getTotal())));

                    view.findViewById(R.id.minOrderLayout).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.minOrderLayout).setVisibility(View.GONE);
                }
            } else {
                // Without an API configuration or a vendor the prices cannot be shown, so the
                // hosting activity is finished.
                if (getActivity() != null)
                    getActivity().finish();
            }
        }
    }

	/**
	 * setIsEditing reports through its boolean result whether the basket cost should be
	 * recalculated; while editing, the add-more link is hidden and the edit link reads as finish.
	 */
	private void updateViewEditMode() {
		if (mProductsList != null) {
			if (mProductsList.setIsEditing(mIsEditingOrder) && mBasketListener != null) {
				mBasketListener.updateCartCost();
			}

			mUnavailableList.setIsEditing(mIsEditingOrder);

			mAddMoreView.setVisibility(mIsEditingOrder ? View.GONE : View.VISIBLE);
			mEditView.setCustomText(mIsEditingOrder ? R.string.NEXTGEN_FINISH_EDIT_ORDER : R.string.NEXTGEN_EDIT_ORDER);
		}
	}

	/**
	 * Flips edit mode, then reapplies the list state, re-checks for an empty cart and updates the
	 * next button, in that order.
	 */
	private void toggleEditOrder() {
		mIsEditingOrder = !mIsEditingOrder;

		updateViewEditMode();
		updateEditViewVisibility();
		setButtonText();
	}

	/**
	 * Text priority is editing, then joiner, then the default delivery-method step; for example, a
	 * joiner who is editing gets the finish text, no arrow, and a hidden indicator with the group
	 * info shown.
	 */
	private void setButtonText () {
		if (mBasketListener != null) {
			int resId = R.string.NEXTGEN_CHOOSE_DELIVERY_METHOD;
			
			if (mIsEditingOrder) {
				resId = R.string.NEXTGEN_FINISH_EDIT_ORDER;
			} else if (mIsGroupJoiner) {
				resId = R.string.NEXTGEN_GROUP_ORDER_ADD_ORDER_TO_GROUP;
			}
			
			if (mIsGroupJoiner) {
				mBasketListener.setIndicatorVisibility(false);
				mGroupOrderInfo.setVisibility(View.VISIBLE);				
			} else {
				mBasketListener.setIndicatorVisibility(true);
				mGroupOrderInfo.setVisibility(View.GONE);
			}
			

			
			mBasketListener.setNextButtonText(
					resId, !(mIsEditingOrder || mIsGroupJoiner), 0);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.ribbonBarJoiner:
			case R.id.ribbonBarOwner: {
				CreateGroupOrderPageDialog joinFragment = CreateGroupOrderPageDialog.getInstance(3);
				joinFragment.show(getFragmentManager(), null);
				break;
			}
			case R.id.ribbonJoiner:
			case R.id.ribbonOwner: {
				ImageDialog fragment = ImageDialog.getInstance(4);
				fragment.show(getFragmentManager(), null);
				break;
			}
			case R.id.editOrder: {
				// Hides the keyboard, for example one open from the comment box, before the lists
				// switch mode.
				Utils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
				toggleEditOrder();
				
				break;
			}
			case R.id.addMoreProducts: {
				if (mListener != null) {
					mListener.addMoreProducts();
				}
				
				break;
			}
			// Manual refresh takes the same path as a posted group-order event.
			case R.id.refreshButton: {
                refreshGroupOrder();

				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The edit flag is stored before super so it sits in the same bundle onCreate reads.
		outState.putBoolean(BUNDLE_IS_EDITING_ORDER, mIsEditingOrder);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onProductClicked(String productCode) {
		if (mListener != null) {
			mListener.onProductClicked(productCode);
		}
	}

	/**
	 * Recalculates the cost and, once the last product is gone, hides the edit link and leaves
	 * edit mode.
	 */
	@Override
	public void onProductRemoved(String productCode) {
		if (mBasketListener != null) {
			mBasketListener.updateCartCost();
		}
		
		updateEditViewVisibility();
	}

	@Override
	public void onUserRemoved(String userCode) {
		// Opens the image dialog for the removed group member, passing that member's user code.
		ImageDialog fragment = ImageDialog.getInstance(5, userCode);
		fragment.show(getFragmentManager(), null);
	}

	/**
	 * Follows the same priority as setButtonText: editing first, then joiner, then the default
	 * step.
	 */
	@Override
	int getPageTitle() {
		return mIsEditingOrder ? R.string.NEXTGEN_FINISH_EDIT_ORDER : (mIsGroupJoiner ? R.string.NEXTGEN_GROUP_ORDER_ADD_ORDER_TO_GROUP : R.string.NEXTGEN_CHOOSE_DELIVERY_METHOD);
	}

	@Override
	boolean shouldShowNextArrow() {
		// Matches the arrow flag that setButtonText passes to the basket listener.
		return !(mIsEditingOrder || mIsGroupJoiner);
	}

	/**
	 * Returns true when the tap was used up here: editing ends edit mode and a joiner sends the
	 * join request; false leaves the next step to the caller.
	 */
	@Override
	boolean handleNextButtonLocally() {
		if (mIsEditingOrder) {
			toggleEditOrder();
			
			return true;
		} else if (mIsGroupJoiner) {
			placeJoinGroupOrder();
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only an ApiError whose exception type matches ApiGroupClosedException or
	 * ApiObjectDoesNotExistException, ignoring case, opens the closed-group dialog; other errors
	 * get no handling here. Success moves to the thank-you step with no checkout response.
	 */
	VolleyListener<Void> joinGroupOrderListener = new VolleyListener<Void>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (error instanceof ApiError) {
				ApiError apiError = (ApiError) error;
				String exceptionType = apiError.getExceptionType();

				if (exceptionType != null && (exceptionType
						.equalsIgnoreCase("ApiGroupClosedException")
						|| exceptionType
								.equalsIgnoreCase("ApiObjectDoesNotExistException"))) {
					showDialog();
				}
			}
		}

		@Override
		public void onResponse(Void response) {
			mListener.goToThankYou(null);
		}
	};

	/**
	 * Sends nothing unless the cart has a group order with both a group code and a user code; the
	 * payload is the cart products as JSON.
	 */
	private void placeJoinGroupOrder() {

		ShoppingCart cart = ShoppingCart.getInstance();
		if (cart != null && cart.getGroupOrder() != null
				&& cart.getGroupOrder().getGroupCode() != null
				&& cart.getGroupOrder().getUserCode() != null) {
			JSONObject object = cart.getProductsToJson();

			JoinGroupOrderRequest requestJoinGroupOrder = new JoinGroupOrderRequest(
					cart.getGroupOrder().getGroupCode(), cart.getGroupOrder()
							.getUserCode(), object, this, joinGroupOrderListener);
			requestJoinGroupOrder.withLoadingForced().start();
		}
	}

	/**
	 * Builds the closed-group question from the translated string and shows it through
	 * FPDialogFragment under GROUP_CLOSED_TAG; both buttons share mClearGroup.
	 */
	private void showDialog() {
		if (getActivity() != null) {
			String msg = TranslationUtils
					.getInstance()
					.loadString(
							getActivity(),
							null,
							null,
							R.string.NEXTGEN_GROUP_ORDER_CLOSED_QUESTION);

			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(msg)
					.setPositiveButton(android.R.string.yes, mClearGroup)
					.setNegativeButton(android.R.string.no, mClearGroup)
					.create();

			FPDialogFragment dialogFragment = new FPDialogFragment();
			dialogFragment.setDialog(dialog);

			dialogFragment.show(getFragmentManager(), GROUP_CLOSED_TAG);
		}
	}

	/**
	 * Both answers clear the cart's group order: yes redraws this screen as a normal cart, and no
	 * closes the activity.
	 */
	private DialogInterface.OnClickListener mClearGroup = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ShoppingCart cart = ShoppingCart.getInstance();

				if (cart != null) {
					cart.clearGroupOrder();

					refreshGroupOrder();
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				ShoppingCart cart = ShoppingCart.getInstance();

				if (cart != null) {
					cart.clearGroupOrder();

					getActivity().finish();
				}
			}
		}
	};

}
