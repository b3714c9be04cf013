/*
 * Keeps group rows in table_groups through the base class. getContentValuesFromT writes beans as
 * rows and getTFromCursor turns cursor rows back into beans. findJoinedGroupList selects rows by
 * group_join_user_id. One shared instance is created lazily, with the same double-checked locking
 * on ConversationDBHelper.class as the other helpers.
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

public class GroupDBHelper extends BaseDBHelper<GroupBean> {

	
	private static GroupDBHelper mInstance;

	private GroupDBHelper() {
		super(MianApp.getApp());
	}
	
	public static GroupDBHelper getInstance() {
		if (mInstance == null) {
			synchronized (ConversationDBHelper.class) {
				if (mInstance == null) {
					mInstance = new GroupDBHelper();
				}
			}
		}
		return mInstance;
	}
	
	@Override
	protected void initTableNameAndState() {
		mTableName = "table_groups";
		// group_join_user_id is the only column with a default value.
		mTableState = "CREATE TABLE IF NOT EXISTS "+mTableName+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id VARCHAR(10), current_logined_user_id VARCHAR(10), group_name VARCHAR(255), group_head_image VARCHAR(255), group_creator_id VARCHAR(10), group_join_user_id VARCHAR(10) DEFAULT '', group_rongyun_group_id VARCHAR(255) )";
	}
	
	public List<GroupBean> findJoinedGroupList(String user_id){
		// Exact match on group_join_user_id. When nothing matches the result is null, because
		// getTFromCursor returns null for an empty cursor.
		return findMy("group_join_user_id=?", new String[]{user_id});
	}

	@Override
	protected ContentValues getContentValuesFromT(GroupBean t) {
		// Puts the six data columns. _id and current_logined_user_id are not put.
		ContentValues values = new ContentValues();
		values.put("group_id", t.getGroup_id());
		values.put("group_name", t.getGroup_name());
		values.put("group_head_image", t.getGroup_head_image());
		values.put("group_creator_id", t.getGroup_creator_id());
		values.put("group_join_user_id", t.getGroup_join_user_id());
		values.put("group_rongyun_group_id", t.getGroup_rongyun_group_id());
		return values;
	}
	
	@Override
	protected List<GroupBean> getTFromCursor(Cursor c) {
		// Null comes back for a null or empty cursor, and the cursor is closed in both cases.
		List<GroupBean> list = null;
		if (c != null) {
			if (c.moveToFirst()) {
				list = new ArrayList<GroupBean>();
				// A -1 index means the cursor lacks that column, and the matching setter is
				// skipped for every row.
				int index_group_id = c.getColumnIndex("group_id");
				int index_group_name = c.getColumnIndex("group_name");
				int index_group_head_image = c.getColumnIndex("group_head_image"); 
				int index_group_creator_id = c.getColumnIndex("group_creator_id");
				int index_group_rongyun_group_id = c.getColumnIndex("group_rongyun_group_id");
				do {
					GroupBean bean = new GroupBean();
					if (index_group_id > -1) {
						bean.setGroup_id(c.getString(index_group_id));
					}
					if (index_group_name > -1) {
						bean.setGroup_name(c.getString(index_group_name));
					}
					if (index_group_head_image > -1) {
						bean.setGroup_head_image(c.getString(index_group_head_image));
					}
					if (index_group_creator_id > -1) {
						bean.setGroup_creator_id(c.getString(index_group_creator_id));
					}
					if (index_group_rongyun_group_id > -1) {
						bean.setGroup_rongyun_group_id(c.getString(index_group_rongyun_group_id));
					}
					list.add(bean);
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}
}
