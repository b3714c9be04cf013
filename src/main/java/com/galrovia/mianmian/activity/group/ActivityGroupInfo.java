/*
 * Shows one chat group's details above a member grid of four per row, and lets the user invite,
 * add or remove members, rename the group, change its avatar, mute it, report it or leave it.
 * initViews reads the group from the intent and shows stored members. It then replaces them with
 * the server copy through setData, which works out membership and creatorship and sets which
 * controls are visible. Removals, exits, renames and additions of registered users go to the
 * RongIM discussion first and reach the app server only after that succeeds. Boolean flags for
 * each operation block a second request of the same kind while one is pending.
 */
package com.galrovia.mianmian.activity.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.MianConstant;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.activity.ActivityProfileItemEdit;
import com.galrovia.mianmian.base.BaseDialogView;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BasePhotoActivity;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.bean.GroupEditResultBean;
import com.galrovia.mianmian.bean.GroupMemberBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.config.Setting;
import com.galrovia.mianmian.database.GroupMemberDBHelper;
import com.galrovia.mianmian.impl.UploadListenerAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.util.upyun.UploadManager;
import com.galrovia.mianmian.view.XListView;
import com.galrovia.mianmian.view.conversation.MessageManager;
import com.nineoldandroids.animation.ObjectAnimator;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 群资料
 * 查看用户所在群的信息<br>
 * 对群的主要操作有：
 * <ul>
 *     <li>群资料的查看</li>
 *     <li>群成员的删除（如果是群主）</li>
 *     <li>邀请新的成员</li>
 *     <li>更换群名称（如果是群主）</li>
 *     <li>更换群头像（如果是群主）</li>
 *     <li>退出群</li>
 *     <li>群消息免打扰</li>
 *     <li>群投诉</li>
 * </ul>
 */
public class ActivityGroupInfo extends BasePhotoActivity implements XListView.IXListViewListener, PlatformActionListener{

    /**
     * 当前展示的群信息<br>
     * 包含群成员对象，该对象允许为空
     * @see com.galrovia.mianmian.bean.GroupMemberBean
     */
    protected GroupBean mGroupBean;
    /**
     * 是否是群主
     */
    private boolean mIsGroupCreator;
    /**
     * 列表
     */
    protected XListView mListView;
    /**
     * 适配器
     */
    protected GroupMemberAdapter mAdapter;
    /**
     * 群头像、群名称视图
     */
    protected View mViewGroupAvatar, mViewGroupName;
    /**
     * 消息免打扰的开关
     */
    private View mViewNoDisturb;
    /**
     * 群头像
     */
    protected ImageView mImgGroupAvatar;
    /**
     * 群名称
     */
    protected TextView mTxtGroupName;
    /**
     * 群成员数量
     */
    protected TextView mTxtGroupMemberCount;
    /**
     * 邀请按钮
     */
    private View mButInvite;
    /**
     * 退出群按钮
     */
    private View mButExit;
    /**
     * Complaint entry, visible only while the current user is in the group (see setData) and
     * hidden after a successful exit.
     */
    private View mViewComplain;
    /**
     * 是否正在删除成员
     */
    private boolean mIsRemoving;

    /**
     * The invite-by-share sheet, and the dimmed backdrop shared by that sheet and the avatar menu.
     * doCancel and onBackPressed check the backdrop's visibility to know whether a menu is open.
     */
    private View mContainerInviteSns, mContainerMenuBg;

    /**
     * Slide animations for the bottom menus and fade animations for the backdrop. They are loaded
     * once in initViews and reused for every show and dismiss.
     */
    private Animation mAnimDownUpIn, mAnimUpDownOut, mAnimAlphaIn, mAnimAlphaOut;
    /**
     * Bottom menu for the group avatar with take-photo, select-picture, view-large-picture and
     * cancel entries. Only the creator can reach it, through onAvatarClick.
     */
    private View mContainerAvatarMenu;
    /**
     * Request codes that onActivityResult matches to tell an add-members result from a rename
     * result.
     */
    private final int REQUEST_EDIT_GROUP_NAME = 4, REQUEST_ADD_MEMBER_TO_GROUP = 5;
    /**
     * 如果正在向群中添加成员，其他的添加请求无效
     */
    private boolean mIsAddingMore;
    /**
     * 是否正在退出群
     */
    private boolean mIsExitingGroup;
    /**
     * 是否正在修改群名称
     */
    private boolean mIsEditingGroupName;

    /**
     * Builds the whole screen. The group bean must be read first because nearly every later step
     * dereferences mGroupBean, and the adapter must exist before setData(mGroupBean) runs at the
     * end.
     */
    @Override
    protected void initViews() {
        // 获取群信息
        mGroupBean = MianUtil.getGroupBeanFromIntentBundle(getIntent());
        // Nothing on this page can work without a group bean, so the page closes at once. The
        // return keeps the rest of the setup from dereferencing null.
        if(mGroupBean == null){
            MianUtil.showToast(R.string.wrong_data);
            finish();
            return;
        }

        // 获取用户是否是当前群主
        boolean isMyGroup = MianUtil.getBooleanFromIntentBundle(getIntent(), "is_my_group");

        // The group name, avatar, member count, invite, exit, complain and mute controls live in
        // this footer. It is inflated once and added below the member rows, so it scrolls with the
        // grid.
        View view = mInflater.inflate(R.layout.view_footer_activity_group_info, null);
        mTxtGroupName = MianUtil.getViewById(view, R.id.txt_activity_group_info_name);
        mImgGroupAvatar = MianUtil.getViewById(view, R.id.img_activity_group_info_avatar);
        mTxtGroupMemberCount = MianUtil.getViewById(view, R.id.txt_activity_group_info_member_count);
        // These string arguments match public no-argument methods of this class, such as
        // onAvatarClick, doEditGroupName, doSwitchNoDisturbStatus, showInviteMenu and the
        // inviteFrom methods. Nothing else in this file calls those methods, so renaming one means
        // updating its string here too.
        mViewGroupAvatar = MianUtil.getViewById(view, R.id.but_activity_group_info_avatar, "onAvatarClick", mActivityThis);
        mViewGroupName = MianUtil.getViewById(view, R.id.but_activity_group_info_name, "doEditGroupName", mActivityThis);
        mViewNoDisturb = MianUtil.getViewById(view, R.id.txt_activity_group_info_no_disturb, "doSwitchNoDisturbStatus", mActivityThis);
        // The mute switch starts from the stored shield flag for this discussion id, and
        // doSwitchNoDisturbStatus keeps the two in step.
        mViewNoDisturb.setSelected(Setting.isGroupShielded(mGroupBean.getGroup_rongyun_group_id()));

        setLeftButDefaultListener();
        setPageTitle(mGroupBean.getGroup_name());

        mListView = getViewById(R.id.listview_activity_group_info);
        // Pulling to refresh calls onRefresh through the listener registered next, which reloads
        // the group from the server.
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setDivider(null);
        mListView.addFooterView(view);

        // The adapter gets the intent's group now, so its creator flag is set before the first
        // rows are drawn. setData replaces it with fresh data later.
        mAdapter = new GroupMemberAdapter(mActivityThis);
        mAdapter.setGroupBean(mGroupBean);
        // 设置添加/删除成员的相应事件
        mAdapter.setOnGroupEditOperationListener(new GroupMemberAdapter.OnGroupEditOperationListener() {
            /**
             * 添加新成员
             */
            @Override
            public void onAddGroupMember() {
                // mIsAddingMore stays true from the moment onActivityResult starts adding the
                // picked friends until addMember's result or an error clears it. While it is true
                // the picker cannot be opened again.
                if(mIsAddingMore){
                    MianUtil.showToast(R.string.adding_user_pls_wait);
                }else{
                    MianUtil.startActivityAddMoreMemberToGroup(mActivityThis, mGroupBean, REQUEST_ADD_MEMBER_TO_GROUP);
                }
            }

            /**
             * 删除群成员
             * @param bean 用户信息
             */
            @Override
            public void onRemoveMember(final GroupMemberBean bean) {
                showLoadingDialog();
                if(mIsRemoving){
                    MianUtil.showToast(R.string.removing_user_pls_wait);
                }else{
                    // While the RongIM client is still initialising, no call is made and the
                    // removal is dropped silently. mIsRemoving has not been set yet, so a later
                    // tap can retry.
                    if(RongYunController.getInstance().isInitingRongImClient()){
                        dismissLoadingDialog();
                        return;
                    }

                    // The flag is set before the asynchronous call and cleared in both callbacks.
                    // Until the first removal finishes, further taps only show a wait message.
                    mIsRemoving = true;
                    // Removal has two steps: first the RongIM discussion, then the app server in
                    // onSuccess. If the first step fails, the server is never asked.
                    RongYunController.getInstance().getRongImClient().removeMemberFromDiscussion(mGroupBean.getGroup_rongyun_group_id(), bean.getUser_id(), new RongIMClient.OperationCallback() {
                        /**
                         * 融云移除成员成功后，同时通知服务器移除该成员
                         */
                        @Override
                        public void onSuccess() {
                            Logger.e("removeMemberFromDiscussion success");
                            new SimpleTask<NormalResultBean>(){

                                @Override
                                protected NormalResultBean doInBackGround() {
                                    return MianApp.getApi().removeMember(mGroupBean, bean);
                                }

                                @Override
                                protected void onPostExcute(NormalResultBean t) {
                                    // On server success the member is taken out of both the
                                    // adapter and mGroupBean. The count label is then recomputed
                                    // from the adapter, which excludes the edit tiles, and a local
                                    // system notice is stored for this discussion.
                                    if(t.getState()){
                                        //移除成功
                                        mAdapter.removeData(bean);
                                        // 移除群成员
                                        mGroupBean.getGroupMembers().remove(bean);
                                        String discussionId = mGroupBean.getGroup_rongyun_group_id();
                                        String content = "你将" + bean.getUser_mark_name() + "移出本群";
                                        // 更新页面信息
                                        mTxtGroupMemberCount.setText("群成员" + mAdapter.getMemberCount()+"人");
                                        // 添加系统提示消息
                                        MessageManager.addNotificationToGroupMsgDb(discussionId, content, "[" + content + "]", false, System.currentTimeMillis());
                                    }else{
                                        //服务器移除失败
                                        MianUtil.showToast(R.string.remove_user_from_group_failed);
                                    }
                                    // Reset in both branches, so the next removal is accepted
                                    // whatever the server answered.
                                    mIsRemoving = false;
                                    dismissLoadingDialog();
                                }
                            };
                        }

                        /**
                         * 融云移除成员失败
                         * @param errorCode 错误码/错误信息
                         */
                        @Override
                        public void onError(RongIMClient.OperationCallback.ErrorCode errorCode) {
                            // A RongIM failure only logs, resets the flag and closes the dialog;
                            // the member stays in the list.
                            Logger.e("removeMemberFromDiscussion failed -- >" + errorCode.getMessage());
                            mIsRemoving = false;
                            dismissLoadingDialog();
                        }
                    });
                }
            }
        });
        mListView.setAdapter(mAdapter);

        mButInvite = MianUtil.getViewById(view, R.id.container_activity_group_info_invite, "showInviteMenu", mActivityThis);
        // The first invite visibility comes from the is_my_group intent flag. setData later
        // overrides it from the real creator id and membership.
        mButInvite.setVisibility(isMyGroup ? View.VISIBLE : View.GONE);
        mButExit = MianUtil.getViewById(view, R.id.txt_activity_group_info_exit, "onExitGroupClick", mActivityThis);
        mViewComplain = MianUtil.getViewById(view, R.id.txt_activity_group_info_complain, "doGroupComplain", mActivityThis);
        // Tapping the dimmed backdrop or either cancel entry runs doCancel, which closes whichever
        // bottom menu is open.
        mContainerMenuBg = getViewById(R.id.container_activity_group_info_menu_bg, "doCancel", mActivityThis);
        getViewById(R.id.txt_group_invite_sns_friend_cancel, "doCancel", mActivityThis);
        getViewById(R.id.txt_group_invite_sns_qq, "inviteFromQQ", mActivityThis);
        getViewById(R.id.txt_group_invite_sns_space, "inviteFromQZone", mActivityThis);
        getViewById(R.id.txt_group_invite_sns_wx, "inviteFromWx", mActivityThis);
        getViewById(R.id.txt_group_invite_sns_friend, "inviteFromWxFriend", mActivityThis);
        mContainerInviteSns = getViewById(R.id.container_activity_group_info_invite_sns);

        // Loaded once here. showViewWithAnim and dismissViewWithAnim reuse the same instances for
        // both menus.
        mAnimDownUpIn = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_in);
        mAnimUpDownOut = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_out);
        mAnimAlphaIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mAnimAlphaOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        mContainerAvatarMenu = getViewById(R.id.container_activity_group_info_avatar_menu);
        // A shared three-item menu layout is reused: item 3 takes a photo, item 2 picks a picture,
        // item 1 opens the large avatar and item 0 cancels. Item 2 and the divider above item 1
        // are made visible explicitly.
        getTextviewById(R.id.txt_menu_item_3, R.string.take_photo, "doTakePhoto", this);
        getTextviewById(R.id.txt_menu_item_2, R.string.select_pic, "doSelectPic", this).setVisibility(View.VISIBLE);
        getTextviewById(R.id.txt_menu_item_1, R.string.check_big_pic, "doCheckBigPic", this);
        findViewById(R.id.line_menu_item_1).setVisibility(View.VISIBLE);
        getViewById(R.id.txt_menu_item_0, "doCancel", this);

        // The intent's copy is shown at once, so the page is not empty while the background task
        // below runs.
        setData(mGroupBean);
        // 先从本地数据库获取群成员，再从网络获取群信息
        new SimpleTask<List<GroupMemberBean>>(){

            @Override
            protected List<GroupMemberBean> doInBackGround() {
                // 查询本地该群中带有用户id的成员
                final List<GroupMemberBean> list = GroupMemberDBHelper.getInstance().findMy("group_id=? AND user_id !=?", new String[]{mGroupBean.getGroup_rongyun_group_id(), ""});

                // Posted to the UI thread so the stored members appear before the network call
                // below blocks this background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(list != null){
                            mAdapter.clearAndAddData(list);
                            mTxtGroupMemberCount.setText("群成员" + list.size() + "人");
                        }
                    }
                });

                // 执行网络请求获取群信息
                final GroupBean group = MianApp.getApi().getGroupInfoByRongyunGroupId(mGroupBean.getGroup_rongyun_group_id());
                // This is posted after the first runnable on the same queue, so the server data
                // always replaces the local data and never the other way round.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setData(group);
                    }
                });

                return list;
            }
        };
    }


    /**
     * Each inviteFrom method is the click target for one entry of the invite sheet and just passes
     * that platform's ShareSDK name to invite.
     */
    public void inviteFromQQ(){
        invite(QQ.NAME);
    }

    public void inviteFromQZone(){
        invite(QZone.NAME);
    }

    public void inviteFromWx(){
        invite(Wechat.NAME);
    }

    public void inviteFromWxFriend(){
        invite(WechatMoments.NAME);
    }

    /**
     * 邀请好友加入该群，通过第三方平台分享带有群 id 的链接
     * @param platName 第三方平台的名字
     */
    private void invite(String platName){
        // The sheet is closed first, so it is gone whatever happens next, including the early
        // returns below.
        doCancel();
        if(TextUtils.isEmpty(platName)){
            return;
        }
        String gid = mGroupBean.getGroup_id();
        // The share link is built from the server group id, so without one there is nothing to
        // invite to.
        if(TextUtils.isEmpty(gid)){
            return;
        }

        Platform plat = ShareSDK.getPlatform(platName);
        // Any stored authorisation for the platform is removed before sharing, so each share
        // starts from a fresh account state on that platform.
        if(plat.isValid()){
            plat.removeAccount();
        }

        Platform.ShareParams sp = new Platform.ShareParams();

        sp.setTitle("匿名群聊");
        // An empty group name gives just the fixed invitation text, so the name is never printed
        // as null.
        sp.setText("您的好友邀请您加入匿名群聊" + (TextUtils.isEmpty(mGroupBean.getGroup_name()) ? "" : mGroupBean.getGroup_name()));

        sp.setImageUrl(TextUtils.isEmpty(mGroupBean.getGroup_head_image()) ? "http://head-cdn.example/default/group_head_image/group_head_image_default.jpg" : mGroupBean.getGroup_head_image());
        // The Wechat and WechatMoments platforms share a web page through setUrl. The others get a
        // title link plus a site name and site link instead. Both links are the same base plus the
        // server group id, and the base is chosen by MianApp.mIsTest.
        if(platName.equals(Wechat.NAME) || platName.equals(WechatMoments.NAME)){
            sp.setShareType(Platform.SHARE_WEBPAGE);
            if(platName.equals(WechatMoments.NAME)){
                // For WechatMoments the title is replaced with the full invitation text, including
                // the group name when there is one.
                sp.setTitle("您的好友邀请您加入匿名群聊" + (TextUtils.isEmpty(mGroupBean.getGroup_name()) ? "" : mGroupBean.getGroup_name()));
            }
            sp.setUrl((MianApp.mIsTest ? "http://203.0.113.10/G/" : "http://share.example/G/") + gid);
        }else{
            sp.setTitleUrl((MianApp.mIsTest ? "http://203.0.113.10/G/" : "http://share.example/G/") + gid);
            sp.setSite("面面");
            sp.setSiteUrl("http://www.app-site.example");
        }
        // Share results come back to onComplete, onError and onCancel of this activity, which only
        // log.
        plat.setPlatformActionListener(this);
        plat.SSOSetting(false);
        plat.share(sp);
    }

    @Override
    protected void initPhotoParams() {
        // mDestImageUrl and mIsNeedCrop are fields of BasePhotoActivity. This page sets the
        // destination to the temporary avatar file and turns cropping on.
        mDestImageUrl = MianConstant.f_avatar_temp;
        mIsNeedCrop = true;
    }

    /**
     * 退出群事件
     */
    public void onExitGroupClick(){
        // 1035 is the id that createDialog builds the exit confirmation for. Its OK button calls
        // doExitGroup, which dismisses the same id.
        showMyDialog(1035);
    }

    /**
     * 如果当前是群主，则显示设置群头像的菜单，否则显示群头像大图
     */
    public void onAvatarClick(){
        // The avatar view's selected state also serves as the "editable" flag. setData selects it
        // only when the user is both in the group and its creator, and a successful exit clears
        // it, so a former creator only gets the large-picture view.
        if(mIsGroupCreator && mViewGroupAvatar.isSelected()){
            // Checking the shared backdrop keeps the menu from animating in again while it or the
            // invite sheet is already showing.
            if(mContainerMenuBg.getVisibility() != View.VISIBLE){
                MianUtil.showViewWithAnim(mContainerAvatarMenu, mAnimDownUpIn);
                MianUtil.showViewWithAnim(mContainerMenuBg, mAnimAlphaIn);
            }
        }else{
            doCheckBigPic();
        }
    }

    /**
     * 如果是群主，跳转到修改名称的页面，否则禁止操作
     */
    public void doEditGroupName(){
        // Uses the same gate as onAvatarClick, plus mIsEditingGroupName, which is true while an
        // earlier rename is still going through RongIM and the server.
        if(mIsGroupCreator && mViewGroupName.isSelected() && !mIsEditingGroupName){
            Bundle bundle = new Bundle();
            bundle.putString("title", "群名称");
            bundle.putString("content", mGroupBean.getGroup_name());
            bundle.putString("hint", "请输入新的群名称");
            // The edit page gets a title, the current name, a hint and a length limit of 15.
            // onActivityResult reads the edited text back from the content extra.
            bundle.putInt("limit_count", 15);
            MianUtil.startActivityForResult(this, ActivityProfileItemEdit.class, bundle, REQUEST_EDIT_GROUP_NAME);
        }
    }

    /**
     * 开启/关闭群消息免打扰
     */
    public void doSwitchNoDisturbStatus(){
        String cId = mGroupBean.getGroup_rongyun_group_id();
        // Does nothing for a group without a discussion id. The new state is the inverse of the
        // stored setting, not of the view, so the setting stays the source of truth: for example,
        // stored false becomes true, is saved, and the switch is shown selected.
        if(!TextUtils.isEmpty(cId)){
            boolean shielded = !Setting.isGroupShielded(cId);
            Setting.setGroupShielded(cId, shielded);
            mViewNoDisturb.setSelected(shielded);
        }
    }

    /**
     * 显示找朋友加入群聊的菜单
     */
    public void showInviteMenu(){
        // Skipped while the invite sheet is already visible, which avoids replaying its slide-in.
        if(mContainerInviteSns.getVisibility() != View.VISIBLE){
            MianUtil.showViewWithAnim(mContainerInviteSns, mAnimDownUpIn);
            MianUtil.showViewWithAnim(mContainerMenuBg, mAnimAlphaIn);
        }
    }

    /**
     * 群投诉
     */
    public void doGroupComplain(){
        Intent intent = new Intent(mActivityThis, ActivityGroupComplain.class);
        // The complaint page receives the server group id, not the discussion id.
        intent.putExtra("group_id", mGroupBean.getGroup_id());
        startActivity(intent);
    }

    /**
     * The three avatar-menu actions hide the menu at once through dismissNow instead of the
     * animated doCancel.
     */
    public void doTakePhoto(){
        super.startActivityToTakePhoto();
        dismissNow();
    }

    public void doSelectPic(){
        super.startActivityToSelectPicture();
        dismissNow();
    }

    /**
     * Also called by onAvatarClick for users who cannot edit the avatar. In that case dismissNow
     * only hides views that are already gone.
     */
    public void doCheckBigPic(){
        MianUtil.startActivityCheckBigPic(mActivityThis, mGroupBean.getGroup_head_image());
        dismissNow();
    }

    /**
     * Either menu may be open. Each open one is animated out together with the backdrop.
     */
    public void doCancel(){
        if(mContainerMenuBg.getVisibility() == View.VISIBLE){
            MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
            MianUtil.dismissViewWithAnim(mContainerAvatarMenu, mAnimUpDownOut);
        }

        if(mContainerInviteSns.getVisibility() == View.VISIBLE){
            MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
            MianUtil.dismissViewWithAnim(mContainerInviteSns, mAnimUpDownOut);
        }
    }

    /**
     * Hides only the backdrop and the avatar menu, not the invite sheet; only the avatar-menu
     * actions call it.
     */
    private void dismissNow(){
        mContainerMenuBg.setVisibility(View.GONE);
        mContainerAvatarMenu.setVisibility(View.GONE);
    }

    @Override
    protected void onCropFinished(String path) {
        // Works in three stages: upload the cropped file, send its URL to the server, then show
        // the image the server returns. The loading dialog opens when the upload starts and is
        // dismissed on the failure branches or after the server replies.
        UploadManager.getInstance().uploadInNewThread(UploadManager.FileType.TYPE_IMAGE, path, new UploadListenerAdapter(){
            @Override
            public void onUploadStart() {
                showLoadingDialog();
            }

            @Override
            public void onUploadFinished(final String url) {
                // Callbacks may arrive after the page has been closed, and the isFinishing checks
                // stop them from touching views then.
                if(isFinishing()){
                    return;
                }
                // An empty URL is treated the same as a failed upload.
                if(TextUtils.isEmpty(url)){
                    dismissLoadingDialog();
                    MianUtil.showToast(R.string.avatar_upload_failed);
                }else{
                    Logger.e(url);
                    new SimpleTask<GroupEditResultBean>(){

                        @Override
                        protected GroupEditResultBean doInBackGround() {
                            return MianApp.getApi().updateGroupAvatar(mGroupBean.getGroup_id(), url);
                        }

                        @Override
                        protected void onPostExcute(GroupEditResultBean t) {
                            if(isFinishing()){
                                return;
                            }
                            // The avatar shown and stored is the image URL the server returns, not
                            // the URL that was uploaded.
                            if(t.getState()){
                                MianUtil.displayImageAvatarRound(mImgGroupAvatar, t.getGroup_head_image());
                                mGroupBean.setGroup_head_image(t.getGroup_head_image());
                            }else{
                                MianUtil.showToast(R.string.avatar_upload_failed);
                            }
                            dismissLoadingDialog();
                        }
                    };
                }
            }

            @Override
            public void onUploadFailed() {
                dismissLoadingDialog();
                MianUtil.showToast(R.string.avatar_upload_failed);
            }
        });
    }

    /**
     * 执行退出群操作
     */
    public void doExitGroup(){
        // Guards against a second tap on the dialog's OK while an exit is in progress. The flag is
        // cleared on each path below that finishes the operation.
        if(mIsExitingGroup){
            return;
        }
        mIsExitingGroup = true;
        dismissMyDialog(1035);
        // While the RongIM client is initialising, the exit fails at once with a toast, and the
        // flag is reset so the user can retry.
        if(RongYunController.getInstance().isInitingRongImClient()){
            MianUtil.showToast(R.string.quit_group_failed);
            mIsExitingGroup = false;
            return;
        }
        showLoadingDialog();
        // Leaving happens in RongIM first and then on the server in onSuccess. A RongIM error
        // stops there with a toast.
        RongYunController.getInstance().getRongImClient().quitDiscussion(mGroupBean.getGroup_rongyun_group_id(), new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                new SimpleTask<NormalResultBean>(){

                    @Override
                    protected NormalResultBean doInBackGround() {
                        return MianApp.getApi().quitGroup(mGroupBean);
                    }

                    @Override
                    protected void onPostExcute(NormalResultBean t) {
                        if(isFinishing()){
                            return;
                        }
                        // After leaving, the page stays open as a read-only view. Member-only
                        // controls are hidden, the avatar and name become non-editable by clearing
                        // their selected state, and the adapter drops the edit tiles and the
                        // user's own entry.
                        if(t.getState()){
                            mViewComplain.setVisibility(View.GONE);
                            mViewNoDisturb.setVisibility(View.GONE);
                            mViewGroupAvatar.setSelected(false);
                            mViewGroupName.setSelected(false);
                            mButExit.setVisibility(View.GONE);
                            mButInvite.setVisibility(View.GONE);
                            mAdapter.quitGroup();
                            // getMemberCount() 不包含添加/删除按钮
                            mTxtGroupMemberCount.setText("群成员" + mAdapter.getMemberCount() + "人");
                            String content = "你已退出本群";
                            MessageManager.addNotificationToGroupMsgDb(mGroupBean.getGroup_rongyun_group_id(), content, "[" + content + "]", false, System.currentTimeMillis());
                        }else{
                            // On server failure, the server's own message is shown.
                            MianUtil.showToast(t.getMsg());
                        }
                        dismissLoadingDialog();
                        mIsExitingGroup = false;
                    }
                };
            }

            @Override
            public void onError(RongIMClient.OperationCallback.ErrorCode errorCode) {
                MianUtil.showToast(R.string.quit_group_failed);
                dismissLoadingDialog();
                mIsExitingGroup = false;
            }
        });
    }

    @Override
    protected Dialog createDialog(int id) {
        // The base class gets the first chance. This page only builds dialogs for ids the base
        // returns null for.
        Dialog dialog = super.createDialog(id);
        if (null == dialog) {
            switch (id) {
                case 1035:
                    BaseDialogView base = new BaseDialogView(mActivityThis, R.string.exit_group_hint);
                    base.setOkButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doExitGroup();
                        }
                    });
                    dialog = base.getDialog();
                    break;
            }
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case REQUEST_ADD_MEMBER_TO_GROUP:{
                    // 添加新的用户到群聊
                    if(data != null){
                        // The picker returns FriendBean entries. Entries with an empty user id are
                        // contacts without an account: they stay in list but are left out of
                        // pendingList.
                        final List<FriendBean> list = data.getParcelableArrayListExtra("list_add_to_group");
                        if(list != null && list.size() > 0){
                            mIsAddingMore = true;
                            showLoadingDialog();
                            // 抽取需要更新的用户id
                            List<String> pendingList = new ArrayList<String>();
                            // Example: picking A (user id 7) and B (no user id) gives pendingList
                            // [7] for RongIM, while addMember still receives both A and B.
                            for (FriendBean friend : list){
                                String id = friend.getUserId();
                                if(!TextUtils.isEmpty(id)){
                                    pendingList.add(id);
                                }
                            }
                            if(pendingList.size() > 0){
                                // 先将注册用户添加到融云群组
                                if(RongYunController.getInstance().isInitingRongImClient()){
                                    dismissLoadingDialog();
                                    mIsAddingMore = false;
                                    return;
                                }
                                RongYunController.getInstance().getRongImClient().addMemberToDiscussion(mGroupBean.getGroup_rongyun_group_id(), pendingList, new RongIMClient.OperationCallback() {
                                    // 再将列表中的成员更新到服务器
                                    @Override
                                    public void onSuccess() {
                                        // The server is updated only after RongIM accepts the
                                        // registered users. addMember clears mIsAddingMore when it
                                        // finishes.
                                        addMember(list);
                                    }

                                    @Override
                                    public void onError(RongIMClient.OperationCallback.ErrorCode errorCode) {
                                        // On RongIM failure the server is not told and no message
                                        // is shown.
                                        dismissLoadingDialog();
                                        mIsAddingMore = false;
                                    }
                                });
                            }else{
                                // 没有注册用户时，直接将成员更新到服务器
                                addMember(list);
                            }
                        }
                    }
                }
                break;
                case REQUEST_EDIT_GROUP_NAME:{
                    // 修改群名称
                    if(data != null){
                        final String newGroupName = data.getStringExtra("content");
                        // Empty or unchanged names are ignored, so no request is made for them.
                        if(!TextUtils.isEmpty(newGroupName) && !newGroupName.equals(mGroupBean.getGroup_name())){
                            if(RongYunController.getInstance().isInitingRongImClient()){
                                MianUtil.showToast(R.string.group_name_edit_failed);
                                return;
                            }
                            // Set before the RongIM call and cleared in both outcomes.
                            // doEditGroupName refuses to open the editor while it is true.
                            mIsEditingGroupName = true;
                            // 调用融云的修改群名称接口
                            RongYunController.getInstance().getRongImClient().setDiscussionName(mGroupBean.getGroup_rongyun_group_id(), newGroupName, new RongIMClient.OperationCallback(){

                                @Override
                                public void onSuccess() {
                                    // 通知服务器修改群名称
                                    new SimpleTask<GroupEditResultBean>(){

                                        @Override
                                        protected GroupEditResultBean doInBackGround() {
                                            return MianApp.getApi().updateGroupName(mGroupBean.getGroup_id(), newGroupName);
                                        }

                                        @Override
                                        protected void onPostExcute(GroupEditResultBean t) {
                                            if(isFinishing()){
                                                return;
                                            }
                                            if(t.getState()){
                                                // 执行页面更新
                                                mGroupBean.setGroup_name(newGroupName);
                                                setPageTitle(newGroupName);
                                                mTxtGroupName.setText(newGroupName);
                                                // 其他成员在收到改名通知时改名，自己的会话在这里改
                                                RongYunController.getInstance().renameGroup(mGroupBean.getGroup_rongyun_group_id(), newGroupName);
                                                // 发送群名称更新的广播
                                                Intent intent = new Intent("BC_UPDATE_AFTER_RENAME_GROUP");
                                                // The broadcast carries the discussion id under the
                                                // group_id key, not the server group id, along with
                                                // the new name.
                                                intent.putExtra("group_id", mGroupBean.getGroup_rongyun_group_id());
                                                intent.putExtra("group_name", newGroupName);
                                                MianApp.getApp().sendBroadcast(intent);
                                            }else{
                                                MianUtil.showToast(R.string.group_name_edit_failed);
                                            }
                                            dismissLoadingDialog();
                                            mIsEditingGroupName = false;
                                        }
                                    };

                                }

                                @Override
                                public void onError(RongIMClient.OperationCallback.ErrorCode errorCode) {
                                    mIsEditingGroupName = false;
                                    dismissLoadingDialog();
                                }
                            });
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends the chosen friends to the server, then sends a RongIM discussion notification carrying
     * the server's raw JSON reply. It writes a local notice naming the registered invitees and
     * stores the unregistered ones in the local member table. Finally it adds to the adapter only
     * the members that were not in the group before.
     */
    private void addMember(final List<FriendBean> list){
        new SimpleTask<GroupBean>(){
            @Override
            protected GroupBean doInBackGround() {
                // 将新添加的成员提交到服务器
                String json = MianApp.getApi().addMember(mGroupBean.getGroup_id(), list);
                // The raw JSON is kept because it is both parsed into the new GroupBean and sent
                // unchanged as the notification body.
                GroupBean group = new GroupBean(json);

                if(group.getState()){
                    // 发送群通知
                    RongIMClient.DiscussionNotificationMessage msg = RongIMClient.DiscussionNotificationMessage.obtain(6, json, Session.getUserId());
                    RongYunController.getInstance().getRongImClient().sendNotification(RongIMClient.ConversationType.DISCUSSION, group.getGroup_rongyun_group_id(), msg, null);
                    // 区分注册用户和未注册用户
                    List<String> registedNames = new ArrayList<String>();
                    // Contacts without a user id become local GroupMemberBean rows keyed by
                    // discussion id, holding a name and phone but no user id.
                    List<GroupMemberBean> nonRegisterMems = new ArrayList<GroupMemberBean>();
                    for(FriendBean friend : list){
                        if(TextUtils.isEmpty(friend.getUserId())){
                            GroupMemberBean mem = new GroupMemberBean();
                            mem.setGroup_id(mGroupBean.getGroup_rongyun_group_id());
                            mem.setUser_mark_name(friend.getName());
                            mem.setUser_tetephone(friend.getPhoneNumber());
                            nonRegisterMems.add(mem);
                        }else{
                            registedNames.add(friend.getName());
                        }
                    }

                    // 消息通知
                    if(registedNames.size() > 0){
                        // Example: registered names A and B first build 你邀请A、B、. deleteCharAt
                        // drops the trailing separator, and the suffix gives 你邀请A、B加入本群. The size
                        // check above guarantees at least one name, so there is always a separator
                        // to drop.
                        StringBuffer sb = new StringBuffer();
                        sb.append("你邀请");
                        for(String name : registedNames){
                            sb.append(name).append("、");
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append("加入本群");
                        String discussionId = group.getGroup_rongyun_group_id();
                        String content = sb.toString();
                        MessageManager.addNotificationToGroupMsgDb(discussionId, content, "[" + content + "]", false, System.currentTimeMillis());
                    }
                    // 保存未注册的群成员
                    List<GroupMemberBean> origiList = GroupMemberDBHelper.getInstance().findMy("group_id=? AND user_id=?", new String[]{mGroupBean.getGroup_rongyun_group_id(), ""});
                    if(origiList != null){
                        nonRegisterMems.removeAll(origiList);
                    }
                    GroupMemberDBHelper.getInstance().addMy(nonRegisterMems);
                    return group;
                }

                return group;
            }

            @Override
            protected void onPostExcute(GroupBean t) {
                if(isFinishing()){
                    return;
                }
                if(t.getState()){
                    // 筛选新添加的成员
                    List<GroupMemberBean> postMems = t.getGroupMembers();
                    List<GroupMemberBean> beforeMems = mGroupBean.getGroupMembers();
                    List<GroupMemberBean> list = new ArrayList<GroupMemberBean>();
                    for(GroupMemberBean mem : postMems){
                        if(!beforeMems.contains(mem)){
                            list.add(mem);
                        }
                    }
                    //更新群数据
                    mGroupBean.getGroupMembers().clear();
                    mGroupBean.getGroupMembers().addAll(postMems);
                    // 更新页面
                    mAdapter.addMember(list);
                    mTxtGroupMemberCount.setText("群成员" + mAdapter.getMemberCount() + "人");
                }else{
                    MianUtil.showToast(t.getMsg());
                }
                dismissLoadingDialog();
                // Cleared in both branches so the add tile works again.
                mIsAddingMore = false;
            }
        };
    }

    @Override
    public void onBackPressed() {
        // In edit mode, Back first leaves edit mode if the user's own entry is still in the
        // adapter. Otherwise it closes the page at once.
        if(mAdapter.isEditMode()){
            String myId = Session.getUserId();
            boolean isIn = false;
            for(GroupMemberBean mem : mAdapter.getData()){
                String id = mem.getUser_id();
                if(MianUtil.isAllNotEmpty(id, myId) && id.equals(myId)){
                    isIn = true;
                    break;
                }
            }
            // 当前用户在群内，退出编辑模式
            if(isIn){
                mAdapter.enableEditMode(false);
                return;
            }else{
                // 否则直接关闭页面
                super.onBackPressed();
                return;
            }
        }

        // Any open menu is closed before Back can close the page; the backdrop is visible whenever
        // either menu is open.
        if(mContainerMenuBg.getVisibility() != View.GONE){
            doCancel();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_info;
    }

    /**
     * 展示群信息
     * @param group 群信息对象
     */
    @SuppressWarnings("ConstantConditions")
    private void setData(GroupBean group){
        // A null group, such as one from a failed network fetch, leaves everything as it was.
        if(group != null){
            mGroupBean = group;
            String creatorId = mGroupBean.getGroup_creator_id();
            String myId = Session.getUserId();
            // The user is the creator only when both ids are non-empty and equal; an empty creator
            // id always means not the creator.
            mIsGroupCreator = MianUtil.isAllNotEmpty(creatorId, myId) && creatorId.equals(myId);
            mAdapter.setGroupBean(group);

            MianUtil.displayImageAvatarRound(mImgGroupAvatar, mGroupBean.getGroup_head_image());
            mTxtGroupName.setText(mGroupBean.getGroup_name());

            // Membership comes from the group's member list: the user is in only if some member's
            // user id equals the session id.
            boolean isIn = false;
            // Reset to zero first, so a group with no member list still shows a count.
            mTxtGroupMemberCount.setText("群成员0人");
            if(group.getGroupMembers() != null){
                mTxtGroupMemberCount.setText("群成员" + group.getGroupMembers().size() + "人");
                for(GroupMemberBean mem : group.getGroupMembers()){
                    String id = mem.getUser_id();
                    if(MianUtil.isAllNotEmpty(id, myId) && id.equals(myId)){
                        isIn = true;
                        break;
                    }
                }
            }

            // Members can exit, complain and mute. Only a member who is also the creator can
            // invite or edit the avatar and name.
            mButExit.setVisibility(isIn ? View.VISIBLE : View.GONE);
            mButInvite.setVisibility(isIn && mIsGroupCreator ? View.VISIBLE : View.GONE);
            mViewGroupAvatar.setSelected(isIn && mIsGroupCreator);
            mViewGroupName.setSelected(isIn && mIsGroupCreator);
            mViewComplain.setVisibility(isIn ? View.VISIBLE : View.GONE);
            mViewNoDisturb.setVisibility(isIn ? View.VISIBLE : View.GONE);
            // Hands the members to the adapter, which moves the user to the front and appends the
            // edit tiles. A null list leaves the adapter empty.
            mAdapter.clearAndAddData(group.getGroupMembers());
        }
    }

    @Override
    public void onRefresh() {
        // Reloads the group by discussion id. stopRefresh runs even when the fetch returns null
        // and setData changes nothing.
        new SimpleTask<GroupBean>(){

            @Override
            protected GroupBean doInBackGround() {
                return MianApp.getApi().getGroupInfoByRongyunGroupId(mGroupBean.getGroup_rongyun_group_id());
            }

            @Override
            protected void onPostExcute(GroupBean t) {
                setData(t);
                mListView.stopRefresh();
            }
        };
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * The three share callbacks only log an empty message, and nothing is shown to the user.
     */
    @Override
    public void onCancel(Platform platform, int action) {
        Logger.e("");
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        Logger.e("");
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        Logger.e("");
    }

    /**
     * 群信息中的群成员 adapter
     */
    @SuppressWarnings("ConstantConditions")
    public static class GroupMemberAdapter extends BaseListAdapter<GroupMemberBean>{

        /**
         * Square size for every avatar. It is null when the screen width is unknown, and then the
         * layout's own size is kept.
         */
        private RelativeLayout.LayoutParams mLp;
        //建立监听
        OnGroupEditOperationListener mListener;
        /**
         * While true, removable members show a remove marker and shake, the add and remove tiles
         * are absent, and tapping a member asks the listener to remove it.
         */
        protected boolean mIsEditMode;
        /**
         * Set by setGroupBean from the creator id and checked by enableEditMode and by member
         * clicks.
         */
        boolean mIsCreator;
        protected GroupBean mCurrentGroup;

        /**
         * 编辑群成员状态<br>
         *     修改群成员时，将回调该接口
         */
        public static interface OnGroupEditOperationListener{
            void onAddGroupMember();
            void onRemoveMember(GroupMemberBean bean);
        }

        public GroupMemberAdapter(Activity activity) {
            super(activity);
            if(MianApp.mScreenWidth > 0){
                // The screen width is split into four columns, minus 15 density-independent
                // pixels. For example, width 1080 and density 3 give 270 - 45 = 225 px.
                int width = (int) (MianApp.mScreenWidth / 4 - MianApp.mScreenDensity * 15);
                mLp = new RelativeLayout.LayoutParams(width, width);
            }
        }

        /**
         * 获取群成员个数，该对象不包含添加/删除按钮
         * @return 群成员个数
         */
        public int getMemberCount(){
            // Edit tiles carry a non-null edit type, so only real members are counted: five
            // members plus the add and remove tiles give 5, not 7.
            int count = 0;
            for(GroupMemberBean mem : mData){
                GroupMemberBean.EditType type = mem.getCurrentEditType();
                if(type == null){
                    count++;
                }
            }
            return count;
        }

        /**
         * 退出群后更新页面数据
         */
        public void quitGroup(){
            //先剔除编辑按钮
            removeEditButton();
            //再将当前用户剔除
            for(GroupMemberBean mem : mData){
                // Only the first matching entry is removed. The loop must stop at once, because
                // continuing a for-each after mData.remove would throw
                // ConcurrentModificationException.
                if(isMy(mem)){
                    mData.remove(mem);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        private boolean isMy(GroupMemberBean mem){
            return mem != null && MianUtil.isAllNotEmpty(mem.getUser_id(), Session.getUserId()) && mem.getUser_id().equals(Session.getUserId());
        }

        /**
         * 删除编辑按钮<br>
         * 包括
         * <ul>
         *     <li>{@link GroupMemberBean.EditType#TYPE_ADD}</li>
         *     <li>{@link GroupMemberBean.EditType#TYPE_REMOVE}</li>
         * </ul>
         */
        public void removeEditButton(){
            // An explicit iterator lets several tiles be removed during traversal without
            // ConcurrentModificationException.
            Iterator<GroupMemberBean> iterator = mData.iterator();
            while(iterator.hasNext()){
                GroupMemberBean bean = iterator.next();
                if(bean.getCurrentEditType() != null){
                    iterator.remove();
                }
            }
        }

        @Override
        public int getCount() {
            int size = mData.size();
            // Counts rows of four, rounding up. For example, 10 entries give 10/4 = 2, plus 1 for
            // the remainder, so 3 rows; 8 entries give exactly 2.
            int count = size / 4 + (size % 4 == 0 ? 0 : 1);
            return count;
        }

        /**
         * 设置当前群信息，并判断当前用户是否为群主
         * @param group 群信息
         */
        public void setGroupBean(GroupBean group){
            if(group != null){
                mCurrentGroup = group;

                String id = group.getGroup_creator_id();
                // An empty creator id leaves the previous creator flag unchanged.
                if(!TextUtils.isEmpty(id)){
                    mIsCreator = id.equals(Session.getUserId());
                }
            }
        }

        /**
         * Called after data changes and before notifyDataSetChanged. Callers clear or remove the
         * old edit tiles first; otherwise a second pair would be appended.
         */
        public void refresh(){
            // 将自己移动到首位
            int size = mData.size();
            boolean isIn = false;
            for(int i = 0; i < size;i ++){
                GroupMemberBean mem = mData.get(i);
                if(isMy(mem)){
                    isIn = true;
                    if(i > 0){
                        // This is a swap, not a shift: for example, [A, B, Me] becomes [Me, B, A].
                        Collections.swap(mData, 0, i);
                    }
                    break;
                }
            }

            // 如果满足条件，将显示添加/删除编辑按钮
            if(isIn && !mIsEditMode){
                mData.add(new GroupMemberBean(GroupMemberBean.EditType.TYPE_ADD));
                if(mIsCreator){
                    mData.add(new GroupMemberBean(GroupMemberBean.EditType.TYPE_REMOVE));
                }
            }
        }

        @Override
        public void clearAndAddData(List<GroupMemberBean> data) {
            // A null list clears the grid without adding tiles, because refresh is skipped.
            mData.clear();
            if(data != null){
                mData.addAll(data);
                refresh();
            }
            notifyDataSetChanged();
        }

        /**
         * 添加新成员<br>
         * 添加前先删除编辑按钮，添加后重新生成
         * @param list 数据
         */
        public void addMember(List<GroupMemberBean> list){
            // With nothing to add, the tiles are left alone and nothing is redrawn.
            if(list == null || list.size() == 0){
                return;
            }
            //先将之前的按钮剔除
            removeEditButton();
            mData.addAll(list);
            // 更新按钮
            refresh();
            // 刷新页面
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.item_group_info, null);
            }

            // Each row has four fixed slots, and slot i shows entry position*4 + i.
            View[] containers = new View[]{ViewHolder.getViewById(convertView, R.id.container_item_group_info_0),
                    ViewHolder.getViewById(convertView, R.id.container_item_group_info_1),
                    ViewHolder.getViewById(convertView, R.id.container_item_group_info_2),
                    ViewHolder.getViewById(convertView, R.id.container_item_group_info_3)};

            ImageView[] imgAvatars = new ImageView[]{ViewHolder.getViewById(convertView, R.id.img_item_group_member_avatar_0),
                                                        ViewHolder.getViewById(convertView, R.id.img_item_group_member_avatar_1),
                                                        ViewHolder.getViewById(convertView, R.id.img_item_group_member_avatar_2),
                                                        ViewHolder.getViewById(convertView, R.id.img_item_group_member_avatar_3)};
            if(mLp != null){
                for(int i = 0; i < 4; i++){
                    imgAvatars[i].setLayoutParams(mLp);
                }
            }

            View[] removeIndicators = new View[]{ViewHolder.getViewById(convertView, R.id.img_item_group_member_remove_0),
                                                    ViewHolder.getViewById(convertView, R.id.img_item_group_member_remove_1),
                                                    ViewHolder.getViewById(convertView, R.id.img_item_group_member_remove_2),
                                                    ViewHolder.getViewById(convertView, R.id.img_item_group_member_remove_3)};

            TextView[] txtNames = new TextView[]{ViewHolder.getViewById(convertView, R.id.txt_item_group_member_name_0),
                                                    ViewHolder.getViewById(convertView, R.id.txt_item_group_member_name_1),
                                                    ViewHolder.getViewById(convertView, R.id.txt_item_group_member_name_2),
                                                    ViewHolder.getViewById(convertView, R.id.txt_item_group_member_name_3)};

            // All slots start hidden because convert views are reused. INVISIBLE rather than GONE
            // keeps each slot's space, so a short last row stays aligned.
            containers[0].setVisibility(View.INVISIBLE);
            containers[1].setVisibility(View.INVISIBLE);
            containers[2].setVisibility(View.INVISIBLE);
            containers[3].setVisibility(View.INVISIBLE);
            removeIndicators[0].setVisibility(View.INVISIBLE);
            removeIndicators[1].setVisibility(View.INVISIBLE);
            removeIndicators[2].setVisibility(View.INVISIBLE);
            removeIndicators[3].setVisibility(View.INVISIBLE);
            // Example: position 2 with 10 entries shows entries 8 and 9 in slots 0 and 1, while
            // slots 2 and 3 stay invisible.
            int startPos = position * 4;
            for(int i = 0; i < 4; i++){
                if(startPos + i >= mData.size()){
                    break;
                }
                containers[i].setVisibility(View.VISIBLE);
                final GroupMemberBean bean = mData.get(startPos + i);
                txtNames[i].setText("");
                GroupMemberBean.EditType type = bean.getCurrentEditType();
                // 对可点删除的用户才使用动画
                ObjectAnimator animator = (ObjectAnimator) containers[i].getTag();
                final boolean isMy = MianUtil.isAllNotEmpty(bean.getUser_id(), Session.getUserId()) && bean.getUser_id().equals(Session.getUserId());

                if(mIsEditMode){
                    // The user's own entry never gets a remove marker or a shake.
                    removeIndicators[i].setVisibility(isMy ? View.INVISIBLE : View.VISIBLE);
                    if(!isMy && animator == null){
                        // Rotates between -2 and 2 degrees over 300 ms, reversing forever until
                        // end() is called outside edit mode.
                        animator = ObjectAnimator.ofFloat(containers[i], "rotation", -2f, 2f).setDuration(300);
                        animator.setRepeatMode(ObjectAnimator.REVERSE);
                        animator.setRepeatCount(ObjectAnimator.INFINITE);
                        containers[i].setTag(animator);
                    }
                    if(!isMy && !animator.isRunning()){
                        animator.start();
                    }
                }else{
                    if(animator != null){
                        animator.end();
                    }
                }

                if(type == null){
                    MianUtil.displayImageAvatarRound(imgAvatars[i], bean.getUser_head_image());
                    String phone = bean.getUser_tetephone();
                    String myPhone = Session.getUserPhone();
                    // Names are chosen in this order: the session user's own name when the phone
                    // matches, then the friend's name from the conversation manager, then the
                    // member's phone number.
                    if(MianUtil.isAllNotEmpty(phone, myPhone) && phone.equals(myPhone)){
                        txtNames[i].setText(Session.getUserName());
                    }else{
                        FriendBean friend = RongYunController.getInstance().getConversationManager().findFriend(bean.getUser_id());
                        if(friend == null){
                            txtNames[i].setText(bean.getUser_tetephone());
                        }else{
                            txtNames[i].setText(friend.getName());
                        }
                    }

                    containers[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a member removes it only in edit mode, only for the creator,
                            // and never for the user's own entry.
                            if(!isMy && mIsEditMode && mIsCreator && mListener != null){
                                mListener.onRemoveMember(bean);
                            }
                        }
                    });
                }else{
                    if(type == GroupMemberBean.EditType.TYPE_ADD){
                        imgAvatars[i].setImageResource(R.drawable.img_group_member_add);
                        containers[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mListener != null){
                                    mListener.onAddGroupMember();
                                }
                            }
                        });
                    }else if(type == GroupMemberBean.EditType.TYPE_REMOVE){
                        imgAvatars[i].setImageResource(R.drawable.img_group_member_remove);
                        containers[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The remove tile turns on edit mode, which drops both tiles from
                                // the grid.
                                enableEditMode(true);
                            }
                        });
                    }
                }

            }

            return convertView;
        }

        public boolean isEditMode(){
            return mIsEditMode;
        }

        /**
         * 是否开启编辑模式
         * @param enable 真：开启编辑模式
         */
        public void enableEditMode(boolean enable){
            // Only the creator can switch modes, and only when the mode actually changes. Inside
            // this branch mIsCreator is already true, so leaving edit mode always appends both
            // tiles.
            if(mIsEditMode != enable){
                if(mIsCreator){
                    // 只有群主才能修改群
                    mIsEditMode = enable;
                    if(mIsEditMode){
                        removeEditButton();
                    }else{
                        mData.add(new GroupMemberBean(GroupMemberBean.EditType.TYPE_ADD));
                        if(mIsCreator){
                            mData.add(new GroupMemberBean(GroupMemberBean.EditType.TYPE_REMOVE));
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * 设置添加/删除编辑事件的监听
         * @param listener 实现了 {@link OnGroupEditOperationListener} 的 listener 对象
         */
        public void setOnGroupEditOperationListener(OnGroupEditOperationListener listener){
            mListener = listener;
        }

    }
}
