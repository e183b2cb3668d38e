/*
 * Shows a restaurant's reviews in a dialog. The list starts with the reviews passed in, and more
 * pages are fetched from the server as the user scrolls to the end. getInstance packs the reviews,
 * the total available count and the vendor id into arguments, and onCreate reads them back.
 * onScroll calls loadMore when the last row comes into view while fewer reviews are held than are
 * available. mRequestInProgress keeps requests from overlapping until VendorsResponseListener
 * clears it.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.adapters.ReviewsAdapter;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaButton;
import com.taltavik.tastykhana.data.models.Review;
import com.taltavik.tastykhana.data.models.ServerAnswer;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetReviewsRequest;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ReviewsDialogFragment extends FPDialogFragment implements View.OnClickListener,
		AbsListView.OnScrollListener {

	public static final String TAG = "ReviewsDialogFragment";

	private static final String ARGUMENT_REVIEWS_KEY = "reveiws";

	private static final String ARGUMENT_AVALIBLE_KEY = "avalible_reviews";
	private static final String ARGUMENT_VENDOR_KEY = "vendor_id";
	/**
	 * Page size for each server request: at most 10 reviews are asked for per loadMore call.
	 */
	public static final int LIMIT = 10;

	private ArrayList<Review> mReviews;
	private int mVendorId;
	/**
	 * Total number of reviews the vendor has, compared with the number held to decide whether
	 * another page exists.
	 */
	private int mAvalibleCount;
	private ReviewsAdapter mAdapter;

	private ListView mListView;

	/**
	 * Loader row at the end of the list, shown until every available review is held.
	 */
	private View mFooter;

	@Override
	protected String getScreenName() {
		return "Restaurant Reviews Screen";
	}

	public static ReviewsDialogFragment getInstance(ArrayList<Review> reviews,
			int avalibleCount, int vendorId) {
		ReviewsDialogFragment fragment = new ReviewsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARGUMENT_REVIEWS_KEY, reviews);
		args.putInt(ARGUMENT_AVALIBLE_KEY, avalibleCount);
		args.putInt(ARGUMENT_VENDOR_KEY, vendorId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, getTheme());
		mReviews = getArguments().getParcelableArrayList(ARGUMENT_REVIEWS_KEY);
		mAvalibleCount = getArguments().getInt(ARGUMENT_AVALIBLE_KEY);
		mVendorId = getArguments().getInt(ARGUMENT_VENDOR_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_reviews, null);
		mListView = (ListView) view.findViewById(R.id.listViewReviews);
		FoodPandaButton backButton = (FoodPandaButton) view
				.findViewById(R.id.buttonBack);
		// The label shows the total count with locale grouping, for example 1234 becomes "1,234"
		// in a US locale.
		backButton.setCustomText(R.string.NEXTGEN_X_REVIEWS, NumberFormat
				.getNumberInstance().format(mAvalibleCount));
		backButton.setOnClickListener(this);
		mAdapter = new ReviewsAdapter(getActivity(), mReviews);
		mFooter = inflater.inflate(R.layout.restaurant_list_loader, mListView,
				false);
		// The footer is added before setAdapter and marked not selectable, so tapping the loader
		// row does nothing.
		mListView.addFooterView(mFooter, null, false);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonBack) {
			dismiss();
		}
	}

	/**
	 * Set when a page request starts and cleared by the response listener, so repeated scroll
	 * callbacks at the list end start only one request.
	 */
	boolean mRequestInProgress = false;

	public void loadMore() {
		mRequestInProgress = true;
		// The offset is the number of reviews currently in mReviews: with 10 held and LIMIT 10,
		// the request asks for reviews from index 10 onward.
		new GetReviewsRequest(mVendorId, LIMIT, mReviews.size(), null,
				new VendorsResponseListener()).start();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer. With 10 reviews plus the footer, first visible 5 and
		// 6 visible, 5 + 6 >= 11 means the end is reached.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (loadMore) {
			if (mAvalibleCount > mReviews.size()) {
				if (!mRequestInProgress) {
					loadMore();
				}
			} else {
				// Once all available reviews are held, the loader footer is taken off instead of
				// requesting more.
				mListView.removeFooterView(mFooter);
			}
		}
	}

	/**
	 * Receives the result of each page request started by loadMore.
	 */
	private class VendorsResponseListener implements
			VolleyListener<ServerAnswer<Review>> {

		@Override
		public void onResponse(ServerAnswer<Review> data) {
			// A non-empty page is appended and the flag cleared, so the next scroll to the end can
			// ask for the following page.
			if (data != null && data.getDataList() != null
					&& data.getDataList().size() > 0) {
				mAdapter.addItems(data.getDataList());
				mAdapter.notifyDataSetChanged();
				mRequestInProgress = false;
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Clearing the flag on error lets a later scroll to the end retry the same offset.
			mRequestInProgress = false;
		}

	}
}
