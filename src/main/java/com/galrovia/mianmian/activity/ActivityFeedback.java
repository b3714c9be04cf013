package com.galrovia.mianmian.activity;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;

/**
 * 意见反馈：the text editor of ActivityProfileItemEdit (hint and limit_count from the bundle)
 * whose Ok sends the text to the server with User/sendSuggest.
 */
public class ActivityFeedback extends ActivityProfileItemEdit {

	@Override
	protected void initViews() {
		super.initViews();
		setPageTitle(R.string.feedback);
	}

	/**
	 * Declared here because clicks bind by name to the screen's own class.
	 */
	public void doOk() {
		if (!MianUtil.checkEditInput(mEditContent)) {
			MianUtil.showToast(R.string.no_input);
			return;
		}

		final String content = mEditContent.getText().toString().trim();
		showLoadingDialog();
		new SimpleTask<NormalResultBean>() {

			@Override
			protected NormalResultBean doInBackGround() {
				return MianApp.getApi().sendSuggest(content);
			}

			@Override
			protected void onPostExcute(NormalResultBean t) {
				dismissLoadingDialog();
				// On failure the text stays so that it can be sent again.
				if (t.getState()) {
					MianUtil.showToast("反馈成功，谢谢你的意见");
					finish();
				} else {
					MianUtil.showToast(t.getMsg());
				}
			}
		};
	}
}
