/*
 * Shows a restaurant's information page: logo, name, cuisines, rating, address, HTML description,
 * opening hours, payment types, a map and the first customer review. The vendor comes from the
 * shopping cart's current vendor, read in onCreate and read again in onActivityCreated if it was
 * missing. The static parts are filled in onCreateView, and a GetReviewsRequest is started there.
 * Its inner listener later shows either the first review or a "no reviews" message. Location and
 * map are filled in onActivityCreated, and the activity is finished when no vendor exists. The
 * read-more and add-review clicks open dialog fragments through the child fragment manager.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.FoodpandaApplication;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.FPClosedDialogActivity;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.PaymentType;
import com.taltavik.tastykhana.data.models.Review;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetReviewsRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class RestaurantDetailsFragment extends RestaurantFragment implements View.OnClickListener
{
    /**
     * Pattern for android.text.format.DateFormat: two-digit day and month, then the four-digit
     * year, separated by dots.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    private FoodPandaTextView mTextViewReviewNone;
    private FoodPandaTextView mTextViewReviewDateAndName;
    private FoodPandaTextView mTextViewReviewContent;
    private FoodPandaTextView mTextViewReviewReadMore;
    private RatingBar mRatingBarReview;
    private View mOpeningView;
    private View mReviewLayout;

    /**
     * Stays null until a review response with at least one entry arrives. Read-more only becomes
     * visible after that, so onReadMoreClicked always sees a loaded list.
     */
    private ArrayList<Review> mReviews;
    /**
     * Total count reported by the server, passed on to ReviewsDialogFragment. It stays 0 when no
     * reviews were returned.
     */
    private int mAvailableReviewsCount = 0;
    private Vendor mVendor;
    private RestaurantFragmentListener mMenuListener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity is the same object the base class stores in mRestaurantListener. The
        // cast throws ClassCastException if the activity does not implement the interface.
        mMenuListener = (RestaurantFragmentListener) getActivity();
        // Hides the default menu options on this page. RestaurantFragmentWithSearch turns them
        // back on in its onStart.
        mMenuListener.displayDefaultMenuOptions(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The vendor is needed before onCreateView, which fills the layout only when mVendor is
        // set. super.onCreate gets -1 from getVendorHeaderFrameId, so no header fragment is added
        // for this page.
        if (ShoppingCart.getInstance() != null) {
            mVendor = ShoppingCart.getInstance().getCurrentVendor();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Second attempt in case the cart had no vendor at onCreate. In that case loadData and the
        // reviews request were skipped, and only location and map get filled here.
        if (mVendor == null && ShoppingCart.getInstance() != null) {
            mVendor = ShoppingCart.getInstance().getCurrentVendor();
        }
        if (mVendor != null) {
            // getView() returns the layout from onCreateView, because onActivityCreated runs after
            // it.
            loadLocation(getView(), mVendor, savedInstanceState);
        } else {
            getActivity().finish();
        }
        // A closed vendor opens a separate dialog activity on top of this page; the page itself
        // still loads.
        if (mVendor != null && mVendor.getMetaData() != null
                && !mVendor.getMetaData().isOpened()) {
            // dialog activity
            final Intent i = new Intent(
                    FoodpandaApplication.getAppContext(),
                    FPClosedDialogActivity.class);
            Bundle intentData = new Bundle();
            // The dialog activity receives the vendor name under this key.
            intentData.putString("FP_restaurant_name",
                    mVendor.getName());
            i.putExtras(intentData);
            // NEW_TASK is required because the activity is started from the application context
            // rather than an Activity. SINGLE_TOP and REORDER_TO_FRONT let an existing instance be
            // reused instead of being stacked again.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            FoodpandaApplication.getAppContext().startActivity(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View reviewMainLayout = inflater.inflate(R.layout.fragment_restaurant_details, container, false);
        mTextViewReviewNone = (FoodPandaTextView) reviewMainLayout.findViewById(R.id.textViewReviewNone);
        mTextViewReviewDateAndName = (FoodPandaTextView) reviewMainLayout.findViewById(R.id.textViewReviewDateAndName);
        mRatingBarReview = (RatingBar) reviewMainLayout.findViewById(R.id.ratingBarReview);
        mTextViewReviewContent = (FoodPandaTextView) reviewMainLayout.findViewById(R.id.textViewReviewContent);
        mTextViewReviewReadMore = (FoodPandaTextView) reviewMainLayout.findViewById(R.id.textViewReviewReadMore);
        // Kept in a field so loadOpeningHours, called from loadData, can toggle it. It must
        // therefore be found before loadData runs.
        mOpeningView = (LinearLayout) reviewMainLayout.findViewById(R.id.openingHoursLayout);
        mReviewLayout = (LinearLayout) reviewMainLayout.findViewById(R.id.reviewLayout);
        // Clicks go to onClick, which dispatches by view id.
        mTextViewReviewReadMore.setOnClickListener(this);

        if (mVendor != null)
        {
            loadData(reviewMainLayout, inflater);
            loadPaymentTypes(reviewMainLayout, inflater);
            // Reviews arrive asynchronously in VendorsResponseListener, after the static data
            // above is already shown.
            new GetReviewsRequest(mVendor.getId(), 10, 0, this, new VendorsResponseListener()).start();
        }

        return reviewMainLayout;
    }

    private void loadData(View mainLayout, LayoutInflater inflater)
    {
        // The same logo URL feeds both the header image and the logo image. A null or empty URL
        // hides the whole image container instead.
        String imagePath = mVendor.getLogoUrl();
        if (!TextUtils.isEmpty(imagePath)) {
            // load header picture
            FPImageView imageViewVendorHeader = (FPImageView) mainLayout.findViewById(R.id.imageViewVendorHeader);
            imageViewVendorHeader.loadUrl(imagePath);

            // load vendor logo
            FPImageView imageViewVendorLogo = (FPImageView) mainLayout.findViewById(R.id.imageViewVendorLogo);
            imageViewVendorLogo.loadUrl(imagePath);
        } else {
            mainLayout.findViewById(R.id.containerVendorImage).setVisibility(View.GONE);
        }

        // load title
        FoodPandaTextView textViewVendorTitle = (FoodPandaTextView) mainLayout.findViewById(R.id.textViewVendorTitle);
        textViewVendorTitle.setText(mVendor.getName());

        // load cuisines
        FoodPandaTextView textViewVendorCuisines = (FoodPandaTextView) mainLayout.findViewById(R.id.textViewVendorCuisines);
        String cuisinesAsString = mVendor.getCuisinesAsString();
        if (TextUtils.isEmpty(cuisinesAsString)) {
            textViewVendorCuisines.setVisibility(View.GONE);
        } else {
            textViewVendorCuisines.setVisibility(View.VISIBLE);
            textViewVendorCuisines.setText(cuisinesAsString);
        }

        // load rating
        RatingBar ratingBar = (RatingBar) mainLayout.findViewById(R.id.ratingBar);
        ratingBar.setRating((float) mVendor.getRating());

        // load number of reviews
        final FoodPandaTextView textViewNumberOfReviews = (FoodPandaTextView) mainLayout.findViewById(R.id.textViewNumberOfReviews);
        // The count is formatted with the default locale's grouping, so 1234 becomes "1,234" in an
        // English locale.
        textViewNumberOfReviews.setCustomText(R.string.NEXTGEN_X_REVIEWS, NumberFormat.getNumberInstance().format(mVendor.getRatingCount()));

        // load address
        FoodPandaTextView textViewAddress = (FoodPandaTextView) mainLayout.findViewById(R.id.textViewAddress);
        // getAddress builds the same string that loadLocation later puts into textViewLocation.
        textViewAddress.setText(getAddress());

        // load description
        FoodPandaTextView textViewDescription = (FoodPandaTextView) mainLayout.findViewById(R.id.textViewDescription);
        if (TextUtils.isEmpty(mVendor.getDescription())) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setVisibility(View.VISIBLE);
            // The description is HTML and is rendered with Html.fromHtml rather than shown as raw
            // markup.
            textViewDescription.setText(Html.fromHtml(mVendor.getDescription()));
        }

        // load opening hours
        loadOpeningHours(mainLayout);

        // load where is the restaurant text
        FoodPandaTextView textViewWhereis = (FoodPandaTextView) mainLayout.findViewById(R.id.textViewWhereIs);
        textViewWhereis.setCustomText(R.string.NEXTGEN_WHERE_RESTAURANT, mVendor.getName());

        // load add review button
        FoodPandaButton buttonReviewAdd = (FoodPandaButton) mainLayout.findViewById(R.id.buttonReviewAdd);
        // The click listener is attached only when the button is visible, so onAddReviewClicked
        // runs only for logged-in users.
        if (ConfigurationStore.isUserLoggedIn())
        {
            buttonReviewAdd.setVisibility(View.VISIBLE);
            buttonReviewAdd.setOnClickListener(this);
        }
        else
        {
            buttonReviewAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the schedule string as given by the vendor's metadata. A missing vendor, metadata or
     * schedule hides the whole opening-hours block.
     */
    private void loadOpeningHours(View reviewMainLayout)
    {
        if (mVendor != null && mVendor.getMetaData() != null
                && mVendor.getMetaData().getSchedule() != null)
        {
            mOpeningView.setVisibility(View.VISIBLE);
            FoodPandaTextView textViewOpeningHours = (FoodPandaTextView) reviewMainLayout.findViewById(R.id.textViewOpeningHours);
            textViewOpeningHours.setText(mVendor.getMetaData().getSchedule());
        }
        else
        {
            mOpeningView.setVisibility(View.GONE);
        }
    }

    private void loadPaymentTypes(View mainLayout, LayoutInflater inflater)
    {
        // A null payment type list leaves this container empty.
        ViewGroup viewGroupPaymentTypes = (ViewGroup) mainLayout.findViewById(R.id.containerPaymentTypes);
        if (mVendor.getPaymentTypes() != null) {
            int count = 0;
            for (PaymentType paymentType : mVendor.getPaymentTypes()) {
                ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.adapter_payment_type, viewGroupPaymentTypes, false);
                // Only the first cell gets the bordered background. With three payment types, cell
                // one is bordered and cells two and three keep the layout's default.
                if (count == 0) {
                    cell.setBackgroundResource(R.drawable.white_bkg_bordered);
                }
                count++;

                FoodPandaTextView textViewPaymentMethod = (FoodPandaTextView) cell.findViewById(R.id.textViewPaymentType);
                FPImageView imageViewPaymentMethod = (FPImageView) cell.findViewById(R.id.imageViewPaymentType);

                // The file name is passed straight to forceLoadUrl as the image source.
                imageViewPaymentMethod.forceLoadUrl(paymentType.getFilename());
                textViewPaymentMethod.setText(paymentType.getName());
                viewGroupPaymentTypes.addView(cell);
            }
        }
    }

    /**
     * Precondition: mReviews holds at least one entry, which onResponse checks before calling
     * this.
     */
    private void showFirstReview()
    {
        Review review = mReviews.get(0);
        mReviewLayout.setVisibility(View.VISIBLE);
        // An empty comment leaves the content view as the layout defines it, while date, name and
        // rating are still shown.
        if (!TextUtils.isEmpty(review.getComment())) {
            mTextViewReviewContent.setVisibility(View.VISIBLE);
            mTextViewReviewContent.setText(review.getComment());
        }
        mTextViewReviewDateAndName.setVisibility(View.VISIBLE);
        mRatingBarReview.setVisibility(View.VISIBLE);
        mTextViewReviewDateAndName.setText(DateFormat.format(DATE_FORMAT, review.getDate()) + " - " + review.getCustomerName());
        mRatingBarReview.setRating(review.getRating());
        // Read-more appears only when more than one review was loaded, because the first one is
        // already on screen.
        if (mReviews.size() > 1) {
            mTextViewReviewReadMore.setVisibility(View.VISIBLE);
            mTextViewReviewReadMore.setFontToBold();
        }
    }

    private void showNoReview()
    {
        mReviewLayout.setVisibility(View.VISIBLE);
        mTextViewReviewNone.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the city name, postcode and HTML-stripped street address with ", " separators,
     * skipping empty parts. For example, city "Town", postcode "123" and address "Main St" give
     * "Town, 123, Main St".
     */
    private String getAddress()
    {
        String address = "";

        if (mVendor.getCity() != null) {
            address = mVendor.getCity().getName();
        }
        if (!TextUtils.isEmpty(mVendor.getPostcode())) {
            address += ", " + mVendor.getPostcode();
        }
        if (!TextUtils.isEmpty(mVendor.getAddress())) {
            address += ", " + Html.fromHtml(mVendor.getAddress());
        }

        return address;
    }

    private class VendorsResponseListener implements VolleyListener<ServerAnswer<Review>>
    {
        @Override
        public void onResponse(ServerAnswer<Review> response)
        {
            // A null answer, a null list and an empty list all fall back to the "no reviews"
            // message, as does a network error below.
            if (response != null && response.getDataList() != null && response.getDataList().size() > 0) {
                mReviews = response.getDataList();
                mAvailableReviewsCount = response.getAvailableCount();
                showFirstReview();
            } else {
                showNoReview();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            showNoReview();
        }
    }

    @Override
    public String getTitle(Context context)
    {
        // The title is the translated NEXTGEN_INFO string. mTitleListener comes from the base
        // class.
        return TranslationUtils.getInstance().loadString(context, null,
                mTitleListener, R.string.NEXTGEN_INFO);
    }

    @Override
    protected String getScreenName()
    {
        return "Restaurant Information Screen";
    }

    @Override
    protected int getVendorHeaderFrameId()
    {
        // return -1 because vendor details page should not contain the header
        return -1;
    }

    /**
     * Never called for this page: the base class adds the header, and so calls this, only for
     * frame ids above 0.
     */
    @Override
    protected void onHeaderFragmentAdded(RestaurantHeaderFragment restaurantHeaderFragment)
    {
    }

    @Override
    public void onClick(View v)
    {
        // Only the read-more text and the add-review button register this listener.
        switch (v.getId())
        {
            case R.id.textViewReviewReadMore:
                onReadMoreClicked();
                break;

            case R.id.buttonReviewAdd:
                onAddReviewClicked();
                break;
        }
    }

    private void onAddReviewClicked() {
        // The child fragment manager ties the dialog to this fragment's lifecycle.
        final FragmentManager fm = getChildFragmentManager();
        showDialogFragment(AddReviewDialogFragment.getInstance(mVendor.getId()),
                AddReviewDialogFragment.TAG, fm);
    }

    private void onReadMoreClicked()
    {
        final FragmentManager fm = getChildFragmentManager();
        // Hands over the already loaded reviews and the server's total count, so the dialog can
        // start from them.
        showDialogFragment(ReviewsDialogFragment.getInstance(mReviews,
                mAvailableReviewsCount, mVendor.getId()), "ReviewsDialogFragment", fm);
    }

    private void loadLocation(View mainLayout, Vendor vendor, Bundle savedInstanceState)
    {
        if (vendor != null) {
            FoodPandaTextView textViewLocation = (FoodPandaTextView) mainLayout.findViewById(R.id.textViewLocation);
            textViewLocation.setText(getAddress());

            // The map is added only when both coordinates are present. Otherwise the map container
            // keeps its layout visibility.
            if (vendor.getLongitude() != null && vendor.getLatitude() != null) {
                loadGoogleMap(mainLayout, vendor, savedInstanceState);
            }
        }
    }

    private void loadGoogleMap(View mainLayout, Vendor restaurant,
                               Bundle savedInstanceState) {
        if (restaurant != null) {
            if (savedInstanceState == null) {
                // Only create the mapFragment if the fragment is created the
                // first time (not when restored from a saved state)
                VendorMapFragment mapFragment = VendorMapFragment
                        .getInstance(restaurant);

                addInnerFragment(R.id.containerMapFragment, mapFragment,
                        false);
            }

            // After a restore the fragment manager re-adds the saved map fragment itself, so the
            // container is made visible in both cases.
            mainLayout.findViewById(R.id.containerMapFragment).setVisibility(
                    View.VISIBLE);
        }
    }
}
