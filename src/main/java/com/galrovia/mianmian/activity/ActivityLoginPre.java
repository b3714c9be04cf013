/*
 * Entry screen that offers login or registration under a scaled logo. Going to login finishes this
 * screen, while registration leaves it open behind. Its receiver then finishes it once a reset or
 * registration completes. Back needs a second press within two seconds.
 */
package com.galrovia.mianmian.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.MianUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityLoginPre extends BaseActivity {

    @Override
    protected void initViews() {
        getViewById(R.id.txt_activity_login_pre_login, "doLoginPage", this);
        getViewById(R.id.txt_activity_login_pre_register, "doRegisterPage", this);
        ImageView imgTop = getViewById(R.id.img_activity_login_pre_top, "doHomePage", this);
        int imgWidth = (int) (MianApp.mScreenWidth - 70 * MianApp.mScreenDensity);
        MianUtil.displayLocalImageScaledByGivenWidth(imgTop, R.drawable.img_login_pre_top, imgWidth);

        List<String> actions = new ArrayList<String>();
        actions.add("BC_FINISH_ACTIVITY_AFTER_RESET_PASSWORD");
        actions.add("BC_FINISH_ACTIVITY_AFTER_REGISTER");
        mReceiver = new BaseBroadcastReceiver(this, actions) {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
    }
    
    public void doLoginPage() {
        MianUtil.startActivity(this, ActivityLogin.class);
        // Finishes here, unlike doRegisterPage, so this screen is not kept behind the login
        // screen.
        finish();
    }
    
    public void doHomePage() {
    }
    
    public void doRegisterPage() {
        MianUtil.startActivity(this, ActivityRegister.class);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login_pre;
    }
    
    private long mLastClickTime;

    @Override
    public void onBackPressed() {
        long cur = System.currentTimeMillis();
        // mLastClickTime starts at 0, so the first press always shows the toast; a second press
        // within 2000 ms goes back.
        if (cur - mLastClickTime > 2000) {
            MianUtil.showToast(R.string.press_back_again_to_exit_app);
            mLastClickTime = cur;
        } else {
            super.onBackPressed();
        }
    }
}
