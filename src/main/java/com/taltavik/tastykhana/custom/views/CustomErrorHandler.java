/*
 * Shows an error or success message in a small text view right below a given view, and restyles
 * that view to match the state. The message view is inflated and inserted into the view's
 * LinearLayout parent on first use. A horizontal parent gets a new vertical wrapper so the message
 * can sit under the view. State is a single message plus a success/error flag, which every display
 * path funnels through setErrorTextViewValues. Message resource ids are resolved through
 * TranslationUtils, whose listener calls back into displayError(String). getState and
 * updateUsingSavedState carry that state across recreation.
 */
package com.taltavik.tastykhana.custom.views;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.ErrorMessageListener;
import com.taltavik.tastykhana.data.models.ErrorHandlerState;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils.TranslationListener;
import com.taltavik.tastykhana.utils.Utils;

public class CustomErrorHandler implements ErrorMessageListener {

	private static final int DEFAULT_ERROR_BKG = R.drawable.edit_text_error_bkg;
	private static final int SUCCESS_BKG = R.drawable.edit_text_success_bkg;

	/**
	 * Background used for the error state. It can be replaced through setErrorBkgResource and is
	 * saved and restored with the state.
	 */
	private int mErrorBkgResource = R.drawable.edit_text_error_bkg;

	private TextView mErrorTextView;
	private View mOriginalView;
	/**
	 * Background captured at construction. setNormalBackground puts it back when the message is
	 * cleared, so the handler must be created before anything restyles the view.
	 */
	private Drawable mEditTextNormalBkg;

	private String mCustomMessage;
	/**
	 * Decides whether mCustomMessage is read as a success or an error text. It starts as success
	 * with a null message, so the first displayError call switches the mode.
	 */
	private boolean mIsCustomMessageSuccess = true;
	/**
	 * Original bottom margin of the view, held while a message is visible. The stashed flag keeps
	 * repeated shows from overwriting it with the zeroed value.
	 */
	private int mBottomMargin;
	private boolean mBottomMarginStashed;

	/**
	 * Receives the string for a resource id given to displayError(int) and shows it as an error.
	 */
	private TranslationListener mErrorMessageListener = new TranslationListener() {

		@Override
		public void onStringTranslated(String translatedString) {
			displayError(translatedString);
		}
	};

	public CustomErrorHandler(View originalView) {
		mOriginalView = originalView;
		mEditTextNormalBkg = mOriginalView.getBackground();
	}

	/**
	 * Copies the saved fields first, then routes through the normal success or error path, which
	 * attaches the message view if one is needed. Because the message and flag already match,
	 * those calls skip their own update, so the explicit setErrorTextViewValues below is what
	 * actually applies the styling.
	 */
	public void updateUsingSavedState(ErrorHandlerState savedState) {
		if (savedState != null) {
			this.mErrorBkgResource = savedState.errorBkgResource;
			this.mIsCustomMessageSuccess = savedState.isMessageSuccess;
			this.mCustomMessage = savedState.customMessage;
			if (mIsCustomMessageSuccess) {
				onSuccessUpdate(mCustomMessage);
			} else {
				displayError(mCustomMessage);
			}
			setErrorTextViewValues();
		}
	}

	/**
	 * Copies LinearLayout params so the wrapper can take the view's place. Below KitKat the copy
	 * constructor for this type is unavailable, so width, height, margins, gravity and weight are
	 * copied by hand.
	 */
	@SuppressLint("NewApi")
	private static LayoutParams duplicateLayoutParams(LayoutParams params) {
		LayoutParams newParams = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			newParams = new LayoutParams(params.width, params.height);
			newParams.bottomMargin = params.bottomMargin;
			newParams.gravity = params.gravity;
			newParams.leftMargin = params.leftMargin;
			newParams.rightMargin = params.rightMargin;
			newParams.topMargin = params.topMargin;
			newParams.weight = params.weight;
		} else {
			newParams = new LayoutParams(params);
		}
		return newParams;
	}

	/**
	 * Only LinearLayout parents are handled; with any other parent mErrorTextView stays null and
	 * later display calls change state but draw nothing. A vertical parent gets the message as a
	 * sibling after the view. A horizontal parent gets a vertical wrapper that takes a copy of the
	 * view's params, so it occupies the view's slot.
	 */
	private void tryAddingErrorTextView(final View originalView) {
		if (originalView != null && originalView.getParent() instanceof LinearLayout) {
			final LinearLayout linearLayout = (LinearLayout) originalView.getParent();
			if (linearLayout.getOrientation() == LinearLayout.VERTICAL) {
				mErrorTextView = createErrorTextView(linearLayout, true, originalView);
			} else if (linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
				final LinearLayout layout = new LinearLayout(originalView.getContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				final LinearLayout.LayoutParams localParams = (LayoutParams) originalView.getLayoutParams();
				layout.setLayoutParams(duplicateLayoutParams(localParams));
				mErrorTextView = createErrorTextView(layout, false, originalView);

				// The reparenting is posted rather than done inline. The view drops its weight and
				// margins and takes MATCH_PARENT width, since the wrapper now carries the weight
				// and margins. Its old index is reused so the wrapper lands in the same position.
				linearLayout.post(new Runnable() {

					@Override
					public void run() {
						final int pos = linearLayout.indexOfChild(originalView);
						if (localParams.weight != 0f) {
							localParams.weight = 0f;
							localParams.width = LayoutParams.MATCH_PARENT;
						}
						localParams.bottomMargin = 0;
						localParams.leftMargin = 0;
						localParams.rightMargin = 0;
						localParams.topMargin = 0;

						linearLayout.removeView(originalView);
						layout.addView(originalView, 0);
						originalView.setLayoutParams(localParams);
						linearLayout.addView(layout, pos);
					}
				});
			}

			// Applies the current message to the new text view at once, even though its insertion
			// into the hierarchy is still queued.
			setErrorTextViewValues();
		}
	}

	/**
	 * Inflates with the parent only to obtain matching layout params, without attaching. The
	 * message view copies the original's left padding so the texts line up. If the original is not
	 * yet a child when the runnable runs, indexOfChild gives -1 and the message goes to index 0.
	 * In the wrapper case the original is later added at 0 ahead of it, so either order ends as
	 * view then message.
	 */
	private static TextView createErrorTextView(final ViewGroup parent, final boolean useLocalMargins,
			final View originalView) {
		final TextView errorView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.error_view,
				parent, false);
		errorView.setPadding(originalView.getPaddingLeft(), errorView.getPaddingTop(), errorView.getPaddingRight(),
				errorView.getPaddingBottom());
		errorView.setId(Utils.generateLocalViewId(null));
		parent.post(new Runnable() {

			@Override
			public void run() {
				int pos = parent.indexOfChild(originalView);
				MarginLayoutParams params = (MarginLayoutParams) errorView.getLayoutParams();
				// Only a vertical parent needs the original's side and bottom margins copied. In
				// the wrapper case those margins are carried by the wrapper.
				if (useLocalMargins) {
					params.leftMargin = ((MarginLayoutParams) originalView.getLayoutParams()).leftMargin;
					params.bottomMargin = ((MarginLayoutParams) originalView.getLayoutParams()).bottomMargin;
					params.rightMargin = ((MarginLayoutParams) originalView.getLayoutParams()).rightMargin;
				}
				parent.addView(errorView, pos + 1, params);
			}
		});
		return errorView;
	}

	/**
	 * A positive id is loaded through TranslationUtils and delivered to mErrorMessageListener.
	 * Zero or a negative value clears the message, the same as displayError(null).
	 */
	@Override
	public void displayError(int errorMessage) {
		if (errorMessage > 0) {
			TranslationUtils.getInstance().loadString(mOriginalView.getContext(), null, mErrorMessageListener,
					errorMessage);
		} else {
			displayError(null);
		}
	}

	@Override
	public void displayError(String errorMessage) {
		if (mErrorTextView == null && !TextUtils.isEmpty(errorMessage)) {
			// the error view is attached lazily, the first time a message is shown
			tryAddingErrorTextView(mOriginalView);
		}
		// Leaving success mode resets the message so the equality check below cannot skip the
		// restyle. For example, success "OK" followed by error "OK" would otherwise match and keep
		// the green styling.
		if (mIsCustomMessageSuccess) {
			mIsCustomMessageSuccess = false;
			mCustomMessage = null;
		}
		if (!TextUtils.equals(mCustomMessage, errorMessage)) {
			mCustomMessage = errorMessage;
			setErrorTextViewValues();
		}
	}

	/**
	 * Called only from setErrorTextViewValues after its null check, so mErrorTextView is non-null
	 * here.
	 */
	private void setErrorViewVisible(boolean visible) {
		if (visible) {
			mErrorTextView.setVisibility(View.VISIBLE);
			MarginLayoutParams params = (MarginLayoutParams) mOriginalView.getLayoutParams();
			// The view's bottom margin is stashed once and zeroed so the message sits right under it;
			// hiding puts it back.
			if (!mBottomMarginStashed) {
				mBottomMargin = params.bottomMargin;
				mBottomMarginStashed = true;
			}
			params.bottomMargin = 0;
			mOriginalView.setLayoutParams(params);
		} else {
			mErrorTextView.setVisibility(View.GONE);
			MarginLayoutParams params = (MarginLayoutParams) mOriginalView.getLayoutParams();
			if (mBottomMarginStashed) {
				params.bottomMargin = mBottomMargin;
				mBottomMarginStashed = false;
			}
			mOriginalView.setLayoutParams(params);
		}
	}

	/**
	 * Picks one of three looks. An empty or null message hides the view, restores the original
	 * background and clears all compound drawables. A success message gets green text, the success
	 * background and the accepted icon. An error gets red text, mErrorBkgResource and the error
	 * icon.
	 */
	private void setErrorTextViewValues() {
		if (mErrorTextView != null) {
			if (TextUtils.isEmpty(mCustomMessage)) {
				setErrorViewVisible(false);
				setNormalBackground();
				if (mOriginalView instanceof TextView) {
					((TextView) mOriginalView).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			} else if (mIsCustomMessageSuccess) {
				setErrorViewVisible(true);
				mErrorTextView.setText(mCustomMessage);
				mErrorTextView.setTextColor(mOriginalView.getResources().getColor(R.color.normal_green));
				setBackgroundResource(SUCCESS_BKG);
				if (mOriginalView instanceof TextView) {
					((TextView) mOriginalView)
							.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_accepted, 0);
				}
			} else {
				setErrorViewVisible(true);
				mErrorTextView.setText(mCustomMessage);
				mErrorTextView.setTextColor(mOriginalView.getResources().getColor(R.color.red_error_edit_text));

				setBackgroundResource(mErrorBkgResource);
				if (mOriginalView instanceof TextView) {
					((TextView) mOriginalView).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error_edit_text,
							0);
				}
			}
		}
	}

	/**
	 * Padding is read before and reapplied after the background change, because setting a
	 * background can replace the view's padding with the drawable's own.
	 */
	private void setBackgroundResource(int resource) {
		final int bottom = mOriginalView.getPaddingBottom();
		final int top = mOriginalView.getPaddingTop();
		final int left = mOriginalView.getPaddingLeft();
		final int right = mOriginalView.getPaddingRight();

		mOriginalView.setBackgroundResource(resource);
		mOriginalView.setPadding(left, top, right, bottom);
	}

	@SuppressLint("NewApi")
	private void setNormalBackground() {
		final int bottom = mOriginalView.getPaddingBottom();
		final int top = mOriginalView.getPaddingTop();
		final int left = mOriginalView.getPaddingLeft();
		final int right = mOriginalView.getPaddingRight();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mOriginalView.setBackgroundDrawable(mEditTextNormalBkg);
		} else {
			mOriginalView.setBackground(mEditTextNormalBkg);
		}
		mOriginalView.setPadding(left, top, right, bottom);
	}

	public String getCustomError() {
		// Returns the message only in success mode; while an error is shown this is null.
		return mIsCustomMessageSuccess ? mCustomMessage : null;
	}

	public boolean isCustomMessageSuccess() {
		return this.mIsCustomMessageSuccess;
	}

	/**
	 * Removes a previously attached message view from its parent before adopting the caller's
	 * view. The current message is then applied to the new view immediately.
	 */
	public void setErrorTextView(TextView errorTextView) {
		if (mErrorTextView != null) {
			((ViewGroup) mErrorTextView.getParent()).removeView(mErrorTextView);
		}
		this.mErrorTextView = errorTextView;
		setErrorTextViewValues();
	}

	public void setErrorBkgResource(int errorBkgResource) {
		this.mErrorBkgResource = errorBkgResource;
		setErrorTextViewValues();
	}

	/**
	 * Unlike displayError, the state changes only when a message view exists. So with a
	 * non-LinearLayout parent, success updates are ignored entirely.
	 */
	public void onSuccessUpdate(String successMsg) {
		if (mErrorTextView == null && !TextUtils.isEmpty(successMsg)) {
			// the message view is attached lazily, the first time a message is shown
			tryAddingErrorTextView(mOriginalView);
		}
		if (mErrorTextView != null) {// no message view could be attached otherwise
			// Entering success mode resets the message for the same reason as in displayError: an
			// equal text must still trigger the restyle.
			if (!mIsCustomMessageSuccess) {
				mIsCustomMessageSuccess = true;
				mCustomMessage = null;
			}
			if (!TextUtils.equals(successMsg, mCustomMessage)) {
				mCustomMessage = successMsg;
				setErrorTextViewValues();
			}
		}
	}

	/**
	 * Snapshot of the three fields that updateUsingSavedState reads back.
	 */
	public ErrorHandlerState getState() {
		return new ErrorHandlerState(mErrorBkgResource, mCustomMessage, mIsCustomMessageSuccess);
	}

	public TextView getErrorTextView() {
		return mErrorTextView;
	}

}
