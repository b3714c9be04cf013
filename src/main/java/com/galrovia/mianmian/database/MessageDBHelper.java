/*
 * Keeps one-to-one messages in table_messages. Each row holds a conversation id, sender, content,
 * time, type, a read flag, a by-SMS flag and a send-success flag. getContentValuesFromT and
 * getTFromCursor map beans to and from rows for the base class's queries. One shared instance is
 * created lazily under the ConversationDBHelper class lock.
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.MessageBean;

import java.util.ArrayList;
import java.util.List;

public class MessageDBHelper extends BaseDBHelper<MessageBean> {

	private static MessageDBHelper mInstance;

	private MessageDBHelper() {
		super(MianApp.getApp());
	}
	
	public static MessageDBHelper getInstance() {
		if (mInstance == null) {
			synchronized (ConversationDBHelper.class) {
				if (mInstance == null) {
					mInstance = new MessageDBHelper();
				}
			}
		}
		return mInstance;
	}
	
	@Override
	protected void initTableNameAndState() {
		mTableName = "table_messages";
		// Defaults: is_send_by_sms 0, is_msg_read 0, is_send_success 1 and type 0 for rows
		// inserted without those columns.
		mTableState = "CREATE TABLE IF NOT EXISTS "+mTableName+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id VARCHAR(100), sender_user_id VARCHAR(10), current_logined_user_id VARCHAR(10), content VARCHAR(65535), time VARCHAR(10), is_send_by_sms INTEGER DEFAULT 0, is_msg_read INTEGER DEFAULT 0, is_send_success INTEGER DEFAULT 1, type INTEGER DEFAULT 0 )";
	}
	
	@Override
	protected ContentValues getContentValuesFromT(MessageBean t) {
		// _id is not put, so inserts get their key from AUTOINCREMENT.
		ContentValues values = new ContentValues();
		values.put("conversation_id", t.getConversation_id());
		values.put("sender_user_id", t.getSender_user_id());
		values.put("content", t.getContent());
		values.put("is_msg_read", t.getIs_msg_read());
		values.put("time", t.getTime());
		values.put("type", t.getType());
		values.put("is_send_by_sms", t.getIs_send_by_sms());
		values.put("is_send_success", t.getIs_send_success());
		return values;
	}
	
	@Override
	protected List<MessageBean> getTFromCursor(Cursor c) {
		// Null, not an empty list, comes back for a null or empty cursor. The cursor is closed on
		// both paths.
		List<MessageBean> list = null;
		if (c != null) {
			if (c.moveToFirst()) {
				list = new ArrayList<MessageBean>();
				// Indexes are resolved once before the loop. A column the cursor lacks gives -1,
				// and that field is left unset on every bean.
				int index_conversation_id = c.getColumnIndex("conversation_id");
				int index_sender_user_id = c.getColumnIndex("sender_user_id"); 
				int index_content = c.getColumnIndex("content");
				int index_time = c.getColumnIndex("time");
				int index_is_msg_read = c.getColumnIndex("is_msg_read");
				int index_is_send_by_sms = c.getColumnIndex("is_send_by_sms");
				int index_is_send_success = c.getColumnIndex("is_send_success");
				int index_id = c.getColumnIndex("_id");
				int index_type = c.getColumnIndex("type");
				do {
					MessageBean bean = new MessageBean();
					if (index_conversation_id > -1) {
						bean.setConversation_id(c.getString(index_conversation_id));
					}
					if (index_sender_user_id > -1) {
						bean.setSender_user_id(c.getString(index_sender_user_id));
					}
					if (index_content > -1) {
						bean.setContent(c.getString(index_content));
					}
					if (index_is_send_by_sms > -1) {
						bean.setIs_send_by_sms(c.getInt(index_is_send_by_sms));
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
					if (index_is_send_success > -1) {
						bean.setIs_send_success(c.getInt(index_is_send_success));
					}
					if (index_id > -1) {
						// The integer _id is read as text, so row 7 yields the id "7".
						bean.setId(c.getString(index_id));
					}
					list.add(bean);
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}
}
