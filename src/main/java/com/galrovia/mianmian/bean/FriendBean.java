/*
 * Holds one friend or contact entry, built either from a JSON reply plus a FriendType or from a
 * Parcel. The JSON constructor turns a missing or "null" user id into an empty string, uses the
 * phone number when no mark name is given, maps the enum to an int code and turns the register
 * time string into milliseconds. equals and hashCode use phoneNumber only. isLessThan orders names
 * by their full-spelling form for list sorting.
 */
package com.galrovia.mianmian.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galrovia.mianmian.util.MianUtil;

import org.json.JSONObject;

public class FriendBean implements Parcelable {

	public static enum FriendType {
		LOCAL, ADDRESS, NOT_ADDRESS, BLACK, NEW_ADD, HIDE
	}

	protected String userId; // 好友的ID

	protected String phoneNumber;

	protected String name;

	protected String signature;

	protected String photoUri;

	protected int type;

	private String sex;

	private String isInGroup;

	private long register_time;

	public FriendBean() {
		super();
	}

	/**
	 * type is a separate input and is never read from the JSON.
	 */
	public FriendBean(String jsonStr, FriendType type) {
		JSONObject object = MianUtil.getJsonObject(jsonStr);
		userId = MianUtil.getString(object.opt("friend_user_id"));
		// Both an empty value and the text "null" become "", so later code sees only one form of
		// "no id".
		if (TextUtils.isEmpty(userId) || userId.equals("null")) {
			userId = "";
		}
		name = MianUtil.getString(object.opt("friend_user_mark_name"));
		phoneNumber = MianUtil.getString(object.opt("friend_user_telephone"));
		// For example, a mark name of "null" with phone "12345" gives name "12345". If the phone
		// is also empty, the name stays empty.
		if (TextUtils.isEmpty(name) || name.equals("null")) {
			name = phoneNumber;
		}
		photoUri = MianUtil.getString(object.opt("friend_user_head_image"));
		signature = MianUtil.getString(object.opt("friend_user_sign"));
		// These keys are read exactly as spelled here; changing the spelling changes which JSON
		// fields are read.
		sex = MianUtil.getString(object.opt("frined_user_sex"));
		isInGroup = MianUtil.getString(object.opt("frined_user_is_in_group"));

		// The register time string is converted to milliseconds first and then to a long.
		register_time = MianUtil.getLong(MianUtil.getTimeMillisconds(MianUtil.getString(object.opt("friend_user_register_time"))));
		// Maps the enum to the stored code: ADDRESS and NEW_ADD both give 1, NOT_ADDRESS 2, BLACK
		// 3 and HIDE 4. LOCAL falls to default and leaves type at 0.
		switch (type) {
		case ADDRESS:
			this.type = 1;
			break;
		case NOT_ADDRESS:
			this.type = 2;
			break;
		case BLACK:
			this.type = 3;
			break;
		case NEW_ADD:
			this.type = 1;
			break;
		case HIDE:
			this.type = 4;
			break;
		default:
			break;
		}

	}

	public long getRegister_time() {
		return register_time;
	}

	public void setRegister_time(long register_time) {
		this.register_time = register_time;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getIsInGroup() {
		return isInGroup;
	}

	public void setIsInGroup(String isInGroup) {
		this.isInGroup = isInGroup;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Hashes only phoneNumber to match equals; a null number gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
		return result;
	}

	/**
	 * Entries with the same phone number are equal even when their ids or names differ. Entries
	 * with a null number equal only other entries with a null number.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FriendBean other = (FriendBean) obj;
		if (phoneNumber == null) {
			if (other.phoneNumber != null)
				return false;
		} else if (!phoneNumber.equals(other.phoneNumber))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "FriendBean [userId=" + userId + ", phoneNumber=" + phoneNumber + ", name=" + name + ", signature=" + signature + ", photoUri=" + photoUri + ", type=" + type + ", sex=" + sex + ", isInGroup=" + isInGroup + ", register_time=" + register_time + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor exactly: strings, then type, then sex
		// and isInGroup, then register_time.
		out.writeString(this.userId);
		out.writeString(this.phoneNumber);
		out.writeString(this.name);
		out.writeString(this.signature);
		out.writeString(this.photoUri);
		out.writeInt(this.type);
		out.writeString(this.sex);
		out.writeString(this.isInGroup);
		out.writeLong(this.register_time);
	}

	/**
	 * Reads in the same order writeToParcel writes. A field added to one method must be added to
	 * the other at the same position.
	 */
	public FriendBean(Parcel in) {
		this.userId = in.readString();
		this.phoneNumber = in.readString();
		this.name = in.readString();
		this.signature = in.readString();
		this.photoUri = in.readString();
		this.type = in.readInt();
		this.sex = in.readString();
		this.isInGroup = in.readString();
		this.register_time = in.readLong();
	}

	public static final Parcelable.Creator<FriendBean> CREATOR = new Parcelable.Creator<FriendBean>() {
		@Override
		public FriendBean[] newArray(int size) {
			return new FriendBean[size];
		}

		@Override
		public FriendBean createFromParcel(Parcel in) {
			return new FriendBean(in);
		}
	};

	/**
	 * 用于列表排序
	 * 
	 * @param obj
	 *            作为字典序比较的参照的另一个对象
	 * @return 本对象是否“小于”另一个对象
	 */
	public boolean isLessThan(FriendBean obj) {
		// Both names are converted to their full spelling and compared lexicographically. For
		// example, spellings "li" and "wang" give true, because "li" sorts first.
		String s1 = MianUtil.getFullSpellCharacters(name);
		String s2 = MianUtil.getFullSpellCharacters(obj.getName());

		return s1.compareTo(s2) < 0;
	}
}
