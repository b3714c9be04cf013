/*
 * Edits one text value passed in through the intent extras title, hint, content and an optional
 * limit_count. On OK it returns the trimmed text as "content" with RESULT_OK. When limit_count is
 * positive, a watcher cuts the input down to the limit and a counter shows how many characters
 * remain.
 */
package com.galrovia.mianmian.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.impl.TextWatcherAdapter;
import com.galrovia.mianmian.util.MianUtil;

public class ActivityProfileItemEdit extends BaseActivity {

	protected EditText mEditContent;
	private String title;
	private TextView mTxtLimitCount;

	@Override
	protected void initViews() {
		setLeftButDefaultListener();

		title = MianUtil.getStringFromIntentBundle(getIntent(), "title");
		String hint = MianUtil.getStringFromIntentBundle(getIntent(), "hint");
		String content = MianUtil.getStringFromIntentBundle(getIntent(), "content");
		// The default of -1 applies when no limit is passed, and it turns off both the limit and
		// the counter.
		final int limitCount = MianUtil.getIntFromIntentBundle(getIntent(), "limit_count", -1);

		setPageTitle("编辑" + title);
		getTextviewById(R.id.txt_title_bar_right, R.string.ok, "doOk", this).setVisibility(View.VISIBLE);
		mEditContent = getViewById(R.id.edit_activity_profile_item_edit);
		mEditContent.setText(content);
		if (!TextUtils.isEmpty(content)) {
			mEditContent.setSelection(content.length());
		}
		
		MianUtil.showInputManager(mEditContent);

		if (limitCount > 0) {
			mTxtLimitCount = getTextviewById(R.id.txt_activity_profile_item_edit_limit_count,
					(limitCount - (content == null ? 0 : content.length())) + "");
			mEditContent.addTextChangedListener(new TextWatcherAdapter() {
				@Override
				public void afterTextChanged(Editable edit) {
					int start = mEditContent.getSelectionStart();

					String content = edit.toString();
					// Setting the cut text fires this watcher again, but the text is then within
					// the limit, so nothing is cut a second time. For example, an 18-character
					// paste with limit 15 leaves 15 characters, the caret at no more than 15, and
					// a counter of 0.
					if (content.length() > limitCount) {
						content = content.substring(0, limitCount);
						mEditContent.setText(content);
					}
					mEditContent.setSelection(start > limitCount ? limitCount : start);
					mTxtLimitCount.setText((limitCount - content.length()) + "");
				}
			});
		}
		getTextviewById(R.id.txt_activity_profile_item_edit_hint, hint);
	}

	public void doOk() {
		// Blank input shows a toast and keeps the screen open.
		if (!MianUtil.checkEditInput(mEditContent)) {
			MianUtil.showToast(R.string.no_input);
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("content", mEditContent.getText().toString().trim());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_profile_item_edit;
	}

	@Override
	protected void onPause() {
		// Hides the keyboard only when the screen is closing, not on every pause.
		if (isFinishing()) {
			MianUtil.hideInputManager(mEditContent);
		}
		super.onPause();
	}
}
