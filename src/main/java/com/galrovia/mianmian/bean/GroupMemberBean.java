/*
 * Describes one group member, either parsed from one element of a group's member list JSON or
 * built with only an EditType or a name and head image. GroupBean creates members through the JSON
 * constructor, passing its own group id, and parcels them as a typed list through CREATOR.
 * Equality and hashing use user_tetephone alone.
 */
package com.galrovia.mianmian.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrovia.mianmian.util.MianUtil;

import java.util.Map;

public class GroupMemberBean implements Parcelable {

	/** 添加群聊成员，删除群聊成员 **/
	public enum EditType {
		TYPE_ADD, TYPE_REMOVE
	};

	/**
	 * Fields start as empty strings, so the EditType and three-argument constructors leave ""
	 * rather than null in the fields they do not set.
	 */
	private String group_id = "";

	private String user_id = "";

	private String user_mark_name = "";

	private String user_head_image = "";

	private String user_chat_name = "";

	private String user_chat_head_image = "";

	private String user_tetephone = "";

	/**
	 * This field is not written to the parcel, so it is null after unparceling. Only the EditType
	 * constructor sets it.
	 */
	private EditType currentEditType;

	public GroupMemberBean() {
	}

	public GroupMemberBean(Parcel in) {
		// The read order must match writeToParcel exactly: seven strings in the same sequence.
		group_id = in.readString();
		user_id = in.readString();
		user_mark_name = in.readString();
		user_head_image = in.readString();
		user_chat_name = in.readString();
		user_chat_head_image = in.readString();
		user_tetephone = in.readString();
	}

	public GroupMemberBean(EditType type) {
		currentEditType = type;
	}

	public GroupMemberBean(String jsonStr, String group_rongyun_group_id) {
		Map<String, String> data = MianUtil.getMapFromJsonStr(jsonStr);
		user_id = MianUtil.getString(data.get("user_id"));
		user_mark_name = MianUtil.getString(data.get("group_user_mark_name"));
		user_head_image = MianUtil.getString(data.get("group_user_head_image"));
		user_chat_name = MianUtil.getString(data.get("group_user_chat_name"));
		user_chat_head_image = MianUtil.getString(data.get("group_user_chat_head_image"));
		// The JSON key user_telephone is stored under this field's own spelling.
		user_tetephone = MianUtil.getString(data.get("user_telephone"));
		// group_id comes from the caller, not from the JSON element.
		group_id = group_rongyun_group_id;
	}

	/** 只设置名称和头像，isAdd不使用 **/
	public GroupMemberBean(String user_mark_name, String user_head_image, boolean isAdd) {
		this.user_mark_name = user_mark_name;
		this.user_head_image = user_head_image;
	}

	public EditType getCurrentEditType() {
		return currentEditType;
	}

	@Override
	public String toString() {
		return "GroupMemberBean [group_id=" + group_id + ", user_id=" + user_id
				+ ", user_mark_name=" + user_mark_name + ", user_head_image=" + user_head_image
				+ ", user_chat_name=" + user_chat_name + ", user_chat_head_image="
				+ user_chat_head_image + ", user_tetephone=" + user_tetephone + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the phone field counts, matching equals. An empty phone "" hashes to 31 * 1 + 0 =
		// 31, so every member without a phone gets the same hash.
		result = prime * result + ((user_tetephone == null) ? 0 : user_tetephone.hashCode());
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
		GroupMemberBean other = (GroupMemberBean) obj;
		// Members with the same phone are equal even across groups or with different user ids.
		// Every bean left with "" as its phone compares equal to every other such bean, which
		// affects list and set lookups.
		if (user_tetephone == null) {
			if (other.user_tetephone != null)
				return false;
		} else if (!user_tetephone.equals(other.user_tetephone))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(group_id);
		dest.writeString(user_id);
		dest.writeString(user_mark_name);
		dest.writeString(user_head_image);
		dest.writeString(user_chat_name);
		dest.writeString(user_chat_head_image);
		dest.writeString(user_tetephone);
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_mark_name() {
		return user_mark_name;
	}

	public void setUser_mark_name(String user_mark_name) {
		this.user_mark_name = user_mark_name;
	}

	public String getUser_head_image() {
		return user_head_image;
	}

	public void setUser_head_image(String user_head_image) {
		this.user_head_image = user_head_image;
	}

	public String getUser_chat_name() {
		return user_chat_name;
	}

	public void setUser_chat_name(String user_chat_name) {
		this.user_chat_name = user_chat_name;
	}

	public String getUser_chat_head_image() {
		return user_chat_head_image;
	}

	public void setUser_chat_head_image(String user_chat_head_image) {
		this.user_chat_head_image = user_chat_head_image;
	}

	public String getUser_tetephone() {
		return user_tetephone;
	}

	public void setUser_tetephone(String user_tetephone) {
		this.user_tetephone = user_tetephone;
	}

	public static final Creator<GroupMemberBean> CREATOR = new Creator<GroupMemberBean>() {
		@Override
		public GroupMemberBean createFromParcel(Parcel in) {
			return new GroupMemberBean(in);
		}

		@Override
		public GroupMemberBean[] newArray(int size) {
			return new GroupMemberBean[size];
		}
	};

}
