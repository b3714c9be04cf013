/*
 * Shows a group opened from a web link and lets the logged-in user join it or open its chat.
 * initViews reads group_id and group_name from a VIEW intent's URI and calls getGroupInfo, whose
 * loaded GroupBean goes to setData. setData stores it in mCurrentGroupBean, rebuilds the list
 * footer and adapter, makes the bottom button visible and points it at doSendMsg or doJoinGroup.
 * doJoinGroup, doSendMsg and doCheckBigPic read mCurrentGroupBean, so they are reached only
 * through views that setData wires. Joining adds the user to the RongIM discussion, then tells the
 * server, then reloads the group.
 */
package com.galrovia.mianmian.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.activity.ActivitySplash;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.bean.GroupMemberBean;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.galrovia.mianmian.view.XListView;

import io.rong.imlib.RongIMClient;

import java.util.Arrays;
import java.util.List;

public class ActivityJoinGroupFromH5 extends BaseActivity {

    protected XListView mListView;
    protected JoinGroupMemberAdapter mAdapter;
    protected ImageView mImgGroupAvatar;
    protected TextView mTxtGroupName, mTxtGroupMemberCount, mTxtJoin;
    protected View mViewGroupAvatar;
    protected View mFooter;

    protected GroupBean mCurrentGroupBean;

    protected String mGroupId;

    @Override
    protected void initViews() {
        // Without a login the page closes itself, sends the broadcast and opens the splash screen
        // instead of loading any group.
        if (!Session.isLogined()) {
            finish();
            sendBroadcast(new Intent("BC_FINISH_ACTIVITY_AFTER_CANCEL_FORCE_UPDATE"));
            MianUtil.startActivity(mActivityThis, ActivitySplash.class);
        } else {
            String groupName = null;
            Intent intent = getIntent();
            // Only ACTION_VIEW intents are parsed; for a query of group_id=12&group_name=Hiking,
            // mGroupId becomes "12" and the title "Hiking". Any other intent leaves mGroupId null,
            // so the wrong-data toast below is shown and no list or button is set up.
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    mGroupId = uri.getQueryParameter("group_id");
                    groupName = uri.getQueryParameter("group_name");
                }
            }
            if (TextUtils.isEmpty(mGroupId)) {
                MianUtil.showToast(R.string.wrong_data);
            } else {
                setLeftButDefaultListener();
                setPageTitle(groupName);
                mListView = getViewById(R.id.listview_activity_group_info);
                mListView.setPullRefreshEnable(false);
                mListView.setDivider(null);

                mTxtJoin = getViewById(R.id.txt_activity_group_join_from_h5_join);

                getGroupInfo(mGroupId);
            }
        }
    }

    public void doSendMsg() {
        // Wired by setData only when the user is already a member, so mCurrentGroupBean is set by
        // the time this runs.
        MianUtil.startActivityChatGroup(mActivityThis, mCurrentGroupBean);
    }

    public void doJoinGroup() {
        final String groupId = mCurrentGroupBean.getGroup_rongyun_group_id();
        final String userId = Session.getUserId();
        // Joining is refused with a toast while the RongIM client is still initialising, or when
        // either the RongIM group id or the session user id is empty.
        if (RongYunController.getInstance().isInitingRongImClient() || !MianUtil.isAllNotEmpty(groupId, userId)) {
            MianUtil.showToast(R.string.join_the_group_failed);
        } else {
            showLoadingDialog();
            // The user is first added to the RongIM discussion; the server join call runs only
            // from onSuccess, so an IM failure never reaches the server.
            RongYunController.getInstance().getRongImClient().addMemberToDiscussion(groupId, Arrays.asList(userId),
                    new RongIMClient.OperationCallback() {

                        @Override
                        public void onSuccess() {
                            new SimpleTask<NormalResultBean>() {
                                @Override
                                protected NormalResultBean doInBackGround() {
                                    return MianApp.getApi().joinGroup(groupId);
                                }

                                @Override
                                protected void onPostExcute(NormalResultBean result) {
                                    if (result != null && result.getState()) {
                                        // The reload lets setData switch the button to
                                        // send-message; clearing its listener meanwhile stops a
                                        // second join tap before the reload's result arrives.
                                        getGroupInfo(mGroupId);
                                        setOnViewClickListener(mTxtJoin, null, mActivityThis);
                                    } else {
                                        MianUtil.showToast(R.string.join_the_group_failed);
                                    }
                                    dismissLoadingDialog();
                                }
                            };
                        }

                        @Override
                        public void onError(final ErrorCode errorCode) {
                            // The error handling is moved onto the UI thread before the toast and
                            // dialog are touched; the numeric error code is only logged.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MianUtil.showToast(R.string.join_the_group_failed);
                                    int code = errorCode.getValue();
                                    Logger.e("" + code);
                                    dismissLoadingDialog();
                                }
                            });
                        }
                    });
        }
    }

    protected void getGroupInfo(final String gid) {
        // An empty id loads nothing and shows no dialog; otherwise the fetched GroupBean, which
        // may be null, goes to setData, which ignores null.
        if (!TextUtils.isEmpty(gid)) {
            showLoadingDialog();
            new SimpleTask<GroupBean>() {
                @Override
                protected GroupBean doInBackGround() {
                    return MianApp.getApi().getGroupInfoByGroupId(gid);
                }

                @Override
                protected void onPostExcute(GroupBean group) {
                    setData(group);
                    dismissLoadingDialog();
                }
            };
        }
    }

    public void onAvatarClick() {
        doCheckBigPic();
    }

    public void doCheckBigPic() {
        // Reached only from the avatar view wired in setData, by which point mCurrentGroupBean
        // holds the loaded group.
        MianUtil.startActivityCheckBigPic(mActivityThis, mCurrentGroupBean.getGroup_head_image());
    }

    /**
     * Views refresh only when the group has at least one member; a null group or an empty member
     * list leaves the page and the join button as they were.
     */
    protected void setData(GroupBean group) {
        if (group != null) {
            mCurrentGroupBean = group;

            List<GroupMemberBean> mems = group.getGroupMembers();
            if (mems != null && mems.size() > 0) {
                View footer = mInflater.inflate(R.layout.view_footer_activity_group_join_from_h5, null);
                mTxtGroupName = MianUtil.getViewById(footer, R.id.txt_activity_group_info_name);
                mImgGroupAvatar = MianUtil.getViewById(footer, R.id.img_activity_group_info_avatar);
                mTxtGroupMemberCount = MianUtil.getViewById(footer, R.id.txt_activity_group_info_member_count);
                mViewGroupAvatar = MianUtil.getViewById(footer, R.id.but_activity_group_info_avatar, "onAvatarClick", mActivityThis);

                MianUtil.displayImageAvatarRound(mImgGroupAvatar, mCurrentGroupBean.getGroup_head_image());
                mTxtGroupName.setText(mCurrentGroupBean.getGroup_name());
                // The count is the list size, so 5 members show as "群成员5人".
                mTxtGroupMemberCount.setText("群成员" + mems.size() + "人");

                // Membership is tested with contains on a bean carrying only the session phone, so
                // the result depends on how GroupMemberBean defines equality.
                GroupMemberBean my = new GroupMemberBean();
                my.setUser_tetephone(Session.getUserPhone());

                // A reload (after joining) puts its footer in place of the last one.
                mListView.removeFooterView(mFooter);
                mFooter = footer;
                mListView.addFooterView(footer);
                // A fresh adapter is built on every load and filled through setGroupBean.
                mAdapter = new JoinGroupMemberAdapter(mActivityThis);
                mAdapter.setGroupBean(mCurrentGroupBean);
                mListView.setAdapter(mAdapter);

                mTxtJoin.setVisibility(View.VISIBLE);
                if (mems.contains(my)) {
                    mTxtJoin.setText(R.string.send_msg);
                    setOnViewClickListener(mTxtJoin, "doSendMsg", mActivityThis);
                } else {
                    mTxtJoin.setText(R.string.join_the_group);
                    setOnViewClickListener(mTxtJoin, "doJoinGroup", mActivityThis);
                }
            }
        }
    }

    /**
     * Member adapter whose rows are exactly the group's members: setGroupBean stores the group in
     * mCurrentGroup and replaces mData with its member list.
     */
    private static class JoinGroupMemberAdapter extends ActivityGroupInfo.GroupMemberAdapter {

        public JoinGroupMemberAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public void setGroupBean(GroupBean group) {
            if (group != null) {
                mCurrentGroup = group;
                clearAndAddData(group.getGroupMembers());
            }
        }

        @Override
        public void clearAndAddData(List<GroupMemberBean> data) {
            // Clearing first keeps a reload from duplicating members; null data leaves an empty
            // list, and notifyDataSetChanged redraws in both cases.
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_join_from_h5;
    }
}
