/*
 * Lists friends that the local database holds outside the address book, and lets the user act on
 * one from a slide-up menu: open a chat, view the profile, or save the friend under a mark name.
 * Tapping a row stores the friend in mCurrentFriendBean, which each menu action and the mark-name
 * dialog then read. Saving goes through dialog 1029, whose OK button sends the name to the server
 * in a background task; on success the row is removed from the adapter. mAddingList records
 * friends whose save is pending or done, so that a friend is not submitted twice.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseDialogView;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewActivity;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/** 非通讯录朋友
 * 
 */
public class ActivityNonContactFriends extends BaseListviewActivity implements AdapterView.OnItemClickListener {

    /**
     * Friend picked by the last row tap. The menu actions and dialog 1029 all use it.
     */
    protected FriendBean mCurrentFriendBean;
    private Animation mAnimDownUpIn, mAnimUpDownOut, mAnimAlphaIn, mAnimAlphaOut;
    private View mContainerMenu, mContainerMenuBg;
    /**
     * Friends whose save was sent. A friend stays here after success and is removed after a
     * failure so the user can retry. Membership uses contains, which relies on FriendBean's
     * equals.
     */
    List<FriendBean> mAddingList = new ArrayList<FriendBean>();

    @SuppressWarnings("deprecation")
    @Override
    protected void initViews() {
        setLeftButDefaultListener();
        setPageTitle(R.string.non_contact_list_friends);
        mContainerMenu = getViewById(R.id.container_menu);
        // Tapping the backdrop closes the menu with animation. The strings passed here and below
        // match the names of public methods in this class.
        mContainerMenuBg = getViewById(R.id.bg_container_menu, "doCancel", this);
        mAnimDownUpIn = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_in);
        mAnimUpDownOut = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_out);
        mAnimAlphaIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mAnimAlphaOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        getViewById(R.id.txt_menu_item_3, "doChatWith", this);
        getTextviewById(R.id.txt_menu_item_1, R.string.check_info, "doCheckInfo", this);
        getViewById(R.id.txt_menu_item_0, "doCancel", this);

        // The base setup runs after the menu views and animations are assigned, because
        // onItemClick, doCancel and onBackPressed read them without null checks.
        super.initViews();

        // Reloads the list on each intent it receives, without looking at the action.
        mReceiver = new BaseBroadcastReceiver(mActivityThis, "BC_UPDATE_CONTACT_AFTER_REMARK") {

            @Override
            public void onReceive(Context context, Intent intent) {
                getData();
            }
        };
    }

    @Override
    protected void initAdapter() {
        mAdapter = new MyAdapter(this);
    }

    @Override
    protected void getData() {
        new SimpleTask<List<FriendBean>>() {

            @Override
            protected List<FriendBean> doInBackGround() {
                // Reads only from the local database; there is no network fallback here.
                return FriendDBHelper.getInstance().findAllNotAddress();
            }

            @Override
            protected void onPostExcute(List<FriendBean> t) {
                // Replaces the whole adapter contents with the result.
                mAdapter.clearAndAddData(t);
            }

        };
    }

    public void doAddToContact() {
        // Opens the mark-name dialog only for a friend not already in mAddingList, and closes the
        // menu behind it.
        if (!mAddingList.contains(mCurrentFriendBean)) {
            showDialog(1029);
            doCancel();
        }
    }

    public void doChatWith() {
        MianUtil.startActivityChat(mActivityThis, mCurrentFriendBean, true, false);
        doDismissNow();
    }

    public void doCheckInfo() {
        MianUtil.startActivityToCheckTaProfile(this, mCurrentFriendBean);
        // Hides the menu at once, without animation, after opening the profile.
        mContainerMenu.setVisibility(View.GONE);
        mContainerMenuBg.setVisibility(View.GONE);
    }

    public void doCancel() {
        MianUtil.dismissViewWithAnim(mContainerMenu, mAnimUpDownOut);
        MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
        MianUtil.hideInputManager(mContainerMenuBg);
    }

    public void doDismissNow() {
        mContainerMenu.setVisibility(View.GONE);
        mContainerMenuBg.setVisibility(View.GONE);
    }

    @Override
    protected Dialog createDialog(int dialogType) {
        // The base class gets first claim on each dialog type. The mark-name dialog is built only
        // when the base returns null.
        Dialog dialog = super.createDialog(dialogType);
        if (null == dialog) {
            switch (dialogType) {
            case 1029: {
                View view = mInflater.inflate(R.layout.view_dialog_input_mark_name, null);
                BaseDialogView base = new BaseDialogView(mActivityThis, view);
                final EditText edit = (EditText) view.findViewById(R.id.edit_view_dialog_input_mark_name);
                base.setTitleText(R.string.pls_input_mark_name);
                base.setOkButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Input is trimmed. Blank input shows a toast and leaves the dialog open.
                        final String name = edit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            MianUtil.showToast(R.string.pls_input_mark_name);
                        } else if (!mAddingList.contains(mCurrentFriendBean)) {
                            MianUtil.hideInputManager(edit);
                            dismissMyDialog(1029);
                            showLoadingDialog();
                            // The friend is added before the request starts, so a second OK cannot
                            // send the request again while it runs.
                            mAddingList.add(mCurrentFriendBean);

                            new SimpleTask<NormalResultBean>() {

                                @Override
                                protected NormalResultBean doInBackGround() {

                                    // Sends the friend's phone number together with the trimmed
                                    // name.
                                    return MianApp.getApi().changeFriendAddress(mCurrentFriendBean.getPhoneNumber(),
                                            name);
                                }

                                @Override
                                protected void onPostExcute(NormalResultBean t) {

                                    // On success the row leaves this list and the friend stays in
                                    // mAddingList. On failure the friend is taken out of
                                    // mAddingList so the dialog can be used again.
                                    if (t.getState()) {
                                        mAdapter.removeData(mCurrentFriendBean);
                                        MianUtil.showToast(R.string.operate_successed);
                                    } else {
                                        mAddingList.remove(mCurrentFriendBean);
                                        MianUtil.showToast(R.string.operate_failed);
                                    }

                                    // The loading dialog is dismissed on both outcomes.
                                    dismissLoadingDialog();

                                }
                            };
                        }
                    }
                });
                dialog = base.getDialog();

            }
                break;

            }
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        // Runs before each showing of dialog 1029. It prefills the friend's current name, selects
        // it so typing replaces it, and raises the keyboard; if the name is empty, the field keeps
        // whatever text it had.
        if (dialogType == 1029) {
            EditText edit = (EditText) dialog.findViewById(R.id.edit_view_dialog_input_mark_name);
            String name = mCurrentFriendBean.getName();
            if (!TextUtils.isEmpty(name)) {
                edit.setText(name);
                edit.selectAll();
                MianUtil.showInputManager(edit);
            }
        } else {
            super.onPrepareDialog(dialogType, dialog);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is looked up by id, and a null item opens no menu. Unlike the new-friends page,
        // friends without a phone number are accepted.
        FriendBean bean = (FriendBean) mAdapter.getItem((int) id);
        if (bean == null) {
            return;
        }
        mCurrentFriendBean = bean;
        // Each tap toggles the menu open or closed, updating mCurrentFriendBean either way.
        if (mContainerMenuBg.getVisibility() == View.VISIBLE) {
            MianUtil.dismissViewWithAnim(mContainerMenu, mAnimUpDownOut);
            MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
        } else {
            MianUtil.showViewWithAnim(mContainerMenu, mAnimDownUpIn);
            MianUtil.showViewWithAnim(mContainerMenuBg, mAnimAlphaIn);
        }
    }

    public void onBackPressed() {
        // Back closes an open menu before it leaves the page.
        if (mContainerMenuBg.getVisibility() == View.VISIBLE) {
            doCancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_non_contact_list_friends;
    }

    /**
     * Draws the same contact row as the new-friends list: round avatar, name and phone number.
     */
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
