/*
 * Shows the header for the current vendor: its name, then either the cuisines with a rating and
 * review count, or a delivery or pickup time line, depending on a flag that survives state
 * restore. The host activity must implement RestaurantFragment.RestaurantFragmentListener;
 * onAttach casts it, and it supplies the vendor when the view is built, while the rating and time
 * text read the vendor from the ShoppingCart singleton. The fragment listens for cart
 * delivery-type changes from onCreateView and for EventBus events from onViewCreated, and drops
 * both in onDestroyView. Delivery-type changes refresh the time line, and group order events show
 * or hide the ribbon.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.GroupOrderEvent;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.fragments.pickers.ImageDialog;
import com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;

public class RestaurantHeaderFragment extends FoodpandaFragment implements ShoppingCart.DeliveryTypeListener, View.OnClickListener{

	/**
	 * Set in onAttach and cleared in onDetach; onCreateView dereferences it without a check, so
	 * the view must only be built while attached.
	 */
	protected RestaurantFragment.RestaurantFragmentListener mRestaurantListener;
	private TextView mVendorDescription;
	private TextView mVendorTitle;
	
	private RatingBar mRatingBar;
	
	private TextView mVendorOpening;
	
	private View mVendorRating;
	
	private TextView mVendorReviews;
	
	private View mRestaurantHeader;
	
	private View mRibbonButton;

	private View mRibbonBar;

	private View mRibbonLayout;

	public final static String TAG=RestaurantHeaderFragment.class.getSimpleName();
	
	/**
	 * Key under which mDisplayDeliveryTime is saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private String BUNDLE_DISPLAY_DELIVERY_TIME = "displayDelivery";
	
	/**
	 * When true, the header shows the delivery or pickup time line in place of the rating and
	 * cuisines; it is false for a fresh instance until setDisplayDeliveryTime changes it.
	 */
	private boolean mDisplayDeliveryTime;
	
	@Override
	protected String getScreenName() {
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// No arguments are read, so only a restored instance can start in delivery-time mode.
		if(savedInstanceState!=null){
			mDisplayDeliveryTime = savedInstanceState.getBoolean(BUNDLE_DISPLAY_DELIVERY_TIME);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view=inflater.inflate(R.layout.restaurant_header_fragment, container,false);
		
		final Vendor vendor;
		mVendorTitle=(TextView)view.findViewById(R.id.vendorTitle);
		mVendorDescription=(TextView)view.findViewById(R.id.vendorDescriptionTextView);
		mVendorOpening=(TextView)view.findViewById(R.id.vendorOpeningTextView);
		mVendorRating=view.findViewById(R.id.vendorRatingLayout);
        mVendorReviews=(TextView)view.findViewById(R.id.reviewsText);
        mRatingBar=(RatingBar)view.findViewById(R.id.vendorRating);
        mRestaurantHeader=view.findViewById(R.id.restaurantHeaderView);
		mRibbonButton=view.findViewById(R.id.ribbon);
		mRibbonLayout=view.findViewById(R.id.ribbonlayout);
        mRibbonBar = view.findViewById(R.id.ribbbonBar);
        // The same listener serves all three clickable views; onClick tells them apart by id.
        mRibbonBar.setOnClickListener(this);
		mRibbonButton.setOnClickListener(this);
        mRestaurantHeader.setOnClickListener(this);
		
		// This vendor only decides whether the vendor section is filled; updateRatingView reads
		// its own vendor from the cart.
		vendor=mRestaurantListener.getCurrentVendor();
		if(vendor!=null){
            // The new view is passed in because getView() still returns null until onCreateView
            // returns.
            updateRatingView(view);

            FPImageView imageView=(FPImageView)view.findViewById(R.id.vendorLogoImageView);
            final FPImageView mVendorImageLogoBlurred=(FPImageView)view.findViewById(R.id.vendorLogoBlurred);
            String imageUrl = vendor.getLogoUrl();
            // With image downloads turned off, the whole image area is hidden rather than showing
            // a placeholder; the logo loads even for a null URL, but the blurred copy only for a
            // non-null one.
            if(ConfigurationStore.shouldDownloadImagesConfiguration()){
                imageView.loadUrl(imageUrl, R.drawable.placeholder);
                if(imageUrl!=null)
                    mVendorImageLogoBlurred.loadUrl(imageUrl);
            } else {
                view.findViewById(R.id.imageLayout).setVisibility(View.GONE);
            }
        }
        
        // Removed again in onDestroyView, so the cart stops calling back into a destroyed view.
        if(ShoppingCart.getInstance()!=null)
            ShoppingCart.getInstance().addDeliveryListener(this);

        // Sets the ribbon's initial state; later changes arrive through onEvent.
        updateGroupOrderView();
        
		return view;
	}
	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The check keeps register from being called again if this fragment is already a
		// subscriber.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (ShoppingCart.getInstance() != null) {
			ShoppingCart.getInstance().removeDeliveryListener(this);
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	private void updateGroupOrderView() {
		ShoppingCart cart = ShoppingCart.getInstance();

		// Without a cart, the ribbon keeps whatever visibility the layout gave it.
		if(cart != null){
			if (cart.getGroupOrder() != null) {
				mRibbonLayout.setVisibility(View.VISIBLE);
			} else {
				mRibbonLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns early when there is no root view, for example when setDisplayDeliveryTime runs
	 * before the view exists, or when the cart has no vendor. In delivery-time mode,
	 * updateDeliveryTime decides the visibility of mVendorOpening; in rating mode it is hidden.
	 */
	private void updateRatingView(View rootView){
	
		 Vendor vendor=null;
		if(ShoppingCart.getInstance()!=null){
			vendor=ShoppingCart.getInstance().getCurrentVendor();
		}
		
		if(rootView==null || vendor==null){
			return;
		}
		if(mDisplayDeliveryTime){
			mVendorRating.setVisibility(View.GONE);
            mVendorDescription.setVisibility(View.GONE);
			mVendorTitle.setText(vendor.getName());
			updateDeliveryTime(rootView);
		}else{
			mVendorRating.setVisibility(View.VISIBLE);
			mVendorOpening.setVisibility(View.GONE);
			mVendorTitle.setText(vendor.getName());
			String vendorDescription=vendor.getCuisinesAsString();
			if (!TextUtils.isEmpty(vendorDescription)) {
				mVendorDescription.setVisibility(View.VISIBLE);
				mVendorDescription.setText(vendorDescription);
			}else {
			    mVendorDescription.setVisibility(View.GONE);
            }
			// The count is formatted for the default locale, so 1234 becomes "1,234" in an English
			// locale, and is passed as the argument of the translated reviews string.
			TranslationUtils.getInstance().loadString(getActivity(), mVendorReviews, null, R.string.NEXTGEN_X_REVIEWS, NumberFormat.getNumberInstance().format(vendor.getRatingCount()));
			// RatingBar takes a float, so the vendor rating is narrowed.
			mRatingBar.setRating((float)vendor.getRating());
				
		}
	}
	
	/**
	 * Works in either mode: in rating mode it returns at once, so onDeliveryTypeChanged can call
	 * it without checking the flag. For example, type "delivery" with a minimum delivery time of
	 * 30 gives NEXTGEN_X_MIN_DELIVERY_TIME with "30".
	 */
	private void updateDeliveryTime(View rootView){
		Vendor vendor=ShoppingCart.getInstance().getCurrentVendor();
		if(!mDisplayDeliveryTime || vendor==null){
			return;
		}
		int translationId;
		String value;
		// Calling equals on the literal handles a null delivery type, which falls through to the
		// pickup text and pickup time.
		if("delivery".equals(ShoppingCart.getInstance().getDeliveryType())){
			translationId=R.string.NEXTGEN_X_MIN_DELIVERY_TIME;
			value=NumberFormat.getNumberInstance().format(vendor.getMinDeliveryTime());
		}else{
			translationId=R.string.NEXTGEN_READY_IN_X_MINUTES;
			value=NumberFormat.getNumberInstance().format(vendor.getMinPickupTime());
		}
		mVendorOpening.setVisibility(View.VISIBLE);
		TranslationUtils.getInstance().loadString(getActivity(), mVendorOpening, null,translationId, value);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the listener.
        mRestaurantListener=(RestaurantFragment.RestaurantFragmentListener)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mRestaurantListener=null;
	}

	public boolean isDisplayDeliveryTime() {
		return mDisplayDeliveryTime;
	}
	
	/**
	 * Only a real change re-renders; before the view exists, updateRatingView returns and the flag
	 * is applied later by onCreateView.
	 */
	public void setDisplayDeliveryTime(boolean displayDeliveryTime) {
		if(displayDeliveryTime!=mDisplayDeliveryTime){
			mDisplayDeliveryTime = displayDeliveryTime;
			updateRatingView(getView());
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_DISPLAY_DELIVERY_TIME, mDisplayDeliveryTime);
	}
	
	@Override
	public void onDeliveryTypeChanged(String newDeliveryType) {
		// The cart may call back after the view is gone, in which case nothing is updated.
		View view=getView();
		if(view!=null){
			updateDeliveryTime(view);
		}
	}

	@SuppressWarnings("unused") // Called via event bus
	public void onEvent(GroupOrderEvent event) {
		updateGroupOrderView();
	}
	
	@Override
	public void onClick(View v) {
		// The info page opens only while a listener is attached; the two dialog branches pass
		// their numeric arguments through unchanged.
		if(v.getId()==R.id.restaurantHeaderView){
			if(mRestaurantListener!=null){
				mRestaurantListener.showRestaurantInfoPage();
			}
		} else if(v.getId() == R.id.ribbon){
			ImageDialog imageDialog = ImageDialog.getInstance(4);
			imageDialog.show(getFragmentManager(), null);
		} else if(v.getId() == R.id.ribbbonBar){
			CreateGroupOrderPageDialog groupOrderPageDialog = CreateGroupOrderPageDialog.getInstance(3);
			groupOrderPageDialog.show(getFragmentManager(), null);
		}
	}
}
