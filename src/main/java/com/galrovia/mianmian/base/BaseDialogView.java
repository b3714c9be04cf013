/*
 * Wraps a custom view or a plain message in the shared dialog root layout, which has a title, a
 * content area and OK and cancel buttons, and builds the Dialog that shows it. Each constructor
 * fills the content first, and then initDialog creates the Dialog at 90% of the screen width with
 * default button listeners that only dismiss it. The setters then change the title, the buttons
 * and the listeners, and callers show the result obtained from getDialog.
 */
package com.galrovia.mianmian.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.view.BaseView;

public class BaseDialogView extends BaseView {
	private LinearLayout mContainerContent;
	private LinearLayout.LayoutParams mContentLp;
	private TextView mTxtOk, mTxtTitle;
	private View mLineTitle;
	private TextView mTxtCancel;
	private Dialog mDialog;
	private TextView mTxtContent;

	/**
	 * Creates no Dialog, so getDialog returns null for an instance built this way.
	 */
	public BaseDialogView(Activity activity) {
		super(activity);
	}

	public BaseDialogView(Activity activity, View view) {
		this(activity, view, true, true, true);
	}

	/**
	 * One flag controls both outside-touch and back-key cancelling; the enter animation stays on.
	 */
	public BaseDialogView(Activity activity, View view, boolean isCancelable) {
		this(activity, view, true, isCancelable, isCancelable);
	}

	public BaseDialogView(Activity activity, View view,
			boolean isCanceledOnTouchOutside, boolean isCanceledOnClickBack) {
		this(activity, view, true, isCanceledOnTouchOutside, isCanceledOnClickBack);
	}

	public BaseDialogView(Activity activity, View view,
			boolean isEnterWithAnim, boolean isCanceledOnTouchOutside,
			boolean isCanceledOnClickBack) {
		super(activity);

		setContentView(view);
		initDialog(isEnterWithAnim, isCanceledOnTouchOutside,
				isCanceledOnClickBack);
	}

	/**
	 * The view fields must already be set when super(activity) returns, since they are used right
	 * away. The custom-content container is hidden and the text view is shown instead.
	 */
	public BaseDialogView(Activity activity, String content,
			boolean isCanceledOnTouchOutside, boolean isCanceledOnClickBack) {
		super(activity);

		mContainerContent.setVisibility(View.GONE);
		mTxtContent.setVisibility(View.VISIBLE);
		mTxtContent.setText(content);
		initDialog(true, isCanceledOnTouchOutside, isCanceledOnClickBack);
	}

	public BaseDialogView(Activity activity, int contentResId) {
		this(activity, MianApp.getApp().getString(contentResId));
	}

	public BaseDialogView(Activity activity, String content) {
		this(activity, content, true, true);
	}

	/**
	 * Creates the dialog and attaches mRootView last. For example, a screen width of 1080 pixels
	 * gives a dialog 972 pixels wide.
	 */
	private void initDialog(boolean isEnterWithAnim,
			boolean isCanceledOnTouchOutside, boolean isCanceledOnClickBack) {
		mDialog = new Dialog(mActivity, R.style.style_dialog);
		Window window = mDialog.getWindow();

		if (isEnterWithAnim) {
			window.setWindowAnimations(R.style.style_dialog_anim);
		}

		MianApp.initScreenParams();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (0.9 * MianApp.mScreenWidth);
		window.setAttributes(lp);
		mDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);

		mTxtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		// Back presses are consumed only when back cancelling is off; otherwise the dialog keeps
		// its default back handling.
		if (!isCanceledOnClickBack) {
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& (event.getRepeatCount() == 0)) {
						return true;
					}

					return false;
				}
			});
		}

		mTxtOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.setContentView(mRootView);
	}

	@Override
	protected void initView() {
		mTxtTitle = getViewById(R.id.txt_view_dialog_root_title);
		mLineTitle = getViewById(R.id.line_view_dialog_root_title);
		mContainerContent = getViewById(R.id.container_view_dialog_root_content);
		mTxtOk = getViewById(R.id.txt_view_dialog_root_ok);
		mTxtCancel = getViewById(R.id.txt_view_dialog_root_cancel);
		mTxtContent = getViewById(R.id.txt_view_dialog_root_content);
		mContentLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_dialog_root;
	}

	public void setContentView(View view) {
		mContainerContent.addView(view, mContentLp);
	}

	public void setTitleText(int resId) {
		mTxtTitle.setText(resId);
	}

	public Dialog getDialog() {
		return mDialog;
	}

	public void setTitleVisibility(boolean isVisible) {
		mTxtTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		mLineTitle.setVisibility(!isVisible ? View.GONE : View.VISIBLE);
	}

	/**
	 * A null listener keeps the current one, which by default is the dismissing listener from
	 * initDialog.
	 */
	public void setOkButton(int resId, View.OnClickListener listener) {
		mTxtOk.setText(resId);

		if (listener != null) {
			mTxtOk.setOnClickListener(listener);
		}
	}
	
	public void setOkButton(int resId) {
		setOkButton(resId, null);
	}
	
	public void setCancelButtonText(int resId) {
		mTxtCancel.setText(resId);
	}

	/**
	 * Unlike setOkButton, this replaces the listener even when it is null, which removes the
	 * default dismiss.
	 */
	public void setCancelButton(int resId, View.OnClickListener listener) {
		mTxtCancel.setText(resId);
		mTxtCancel.setOnClickListener(listener);
	}

	public void setCancelButtonClickListener(View.OnClickListener listener) {
		mTxtCancel.setOnClickListener(listener);
	}

	public void setOkButtonClickListener(View.OnClickListener listener) {
		mTxtOk.setOnClickListener(listener);
	}

	public void setCancelButtonVisibility(boolean isVisible) {
		mTxtCancel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setOkButtonVisibility(boolean isVisible) {
		mTxtOk.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows or hides both buttons together.
	 */
	public void setButtonVisibility(boolean isVisible) {
		mTxtOk.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		mTxtCancel.setVisibility(!isVisible ? View.GONE : View.VISIBLE);
	}
}
