/*
 * Adds a letter sidebar to the list screen. Touching a letter shows it in a hint text that fades
 * in, and a fade-out is queued one second later. The list then jumps to the position that the
 * subclass's getAlphaIndex gives for that letter, shifted past any header rows. The sidebar, hint
 * and list are looked up before super.initViews, because that call ends by running getData.
 */
package com.galrovia.mianmian.base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.view.contactlist.ContactListSideBar;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

public abstract class BaseListviewWithLetterIndexActivity extends BaseListviewActivity implements AdapterView.OnItemClickListener, ContactListSideBar.OnTouchingLetterChangedListener {

	protected ContactListSideBar mSideBar;

	private ObjectAnimator mAnimatorShow;
	private ObjectAnimator mAnimatorDismiss;

	private TextView mTxtHint;

	@Override
	protected void initViews() {
		setLeftButDefaultListener();

		mSideBar = getViewById(R.id.sidebar_view_contact_list);
		mTxtHint = getViewById(R.id.txt_view_contact_list_hint);
		mListView = getViewById(R.id.listview_view_contact_list);

		// Both animators change only the hint's alpha. The fade-out's end listener sets the hint
		// to GONE, so the next touch takes the fade-in branch again.
		mAnimatorShow = ObjectAnimator.ofFloat(mTxtHint, "alpha", 0f, 1f);
		mAnimatorDismiss = ObjectAnimator.ofFloat(mTxtHint, "alpha", 1f, 0f);
		mAnimatorDismiss.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mTxtHint.setVisibility(View.GONE);
			}

		});

		mSideBar.setOnTouchingLetterChangedListener(this);
		super.initViews();

		// Repeats the base setting after super.initViews has run.
		mListView.setPullRefreshEnable(false);

	}

	/**
	 * Queued on every letter touch to start the fade-out.
	 */
	private Runnable mDismissHintRunnable = new Runnable() {

		@Override
		public void run() {
			mAnimatorDismiss.start();
		}
	};

	/**
	 * Returns the data position of the first item under the letter; a negative value means no jump
	 * is made.
	 */
	public abstract int getAlphaIndex(String key);

	@Override
	public void onTouchingLetterChanged(String s, int position) {
		mTxtHint.setText(s);
		if (mTxtHint.getVisibility() != View.VISIBLE) {
			mTxtHint.setVisibility(View.VISIBLE);
			mAnimatorShow.start();
		} else {
			// Cancelling also ends the fade-out, which hides the hint, so it is shown again at
			// full strength.
			mAnimatorDismiss.cancel();
			mTxtHint.setVisibility(View.VISIBLE);
			mTxtHint.setAlpha(1f);
		}
		mTxtHint.removeCallbacks(mDismissHintRunnable);

		// The fade-out starts one second after the latest touch.
		mListView.postDelayed(mDismissHintRunnable, 1000);
		// A subclass returns true from afterTouchingLetterChanged to do its own scrolling.
		// Otherwise, for example, letter index 5 with one header row selects list position 6.
		if (!afterTouchingLetterChanged(s, position)) {
			int letterIndex = getAlphaIndex(s);
			if (letterIndex >= 0) {
				int sel = letterIndex + mListView.getHeaderViewsCount();
				mListView.setSelection(sel);

			}
		}
	}

	/**
	 * Hook that runs after the hint is updated; returning true skips the default scroll.
	 */
	protected boolean afterTouchingLetterChanged(String s, int position) {
		return false;
	}

	@Override
	protected void initHeaderView() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.common_contact_list_no_refresh;
	}

	@Override
	protected abstract void getData();

	@Override
	protected abstract void initAdapter();

}
