/*
 * Shows vendor reviews, one row per review, with the date and customer name, the rating, and the
 * title and comment, hiding either of the last two when it is empty. The list given to the
 * constructor is kept and appended to, so it grows as more pages are loaded. Row views are cached
 * in a holder.
 */
package com.taltavik.tastykhana.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.Review;

import java.util.ArrayList;
import java.util.List;

/**
 * Vendor reviews: date and customer name, rating, title and comment, as in the restaurant
 * details.
 * Pages added later go into the same list the adapter was given, so its size is the paging
 * offset for the owner.
 */
public class ReviewsAdapter extends BaseAdapter {

    /**
     * Two-digit day and month with a four-digit year, separated by dots.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Used only to inflate rows.
     */
    private final Context mContext;
    /**
     * The caller's list, not a copy; appended pages also appear in it.
     */
    private final ArrayList<Review> mReviews;

    public ReviewsAdapter(Context context, ArrayList<Review> reviews) {
        mContext = context;
        mReviews = reviews;
    }

    /**
     * Appends without notifying; the new rows show at the next notifyDataSetChanged.
     */
    public void addItems(List<Review> reviews) {
        mReviews.addAll(reviews);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mReviews != null ? mReviews.size() : 0;
    }

    @Override
    public Review getItem(int position) {
        return mReviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, which stays valid because pages are only appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // The views are looked up once per new row and kept on it.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_review, parent, false);
            holder = new ViewHolder();
            holder.mDateAndName = (TextView) view.findViewById(R.id.textViewReviewDateAndName);
            holder.mRating = (RatingBar) view.findViewById(R.id.ratingBarReview);
            holder.mTitle = (TextView) view.findViewById(R.id.textViewReviewTitle);
            holder.mContent = (TextView) view.findViewById(R.id.textViewReviewContent);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Review review = getItem(position);
        // The row reads "date - name", with the date in DATE_FORMAT.
        holder.mDateAndName.setText(DateFormat.format(DATE_FORMAT, review.getDate()) + " - " + review.getCustomerName());
        holder.mRating.setRating(review.getRating());
        // A review without a title or comment shows no empty line for it.
        if (TextUtils.isEmpty(review.getTitle())) {
            holder.mTitle.setVisibility(View.GONE);
        } else {
            // Set back to visible because a recycled row may have hidden it for a review with no
            // title.
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(review.getTitle());
        }
        if (TextUtils.isEmpty(review.getComment())) {
            holder.mContent.setVisibility(View.GONE);
        } else {
            // Same reset for the comment as for the title above.
            holder.mContent.setVisibility(View.VISIBLE);
            holder.mContent.setText(review.getComment());
        }
        return view;
    }

    private static class ViewHolder {
        TextView mDateAndName;
        RatingBar mRating;
        TextView mTitle;
        TextView mContent;
    }
}
