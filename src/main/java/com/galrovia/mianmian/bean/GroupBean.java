/*
 * Holds one chat group parsed from a server JSON reply and passes it between Android components as
 * a Parcelable. The one-argument JSON constructor also writes the group and its members into local
 * tables through GroupDBHelper and GroupMemberDBHelper. The two-argument constructor fills only
 * the counts, the membership flag and the joining user, and touches no database. Equality and
 * hashing use group_rongyun_group_id alone. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.galrovia.mianmian.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galrovia.mianmian.database.GroupDBHelper;
import com.galrovia.mianmian.database.GroupMemberDBHelper;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.MianUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupBean extends NormalResultBean implements Parcelable {

	private String group_id;

	private String group_name;

	private String group_head_image;

	private String group_creator_id;

	/**
	 * This id is the key for equals, hashCode, the stored group row and each member's group_id.
	 * The server string "null" is turned into Java null.
	 */
	private String group_rongyun_group_id;

	private List<GroupMemberBean> memberList;

	private int group_max_count;

	private int group_current_count;

	private boolean group_self_in;

	/**
	 * Starts as an empty string and is changed only by the two-argument constructor or the setter.
	 * It is not written to the parcel.
	 */
	private String group_join_user_id = "";

	public GroupBean() {
	}

	public GroupBean(String jsonStr) {
		Map<String, String> data = MianUtil.getMapFromJsonStr(jsonStr);
		stateInt = MianUtil.getInt(data.get("state"));
		msg = MianUtil.getString(data.get("msg"));
		group_id = MianUtil.getString(data.get("group_id"));
		group_name = MianUtil.getString(data.get("group_name"));
		group_head_image = MianUtil.getString(data.get("group_head_image"));
		// The server's owner id is stored as the creator id that isMyGroup compares with
		// Session.getUserId().
		group_creator_id = MianUtil.getString(data.get("group_owner_user_id"));
		group_rongyun_group_id = MianUtil.getString(data.get("group_rongyun_group_id"));
		// 字符串"null"视为没有群组id
		if (group_rongyun_group_id.equals("null")) {
			group_rongyun_group_id = null;
		}

		// 保存群组到本地数据库
		if (getState() && !TextUtils.isEmpty(group_rongyun_group_id)) {
			GroupDBHelper.getInstance().deleteMy("group_rongyun_group_id=?", group_rongyun_group_id);
			GroupDBHelper.getInstance().addMy(this);
		}

		if (data.containsKey("group_member_list")) {
			try {
				JSONArray array = new JSONArray(data.get("group_member_list"));
				int length = array.length();
				// An empty array leaves memberList null, so callers of getGroupMembers must handle
				// null.
				if (length > 0) {
					if (memberList == null)
						memberList = new ArrayList<GroupMemberBean>();
					// Each member is tagged with this group's id, which the member-table delete
					// below filters on.
					for (int i = 0; i < length; i++)
						memberList.add(new GroupMemberBean(array.getString(i),
								group_rongyun_group_id));
					// 保存群成员到本地数据库
					if (getState() && memberList.size() > 0) {
						// Removes this group's stored members whose user_id is not the empty
						// string, then inserts the freshly parsed list.
						GroupMemberDBHelper.getInstance().deleteMy(
								"group_id=? AND user_id !=?", group_rongyun_group_id, "");
						GroupMemberDBHelper.getInstance().addMy(memberList);
					}
				}
			} catch (JSONException e) {
				// A malformed element stops parsing. Members added before the failure stay in
				// memberList but are not saved, because the save follows the loop.
				e.printStackTrace();
			}
		}
	}

	public GroupBean(String jsonStr, String userId) {
		Map<String, String> data = MianUtil.getMapFromJsonStr(jsonStr);
		stateInt = MianUtil.getInt(data.get("state"));
		msg = MianUtil.getString(data.get("msg"));
		group_id = MianUtil.getString(data.get("group_id"));
		group_name = MianUtil.getString(data.get("group_name"));
		group_head_image = MianUtil.getString(data.get("group_head_image"));
		group_creator_id = MianUtil.getString(data.get("group_owner_user_id"));
		group_current_count = MianUtil.getInt(data.get("group_member_num"));
		group_max_count = MianUtil.getInt(data.get("group_member_max"));
		// Clamps the count to the maximum, so group_member_num 12 with group_member_max 10 gives
		// 10.
		if (group_current_count > group_max_count) {
			group_current_count = group_max_count;
		}
		group_self_in = MianUtil.getBoolean(data.get("self_in_group"));
		group_rongyun_group_id = MianUtil.getString(data.get("group_rongyun_group_id"));
		// 字符串"null"视为没有群组id
		if (group_rongyun_group_id.equals("null")) {
			group_rongyun_group_id = null;
		}
		this.group_join_user_id = userId;
	}

	public boolean isGroup_self_in() {
		return group_self_in;
	}

	public void setGroup_self_in(boolean group_self_in) {
		this.group_self_in = group_self_in;
	}

	public int getGroup_current_count() {
		return group_current_count;
	}

	public int getGroup_max_count() {
		return group_max_count;
	}

	public List<GroupMemberBean> getGroupMembers() {
		return memberList;
	}

	public String getGroup_join_user_id() {
		return group_join_user_id;
	}

	public void setGroup_join_user_id(String group_join_user_id) {
		this.group_join_user_id = group_join_user_id;
	}

	public void setGroupMembers(List<GroupMemberBean> groupMembers) {
		this.memberList = groupMembers;
	}

	public String getGroup_rongyun_group_id() {
		return group_rongyun_group_id;
	}

	public void setGroup_rongyun_group_id(String group_rongyun_group_id) {
		this.group_rongyun_group_id = group_rongyun_group_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getGroup_head_image() {
		return group_head_image;
	}

	public void setGroup_head_image(String group_head_image) {
		this.group_head_image = group_head_image;
	}

	public String getGroup_creator_id() {
		return group_creator_id;
	}

	public void setGroup_creator_id(String group_creator_id) {
		this.group_creator_id = group_creator_id;
	}

	public boolean isMyGroup() {
		return !TextUtils.isEmpty(group_creator_id) && group_creator_id.equals(Session.getUserId());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id counts, matching equals; a null id hashes to 31 * 1 + 0 = 31.
		result = prime
				* result
				+ ((group_rongyun_group_id == null) ? 0 : group_rongyun_group_id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GroupBean other = (GroupBean) obj;
		// Two beans with null ids are equal, and differences in name, image or members never
		// affect the result.
		if (group_rongyun_group_id == null) {
			if (other.group_rongyun_group_id != null)
				return false;
		} else if (!group_rongyun_group_id.equals(other.group_rongyun_group_id))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "GroupBean [group_id=" + group_id + ", group_name=" + group_name
				+ ", group_head_image=" + group_head_image + ", group_creator_id="
				+ group_creator_id + ", group_rongyun_group_id=" + group_rongyun_group_id
				+ "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these five strings and the member list are written. The counts, self_in flag, join
		// user id, stateInt and msg come back as their defaults after unparceling.
		dest.writeString(group_id);
		dest.writeString(group_name);
		dest.writeString(group_head_image);
		dest.writeString(group_creator_id);
		dest.writeString(group_rongyun_group_id);
		dest.writeTypedList(memberList);
	}

	public static final Creator<GroupBean> CREATOR = new Creator<GroupBean>() {
		@Override
		public GroupBean createFromParcel(Parcel in) {
			return new GroupBean(in);
		}

		@Override
		public GroupBean[] newArray(int size) {
			return new GroupBean[size];
		}
	};

	public GroupBean(Parcel in) {
		group_id = in.readString();
		group_name = in.readString();
		group_head_image = in.readString();
		group_creator_id = in.readString();
		group_rongyun_group_id = in.readString();
		// A new list is always created here, so an unparceled bean never has a null memberList,
		// unlike one built from JSON with no members.
		memberList = new ArrayList<GroupMemberBean>();
		in.readTypedList(memberList, GroupMemberBean.CREATOR);
	}

}
