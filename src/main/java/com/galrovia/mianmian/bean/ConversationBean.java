/*
 * Holds one conversation list entry: title, avatar, peer user id, counts, the last message's time
 * and text, and several int flags. It can be passed between components as a Parcelable. equals and
 * hashCode rest on conversation_id alone, so two beans with the same id count as one in sets and
 * list lookups even if other fields differ.
 */
package com.galrovia.mianmian.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ConversationBean implements Parcelable {

	private String conversation_avatar_url;
	private String conversation_title;
	private String target_user_id;
	private String conversation_id;
	private int is_shield;
	private int total_count;
	private long last_time;
	private String last_content;
	private int unread_cont;
	private int type;
	/**用于标注会话项是否是新建的但是还没收到消息的状态*/
	private int is_new;
	/**用于标注会话是否是我发起的**/
	private int is_my_launched;
	/**用于标注会话项的密关注状态*/
	private int is_cared;
	/**是否被屏蔽*/
	private int is_shield_by_opposite;

	public ConversationBean() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. conversation_id comes before
	 * target_user_id, unlike their declaration order. A new field must be added at the same spot
	 * in both methods, or every later value is read into the wrong field.
	 */
	public ConversationBean(Parcel in) {
		this.conversation_avatar_url = in.readString();
		this.conversation_title = in.readString();
		this.conversation_id = in.readString();
		this.target_user_id = in.readString();
		this.is_shield = in.readInt();
		this.total_count = in.readInt();
		this.last_time = in.readLong();
		this.last_content = in.readString();
		this.unread_cont = in.readInt();
		this.type = in.readInt();
		this.is_new = in.readInt();
		this.is_my_launched = in.readInt();
		this.is_cared = in.readInt();
		is_shield_by_opposite = in.readInt();

	}

	/**
	 * Static creator the platform uses to rebuild beans from a Parcel and to allocate typed arrays
	 * of them.
	 */
	public static final Parcelable.Creator<ConversationBean> CREATOR = new Parcelable.Creator<ConversationBean>() {
		@Override
		public ConversationBean[] newArray(int size) {
			return new ConversationBean[size];
		}

		@Override
		public ConversationBean createFromParcel(Parcel in) {
			return new ConversationBean(in);
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	/**
	 * The write order is the contract with the Parcel constructor: four strings, two ints, the
	 * long time, the last content string, then the five remaining ints.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.conversation_avatar_url);
		out.writeString(this.conversation_title);
		out.writeString(this.conversation_id);
		out.writeString(this.target_user_id);
		out.writeInt(this.is_shield);
		out.writeInt(this.total_count);
		out.writeLong(this.last_time);
		out.writeString(this.last_content);
		out.writeInt(this.unread_cont);
		out.writeInt(this.type);
		out.writeInt(this.is_new);
		out.writeInt(this.is_my_launched);
		out.writeInt(this.is_cared);
		out.writeInt(is_shield_by_opposite);
	}

	public int getIs_new() {
		return is_new;
	}

	public int getIs_shield_by_opposite() {
		return is_shield_by_opposite;
	}

	public void setIs_shield_by_opposite(int is_shield_by_opposite) {
		this.is_shield_by_opposite = is_shield_by_opposite;
	}

	public void setIs_new(int is_new) {
		this.is_new = is_new;
	}

	public int getIs_my_launched() {
		return is_my_launched;
	}

	public void setIs_my_launched(int is_my_launched) {
		this.is_my_launched = is_my_launched;
	}

	public String getConversation_id() {
		return conversation_id;
	}

	public int getIs_cared() {
		return is_cared;
	}

	public void setIs_cared(int is_cared) {
		this.is_cared = is_cared;
	}

	public void setConversation_id(String conversation_id) {
		this.conversation_id = conversation_id;
	}

	public String getTarget_user_id() {
		return target_user_id;
	}

	public void setTarget_user_id(String target_user_id) {
		this.target_user_id = target_user_id;
	}

	public String getConversation_avatar_url() {
		return conversation_avatar_url;
	}

	public void setConversation_avatar_url(String conversation_avatar_url) {
		this.conversation_avatar_url = conversation_avatar_url;
	}

	public String getConversation_title() {
		return conversation_title;
	}

	public void setConversation_title(String conversation_title) {
		this.conversation_title = conversation_title;
	}

	public int getIs_shield() {
		return is_shield;
	}

	public void setIs_shield(int is_shield) {
		this.is_shield = is_shield;
	}

	public int getTotal_count() {
		return total_count;
	}

	public void setTotal_count(int total_count) {
		this.total_count = total_count;
	}

	public long getLast_time() {
		return last_time;
	}

	public void setLast_time(long last_time) {
		this.last_time = last_time;
	}

	public String getLast_content() {
		return last_content;
	}

	public void setLast_content(String last_content) {
		this.last_content = last_content;
	}

	public int getUnread_cont() {
		return unread_cont;
	}

	public void setUnread_cont(int unread_cont) {
		this.unread_cont = unread_cont;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Hashes only conversation_id to stay consistent with equals; a null id gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((conversation_id == null) ? 0 : conversation_id.hashCode());
		return result;
	}

	/**
	 * Two beans are equal when their ids match or both ids are null. The getClass check means an
	 * instance of a subclass never equals a plain ConversationBean.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConversationBean other = (ConversationBean) obj;
		if (conversation_id == null) {
			if (other.conversation_id != null)
				return false;
		} else if (!conversation_id.equals(other.conversation_id))
			return false;
		return true;
	}

}
