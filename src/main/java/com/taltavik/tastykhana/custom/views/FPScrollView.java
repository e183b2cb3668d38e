/*
 * A ScrollView that lets one listener see touch start and end and claim vertical over-scroll
 * before the ScrollView applies it. On versions Utils.isOldVersion reports as old, pulls made
 * while scrolled to the top are measured from onTouchEvent as well.
 */
package com.taltavik.tastykhana.custom.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.taltavik.tastykhana.utils.Utils;

/**
 * ScrollView that reports over-scroll events and the start and end of touches
 * to a listener, which may consume the over-scroll.
 */
public class FPScrollView extends ScrollView {

	/**
	 * Scroll listener.
	 */
	public interface OnScrollListener {

		/**
		 * Returning true consumes the scroll, and the ScrollView does not apply it.
		 */
		boolean onOverScroll(int deltaY, int scrollY);

		void onTouchStarted();

		void onTouchStopped();

	}

	private OnScrollListener mListener;

	public FPScrollView(final Context context) {
		super(context);
	}

	public FPScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public FPScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Y of the last ACTION_DOWN received while scrolled to the top. The old-version path measures
	 * pull distance from it.
	 */
	private float mDownY;

	public void setListener(final OnScrollListener listener) {
		mListener = listener;
	}

	/**
	 * Start and stop are reported only for ACTION_DOWN and ACTION_UP, not for cancel. On old
	 * versions at the top, deltaY is mDownY minus the current Y. For example, down at 100 and
	 * finger at 160 gives -60, a downward pull. If the listener consumes it, true is returned
	 * without calling super.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean result = true;
		if (mListener != null) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				mListener.onTouchStopped();
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				mListener.onTouchStarted();
			}
		}
		if (Utils.isOldVersion()) {
			boolean onTop = false;
			if (this.getScrollY() == 0) {
				onTop = true;
			}
			if (onTop) {
				switch (ev.getAction()) {

				case MotionEvent.ACTION_DOWN:
					mDownY = ev.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					int deltaY = (int) (-ev.getY() + mDownY);
					if (checkScroll(deltaY, this.getScrollY())) {
						return result;
					}
					break;
				case MotionEvent.ACTION_UP:
					break;
				}
			}
		}
		result = super.onTouchEvent(ev);
		return result;
	}

	/**
	 * Without a listener nothing is consumed.
	 */
	private boolean checkScroll(int deltaY, int scrollY) {
		boolean isScrollHandled = false;
		if (mListener != null) {
			isScrollHandled = mListener.onOverScroll(deltaY, scrollY);
		}
		return isScrollHandled;
	}

	/**
	 * The listener gets the delta first. When it returns true, super is skipped and true is
	 * returned, so the ScrollView does not move.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		return checkScroll(deltaY, scrollY) || super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
				scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
}
