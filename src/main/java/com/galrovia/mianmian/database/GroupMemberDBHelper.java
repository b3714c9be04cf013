/*
 * Keeps group member rows in table_group_members. Each row links a group_id to a user_id and holds
 * that member's names, images and phone number. Beans are written as ContentValues by
 * getContentValuesFromT and rebuilt from cursors by getTFromCursor. Queries and deletes come from
 * the base class. One shared instance is created lazily under the ConversationDBHelper class lock.
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.GroupMemberBean;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberDBHelper extends BaseDBHelper<GroupMemberBean> {
	
	private static GroupMemberDBHelper mInstance;

	private GroupMemberDBHelper() {
		super(MianApp.getApp());
	}

	/**
	 * The outer check avoids the lock on later calls. The inner check keeps two racing threads
	 * from each creating an instance.
	 */
	public static GroupMemberDBHelper getInstance() {
		if (mInstance == null) {
			synchronized (ConversationDBHelper.class) {
				if (mInstance == null) {
					mInstance = new GroupMemberDBHelper();
				}
			}
		}
		return mInstance;
	}

	@Override
	protected void initTableNameAndState() {
		mTableName = "table_group_members";
		// The phone column is spelled user_tetephone here and in both mapping methods below, so
		// renaming it means changing all three places.
		mTableState = "CREATE TABLE IF NOT EXISTS "
				+ mTableName
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id VARCHAR(100), user_id VARCHAR(10), user_tetephone VARCHAR(11), current_logined_user_id VARCHAR(10), user_mark_name VARCHAR(255), user_head_image VARCHAR(255), user_chat_name VARCHAR(255), user_chat_head_image VARCHAR(255) )";
	}

	@Override
	protected ContentValues getContentValuesFromT(GroupMemberBean t) {
		// current_logined_user_id and _id are not put.
		ContentValues values = new ContentValues();
		values.put("group_id", t.getGroup_id());
		values.put("user_id", t.getUser_id());
		values.put("user_mark_name", t.getUser_mark_name());
		values.put("user_head_image", t.getUser_head_image());
		values.put("user_chat_name", t.getUser_chat_name());
		values.put("user_chat_head_image", t.getUser_chat_head_image());
		values.put("user_tetephone", t.getUser_tetephone());
		return values;
	}

	@Override
	protected List<GroupMemberBean> getTFromCursor(Cursor c) {
		// Null, not an empty list, is returned when the cursor is null or has no rows. The cursor
		// is closed either way.
		List<GroupMemberBean> list = null;
		if (c != null) {
			if (c.moveToFirst()) {
				list = new ArrayList<GroupMemberBean>();
				// Indexes are resolved once before the loop. Any column absent from the cursor
				// gives -1, and its bean field stays unset.
				int index_group_id = c.getColumnIndex("group_id");
				int index_user_id = c.getColumnIndex("user_id");
				int index_user_mark_name = c.getColumnIndex("user_mark_name");
				int index_user_head_image = c.getColumnIndex("user_head_image");
				int index_user_chat_name = c.getColumnIndex("user_chat_name");
				int index_user_chat_head_image = c.getColumnIndex("user_chat_head_image");
				int index_user_tetephone = c.getColumnIndex("user_tetephone");
				do {
					GroupMemberBean bean = new GroupMemberBean();
					if (index_group_id > -1) {
						bean.setGroup_id(c.getString(index_group_id));
					}
					if (index_user_id > -1) {
						bean.setUser_id(c.getString(index_user_id));
					}
					if (index_user_mark_name > -1) {
						bean.setUser_mark_name(c.getString(index_user_mark_name));
					}
					if (index_user_head_image > -1) {
						bean.setUser_head_image(c.getString(index_user_head_image));
					}
					if (index_user_chat_name > -1) {
						bean.setUser_chat_name(c.getString(index_user_chat_name));
					}
					if (index_user_chat_head_image > -1) {
						bean.setUser_chat_head_image(c.getString(index_user_chat_head_image));
					}
					if (index_user_tetephone > -1) {
						bean.setUser_tetephone(c.getString(index_user_tetephone));
					}
					list.add(bean);
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}
}
