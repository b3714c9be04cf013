/*
 * Keeps group chat messages in table_group_messages. Each row holds a conversation id, sender,
 * content, time, read flag, type, and the sender's chat name and image. Beans become ContentValues
 * in getContentValuesFromT and come back from cursors in getTFromCursor. Reads and writes go
 * through the base class. One shared instance is created lazily under the ConversationDBHelper
 * class lock.
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.GroupMessageBean;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageDBHelper extends BaseDBHelper<GroupMessageBean> {

	private static GroupMessageDBHelper mInstance;

	private GroupMessageDBHelper() {
		super(MianApp.getApp());
	}
	
	public static GroupMessageDBHelper getInstance() {
		if (mInstance == null) {
			synchronized (ConversationDBHelper.class) {
				if (mInstance == null) {
					mInstance = new GroupMessageDBHelper();
				}
			}
		}
		return mInstance;
	}
	
	@Override
	protected void initTableNameAndState() {
		mTableName = "table_group_messages";
		// Defaults: msg_id -1, is_msg_read 0 and type 0 for rows inserted without those columns.
		mTableState = "CREATE TABLE IF NOT EXISTS "+mTableName+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER DEFAULT -1, conversation_id VARCHAR(100), sender_user_id VARCHAR(10), current_logined_user_id VARCHAR(10), content VARCHAR(65535), time VARCHAR(10), chat_name VARCHAR(255), chat_head_image VARCHAR(255), is_msg_read INTEGER DEFAULT 0, type INTEGER DEFAULT 0 )";
	}
	
	@Override
	protected ContentValues getContentValuesFromT(GroupMessageBean t) {
		ContentValues values = new ContentValues();
		values.put("conversation_id", t.getConversation_id());
		values.put("sender_user_id", t.getSender_user_id());
		values.put("content", t.getContent());
		values.put("is_msg_read", t.getIs_msg_read());
		values.put("time", t.getTime());
		values.put("type", t.getType());
		values.put("chat_name", t.getChat_name());
		values.put("chat_head_image", t.getChat_head_image());
		// _id is taken from the bean, so the values carry the primary key. In SQLite a null _id in
		// an insert makes AUTOINCREMENT assign the next key.
		values.put("_id", t.getId());
		values.put("msg_id", t.getMsg_id());
		return values;
	}
	
	@Override
	protected List<GroupMessageBean> getTFromCursor(Cursor c) {
		// Returns null for a null or empty cursor, and closes the cursor on both paths.
		List<GroupMessageBean> list = null;
		if (c != null) {
			if (c.moveToFirst()) {
				list = new ArrayList<GroupMessageBean>();
				// Indexes are found once. A -1 result means the cursor lacks that column, and its
				// setter is skipped.
				int index_conversation_id = c.getColumnIndex("conversation_id");
				int index_sender_user_id = c.getColumnIndex("sender_user_id"); 
				int index_content = c.getColumnIndex("content");
				int index_time = c.getColumnIndex("time");
				int index_is_msg_read = c.getColumnIndex("is_msg_read");
				int index_sender_chat_name = c.getColumnIndex("chat_name");
				int index_sender_chat_head_image = c.getColumnIndex("chat_head_image");
				int index_id = c.getColumnIndex("_id");
				int index_msg_id = c.getColumnIndex("msg_id");
				int index_type = c.getColumnIndex("type");
				do {
					GroupMessageBean bean = new GroupMessageBean();
					if (index_conversation_id > -1) {
						bean.setConversation_id(c.getString(index_conversation_id));
					}
					if (index_sender_user_id > -1) {
						bean.setSender_user_id(c.getString(index_sender_user_id));
					}
					if (index_content > -1) {
						bean.setContent(c.getString(index_content));
					}
					if (index_is_msg_read > -1) {
						bean.setIs_msg_read(c.getInt(index_is_msg_read));
					}
					if (index_time > -1) {
						bean.setTime(c.getString(index_time));
					}
					if (index_type > -1) {
						bean.setType(c.getInt(index_type));
					}
					if (index_sender_chat_name > -1) {
						bean.setChat_name(c.getString(index_sender_chat_name));
					}
					if (index_sender_chat_head_image > -1) {
						bean.setChat_head_image(c.getString(index_sender_chat_head_image));
					}
					if (index_id > -1) {
						// _id is read as a string, so a row with key 42 gives the bean the id
						// "42".
						bean.setId(c.getString(index_id));
					}
					if (index_msg_id > -1) {
						bean.setMsg_id(c.getInt(index_msg_id));
					}
					list.add(bean);
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}
}
