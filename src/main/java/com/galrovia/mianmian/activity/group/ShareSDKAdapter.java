/*
 * Restyles the ShareSDK authorisation page's title bar after the base onCreate: hides the ShareSDK
 * logo, sets the invite-more-friends title in 20 size, white, centred text on a solid background,
 * hides the bar's second child and swaps in the app's back-button selector.
 */
package com.galrovia.mianmian.activity.group;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import com.galrovia.mianmian.R;

public class ShareSDKAdapter extends AuthorizeAdapter {

    @Override
    public void onCreate() {
        super.onCreate();
        // 隐藏掉ShareSDK图标
        hideShareSDKLogo();
        TitleLayout llTitle = getTitleLayout();
        llTitle.getTvTitle().setText(R.string.group_invite_more_friends);
        llTitle.getTvTitle().setTextSize(20.0F);
        llTitle.getTvTitle().setTextColor(Color.WHITE);
        llTitle.setBackgroundColor(0xff4CBDCC);
        llTitle.getTvTitle().setGravity(Gravity.CENTER);
        // Index 1 relies on the child order that TitleLayout builds; whatever view sits there is
        // hidden.
        llTitle.getChildAt(1).setVisibility(View.GONE);
        llTitle.getBtnBack().setImageResource(R.drawable.selector_but_back);
    }
}
