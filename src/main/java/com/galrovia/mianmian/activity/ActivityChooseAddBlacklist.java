/*
 * Reuses the anonymous-chat friend chooser as a multi-select picker with no header, and returns
 * the chosen friends to the caller.
 */
package com.galrovia.mianmian.activity;

import android.content.Intent;

import com.galrovia.mianmian.R;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.util.MianUtil;

import java.util.ArrayList;

public class ActivityChooseAddBlacklist extends ActivityChooseAnonymousChat {

    protected void initViews() {
        super.initViews();
        mMutiChooseSwitch = true;
        setPageTitle(R.string.choose_user);
    }

    protected void initHeaderView() {

    }

    public void doOk() {
        // A selected OK button means no friend has been picked yet; otherwise the picks go back
        // under "selected_friends" with RESULT_OK.
        if (mTxtOk.isSelected()) {
            MianUtil.showToast(R.string.no_selected_user);
        } else {
            ArrayList<FriendBean> list = ((ChooseFriendAdapter) mAdapter).getSelected();
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("selected_friends", list);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
