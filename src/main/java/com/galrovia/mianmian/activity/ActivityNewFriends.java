/*
 * Shows friends who newly joined, reading them from the local friend database and asking the
 * server API only when the database returns null, while pull-to-refresh always asks the server.
 * Tapping a row that has a phone number stores the friend in mCurrentFriendBean and slides up a
 * menu; its chat and profile items both read that shared field. A broadcast receiver lets the
 * background load ask for the loading dialog, and lets a remark change trigger a reload. Results
 * of fewer than three friends are not listed; a header block is made visible instead.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewActivity;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于展示新加入的好友
 * 
 */
public class ActivityNewFriends extends BaseListviewActivity {

    /**
     * Friend picked by the last row tap. doChatWith and doCheckInfo act on it, so onItemClick must
     * set it before a menu item is used.
     */
    protected FriendBean mCurrentFriendBean;
    private Animation mAnimDownUpIn, mAnimUpDownOut, mAnimAlphaIn, mAnimAlphaOut;
    /**
     * Pop-up action menu and its dim backdrop. The backdrop's visibility is the test for whether
     * the menu is open.
     */
    private View mContainerMenu, mContainerMenuBg;
    private View mHeaderView;
    /**
     * Header block, shown only when a successful load returns fewer than three friends.
     */
    private View mContainerLess3;
    /**
     * Set while getData's task runs so that repeat calls are dropped; cleared in its onPostExcute.
     */
    protected boolean mIsGettingData;

    protected void initViews() {
        mAnimDownUpIn = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_in);
        mAnimUpDownOut = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_out);
        mAnimAlphaIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mAnimAlphaOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mContainerMenu = getViewById(R.id.container_menu);
        // Tapping the backdrop closes the menu with animation. The strings passed here and below
        // match the names of public methods in this class.
        mContainerMenuBg = getViewById(R.id.bg_container_menu, "doCancel", this);

        // The menu views and animations are assigned before the base setup because onItemClick,
        // doCancel and onBackPressed read them without null checks.
        super.initViews();
    }

    @SuppressWarnings("deprecation")
    protected void initViewsInSubclass() {
        setLeftButDefaultListener();
        setPageTitle(R.string.new_friends_in);
        mListView.setPullRefreshEnable(true);

        getViewById(R.id.txt_menu_item_3, "doChatWith", this);
        getTextviewById(R.id.txt_menu_item_1, R.string.check_info, "doCheckInfo", this);
        getViewById(R.id.txt_menu_item_0, "doCancel", this);
        List<String> actions = new ArrayList<String>();
        actions.add("BC_SHOW_LOADING_DIALOG");
        actions.add("BC_UPDATE_CONTACT_AFTER_REMARK");
        // The background load asks for the loading dialog through this receiver, and a remark
        // change on a contact reloads the list through it.
        mReceiver = new BaseBroadcastReceiver(mActivityThis, actions) {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored, so the equals calls below never receive
                // null.
                if (null == intent || intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();
                if (action.equals("BC_SHOW_LOADING_DIALOG")) {
                    showLoadingDialog();
                } else if (action.equals("BC_UPDATE_CONTACT_AFTER_REMARK")) {
                    getData();
                }

            }
        };

        // Sends the count-reset action through the application context once per setup; nothing in
        // this class listens for it.
        MianApp.getApp().sendBroadcast(new Intent("BC_NEW_FRIENDS_COUNT_RESET"));
    }

    protected void initHeaderView() {

        // Inflated with a null parent and added as a list header, so it scrolls with the rows.
        mHeaderView = mInflater.inflate(R.layout.view_header_new_friends, null);

        mContainerLess3 = MianUtil.findViewById(mHeaderView, R.id.container_activity_new_friends_less_than_3);

        View txtInvite = MianUtil.findViewById(mHeaderView, R.id.txt_activity_new_friends_anonymous_invite);
        setOnViewClickListener(txtInvite, "jumpToAnonymousInvite", mActivityThis);
        mListView.addHeaderView(mHeaderView);
    }

    public void jumpToAnonymousInvite() {
        MianUtil.startActivity(mActivityThis, ActivityAnonymousInvite.class);
    }

    protected void initAdapter() {
        mAdapter = new MyAdapter(this);
    }

    protected void getData() {

        // While a load is running, further calls (from onNewIntent or the receiver) return without
        // starting a second task.
        if (!mIsGettingData) {
            mIsGettingData = true;
            new SimpleTask<List<FriendBean>>() {

                @Override
                protected List<FriendBean> doInBackGround() {
                    // The database is tried first. Only a null result, not an empty list, falls
                    // through to the network.
                    List<FriendBean> list = FriendDBHelper.getInstance().findAllRegisterFriends();
                    if (list == null) {

                        // This runs off the UI thread, so the dialog is requested by broadcast,
                        // and the receiver set up in initViewsInSubclass shows it.
                        sendBroadcast(new Intent("BC_SHOW_LOADING_DIALOG"));
                        return MianApp.getApi().getNewFriendList();
                    }
                    return list;
                }

                @Override
                protected void onPostExcute(List<FriendBean> t) {
                    // The adapter is emptied first, so a failure or a short list leaves no stale
                    // rows.
                    mAdapter.clearAll();
                    if (t == null) {// 获取失败
                        mContainerLess3.setVisibility(View.GONE);
                        MianUtil.showToast(R.string.get_new_add_friends_failed);
                    } else {
                        // Example: 2 friends leave the adapter empty and show the less-than-3
                        // header; 3 friends hide the header and list all three rows.
                        if (t.size() < 3) {
                            mContainerLess3.setVisibility(View.VISIBLE);
                        } else {
                            mContainerLess3.setVisibility(View.GONE);
                            mAdapter.addData(t);
                        }
                    }

                    // The flag is cleared and the dialog dismissed on every outcome, including
                    // when no dialog was shown.
                    mIsGettingData = false;
                    dismissLoadingDialog();
                }
            };
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up by row id. A row with no bean or an empty phone number opens no
        // menu.
        FriendBean bean = (FriendBean) mAdapter.getItem((int) id);
        if (bean == null || TextUtils.isEmpty(bean.getPhoneNumber())) {
            return;
        }
        mCurrentFriendBean = bean;
        // Each tap toggles the menu, closing it if open and opening it if closed;
        // mCurrentFriendBean is updated either way.
        if (mContainerMenuBg.getVisibility() == View.VISIBLE) {
            MianUtil.dismissViewWithAnim(mContainerMenu, mAnimUpDownOut);
            MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
        } else {
            MianUtil.showViewWithAnim(mContainerMenu, mAnimDownUpIn);
            MianUtil.showViewWithAnim(mContainerMenuBg, mAnimAlphaIn);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Coming back with a new intent reloads the list, subject to the mIsGettingData guard.
        getData();
    }

    /**
     * Hides the menu and backdrop without animation; used after an action that leaves this page.
     */
    public void doDismissNow() {
        mContainerMenu.setVisibility(View.GONE);
        mContainerMenuBg.setVisibility(View.GONE);
    }

    public void doChatWith() {
        MianUtil.startActivityChat(mActivityThis, mCurrentFriendBean, true, true);
        doDismissNow();
    }

    /**
     * Hides the menu at once, without the dismiss animation, the same way doDismissNow does.
     */
    public void doCheckInfo() {
        MianUtil.startActivityToCheckTaProfile(this, mCurrentFriendBean);
        mContainerMenu.setVisibility(View.GONE);
        mContainerMenuBg.setVisibility(View.GONE);
    }

    public void doCancel() {
        // Animated close, which also hides the soft keyboard by way of the backdrop view.
        MianUtil.dismissViewWithAnim(mContainerMenu, mAnimUpDownOut);
        MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
        MianUtil.hideInputManager(mContainerMenuBg);
    }

    public void onBackPressed() {
        // Back closes an open menu first and leaves the page only when the menu is hidden.
        if (mContainerMenuBg.getVisibility() == View.VISIBLE) {
            doCancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always queries the server. It does not read the database, does not use
        // mIsGettingData and shows no loading dialog.
        new SimpleTask<List<FriendBean>>() {

            @Override
            protected List<FriendBean> doInBackGround() {

                return MianApp.getApi().getNewFriendList();
            }

            @Override
            protected void onPostExcute(List<FriendBean> t) {
                // Result handling matches getData: a failure shows a toast and hides the header,
                // and fewer than three friends shows the header with no rows.
                mAdapter.clearAll();
                if (t == null) {// 获取失败
                    mContainerLess3.setVisibility(View.GONE);
                    MianUtil.showToast(R.string.get_new_add_friends_failed);
                } else {
                    if (t.size() < 3) {
                        mContainerLess3.setVisibility(View.VISIBLE);
                    } else {
                        mContainerLess3.setVisibility(View.GONE);
                        mAdapter.addData(t);
                    }
                }

                // Ends the pull-to-refresh state on every outcome.
                mListView.stopRefresh();
            }
        };

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_new_friends;
    }

    public static class MyAdapter extends BaseListAdapter<FriendBean> {

        public MyAdapter(Activity activity) {
            super(activity);

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // A new row is inflated only when no recycled view is passed in.
                convertView = mInflater.inflate(R.layout.item_contact_list, null);
            }
            TextView txtName = ViewHolder.getViewById(convertView, R.id.txt_item_contact_list_name);
            TextView txtPhone = ViewHolder.getViewById(convertView, R.id.txt_item_contact_list_phone);
            ImageView imgAvatar = ViewHolder.getViewById(convertView, R.id.img_item_contact_avatar);
            FriendBean bean = mData.get(position);
            MianUtil.displayImageAvatarRound(imgAvatar, bean.getPhotoUri());
            txtName.setText(bean.getName());
            txtPhone.setText(bean.getPhoneNumber());

            return convertView;
        }

    }
}
