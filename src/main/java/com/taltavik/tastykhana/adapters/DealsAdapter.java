/*
 * Lists vendor deals, each row showing the deal's name, description and image. setDeals swaps in
 * the list that getCount, getItem and getView read. Each row reuses its child views through a
 * ViewHolder stored in the view's tag.
 */
package com.taltavik.tastykhana.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.vendors.Deal;

import java.util.ArrayList;

public class DealsAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Null until setDeals is called, and getCount reports 0 until then.
	 */
	private ArrayList<Deal> mDiscounts;


	public DealsAdapter(Context context) {
		super();
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mDiscounts != null ? mDiscounts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mDiscounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater
					.inflate(R.layout.adapter_deals, parent, false);
			holder.mTextViewDescription = (FoodPandaTextView) view
					.findViewById(R.id.textViewDescription);
			holder.mTextViewTitle = (FoodPandaTextView) view
					.findViewById(R.id.textViewTitle);
			holder.mImageView = (FPImageView) view
					.findViewById(R.id.imageView);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Deal dis = mDiscounts.get(position);
		// Each text field is hidden when null and made visible again otherwise, since a recycled
		// row may still be hidden from an earlier deal.
		if (dis.getDescription() != null) {
			holder.mTextViewDescription.setText(dis.getDescription());
			holder.mTextViewDescription.setVisibility(View.VISIBLE);
		} else {
			holder.mTextViewDescription.setVisibility(View.GONE);
		}
		if (dis.getName() != null) {
			holder.mTextViewTitle.setText(dis.getName());
			holder.mTextViewTitle.setVisibility(View.VISIBLE);
		} else {
			holder.mTextViewTitle.setVisibility(View.GONE);
		}

		String imagePath = dis.getFileName();

		// The deal's file name goes straight to loadUrl together with the normal_icon drawable.
		holder.mImageView.loadUrl(imagePath, R.drawable.normal_icon);

		return view;
	}

	/**
	 * Stores the reference without calling notifyDataSetChanged, so a list already on screen keeps
	 * its old rows until it is notified.
	 */
	public void setDeals(ArrayList<Deal> deals) {
		this.mDiscounts = deals;
	}

	private class ViewHolder {
		FoodPandaTextView mTextViewDescription;
		FoodPandaTextView mTextViewTitle;
		FPImageView mImageView;
	}
}
