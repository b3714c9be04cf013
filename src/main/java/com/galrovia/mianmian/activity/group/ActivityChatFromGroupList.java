/*
 * Opens a group chat from a group list by turning the group bean passed in the intent into the
 * conversation state that the parent group-chat activity uses. Every other override only forwards
 * to the parent.
 */
package com.galrovia.mianmian.activity.group;

import android.text.TextUtils;

import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;

public class ActivityChatFromGroupList extends ActivityChatFromGroupComversation {

	@Override
	protected boolean initSelf() {
		mGroupBean = MianUtil.getGroupBeanFromIntentBundle(getIntent());
		if (mGroupBean == null) {
			return false;
		}

		// The group's RongYun id serves as both the conversation id and the chat target. Without
		// it, initSelf returns false.
		mConversationId = mTargetUserId = mGroupBean.getGroup_rongyun_group_id();
		if (TextUtils.isEmpty(mTargetUserId)) {
			return false;
		}

		mConversationBean = RongYunController.getInstance().getConversationManager()
				.getConversation(mConversationId);
		// If the manager has no conversation yet, one is built from the group's image, id and
		// name. An existing conversation with unread messages has its count reset to zero, and
		// mIsNeedUpdateConversationList is set so the list reflects that.
		if (mConversationBean == null) {
			mConversationBean = new ConversationBean();
			mConversationBean.setConversation_avatar_url(mGroupBean
					.getGroup_head_image());
			mConversationBean.setConversation_id(mGroupBean
					.getGroup_rongyun_group_id());
			mConversationBean.setConversation_title(mGroupBean.getGroup_name());
			mConversationBean.setType(3);
		} else if (mConversationBean.getUnread_cont() > 0) {
			mIsNeedUpdateConversationList = true;
			mConversationBean.setUnread_cont(0);
		}

		String creatorId = mGroupBean.getGroup_creator_id();
		String myId = Session.getUserId();
		// The conversation is marked as launched by me only when the signed-in user created the
		// group, and both ids must be non-empty for the comparison.
		if (MianUtil.isAllNotEmpty(creatorId, myId) && creatorId.equals(myId)) {
			if (mConversationBean.getIs_my_launched() == 0) {
				mConversationBean.setIs_my_launched(1);
			}
		}

		setPageTitle(mGroupBean.getGroup_name());
		return true;
	}

	@Override
	public void doCheckGroupInfo() {
		super.doCheckGroupInfo();
	}

	@Override
	protected void getData() {
		super.getData();
	}

	@Override
	public void doChatAudio() {
		super.doChatAudio();
	}

	@Override
	public void doChatFace() {
		super.doChatFace();
	}

	@Override
	public void doChatMore() {
		super.doChatMore();
	}

	@Override
	public void doTakePhoto() {
		super.doTakePhoto();
	}

	@Override
	public void doSelectPicture() {
		super.doSelectPicture();
	}

	@Override
	public void showInviteMenu() {
		super.showInviteMenu();
	}

	@Override
	public void inviteFromQQ() {
		super.inviteFromQQ();
	}

	@Override
	public void inviteFromQZone() {
		super.inviteFromQZone();
	}

	@Override
	public void inviteFromWx() {
		super.inviteFromWx();
	}

	@Override
	public void inviteFromWxFriend() {
		super.inviteFromWxFriend();
	}

	@Override
	public void doCancel() {
		super.doCancel();
	}
}
