/*
 * Shows a rating bar with title and comment fields inside a dialog. OK checks the input in order
 * and, if it passes, sends a PostReviewRequest that carries the customer's first name and id from
 * ConfigurationStore, the vendor id from the arguments, both texts and the rounded rating. A
 * successful answer shows a toast and closes the dialog when it is still attached; Cancel closes
 * it at once.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.InputDialogFragment;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.custom.views.FoodPandaEditText;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.PostReviewRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.Utils;

import java.util.TreeMap;

/**
 * Dialog in which a logged-in customer rates a vendor and writes a review; it is sent under the
 * customer's first name and id.
 */
public class AddReviewDialogFragment extends InputDialogFragment implements View.OnClickListener {

    public static final String TAG = "AddReviewDialogFragment";

    /**
     * Holds the vendor the review is sent for; it is read only when the request is built.
     */
    private static final String ARGUMENT_VENDOR_KEY = "vendor_id";

    private RatingBar mRatingBar;
    private FoodPandaEditText mEditTextTitle;
    private FoodPandaEditText mEditTextComment;

    public static AddReviewDialogFragment getInstance(int vendorId) {
        AddReviewDialogFragment fragment = new AddReviewDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_VENDOR_KEY, vendorId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar and keeps the current theme.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_add_review, container, false);
        mRatingBar = (RatingBar) view.findViewById(R.id.ratingBarReview);
        mEditTextTitle = (FoodPandaEditText) view.findViewById(R.id.editTextTitle);
        mEditTextComment = (FoodPandaEditText) view.findViewById(R.id.editTextComment);
        mEditTextTitle.setCustomHint(R.string.NEXTGEN_REVIEW_TITLE);
        mEditTextComment.setCustomHint(R.string.NEXTGEN_REVIEW_COMMENT);
        view.findViewById(R.id.buttonOk).setOnClickListener(this);
        view.findViewById(R.id.buttonCancel).setOnClickListener(this);
        return view;
    }

    private void onOkClicked() {
        // The bar may give fractions; Math.round rounds half up, so 2.5 becomes 3 and 0.4 becomes
        // 0, which the next check rejects.
        int rating = Math.round(mRatingBar.getRating());
        // The rating is checked before the comment, so only one message shows at a time; the title
        // is never required.
        if (rating <= 0) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_SELECT_RATING);
        } else if (mEditTextComment.getText().toString().trim().length() == 0) {
            mEditTextComment.setCustomError(R.string.NEXTGEN_ERROR_REQUIRED_DATA_MISSING);
        } else {
            // Without stored customer data, the name and id are sent as null.
            TreeMap<String, String> customer = ConfigurationStore.getCustomerData();
            String name = customer != null ? customer.get("first_name") : null;
            String id = customer != null ? customer.get("id") : null;
            // The host activity has to implement FPLoadingListener, because the cast is unchecked.
            new PostReviewRequest(new AddReviewListener(), (Listeners.FPLoadingListener) getActivity(), name, id,
                    getArguments().getInt(ARGUMENT_VENDOR_KEY), mEditTextTitle.getText().toString(),
                    mEditTextComment.getText().toString(), rating).withLoadingForced().start();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.buttonOk:
                onOkClicked();
                break;
            case R.id.buttonCancel:
                dismiss();
                break;
        }
    }

    private class AddReviewListener implements VolleyListener<Void> {
        @Override
        public void onResponse(Void response) {
            Utils.showToast(getActivity(), R.string.NEXTGEN_REVIEW_SENT);
            // The answer can arrive after the dialog has closed or while it is being removed;
            // dismissing with state loss allowed also works after the activity has saved its
            // state.
            if (isAdded() && !isRemoving()) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }
}
