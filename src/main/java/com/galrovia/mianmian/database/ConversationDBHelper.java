/*
 * Lazily created singleton helper for the conversations table, built on the application context.
 * It defines the column names and the CREATE statement, and maps ConversationBean objects to rows
 * and back. Its two lookups, newest first and by conversation id, go through findMy, so they only
 * see rows of the session user.
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.ConversationBean;

import java.util.ArrayList;
import java.util.List;

public class ConversationDBHelper extends BaseDBHelper<ConversationBean> {

	private static ConversationDBHelper mInstance;

	private ConversationDBHelper() {
		super(MianApp.getApp());
	}

	/**
	 * Checks mInstance twice so the lock is taken only while no instance exists yet.
	 */
	public static ConversationDBHelper getInstance() {
		if (mInstance == null) {
			synchronized (ConversationDBHelper.class) {
				if (mInstance == null) {
					mInstance = new ConversationDBHelper();
				}
			}
		}
		return mInstance;
	}

	private static final String COL_ID = "_id";
	private static final String COL_CONVERSATION_AVATAR_URL = "conversation_avatar_url";
	/**
	 * Filled in by BaseDBHelper's addMy methods, not by getContentValuesFromT.
	 */
	private static final String COL_CURRENT_LOGINED_USER_ID = "current_logined_user_id";
	private static final String COL_CONVERSATION_TITLE = "conversation_title";
	private static final String COL_CONVERSATION_ID = "conversation_id";
	private static final String COL_TARGET_USER_ID = "target_user_id";
	private static final String COL_SENDER_USER_ID = "sender_user_id";
	private static final String COL_IS_SHIELD = "is_shield";
	private static final String COL_IS_MY_LAUNCHED = "is_my_launched";
	private static final String COL_TOTAL_COUNT = "total_count";
	private static final String COL_LAST_TIME = "last_time";
	private static final String COL_LAST_CONTENT = "last_content";
	private static final String COL_UNREAD_CONT = "unread_cont";
	private static final String COL_IS_BLACKLIST = "is_blacklist";
	private static final String COL_IS_NEW = "is_new";
	private static final String COL_IS_CARED = "is_cared";
	private static final String COL_IS_SHIELD_BY_OPPOSITE = "is_shield_by_opposite";
	private static final String COL_TYPE = "type";

	

	@Override
	protected void initTableNameAndState() {
		// A new column here also needs an ALTER TABLE step in BaseDBHelper.onUpgrade and a higher
		// DB_VERSION, because tables that already exist are skipped by IF NOT EXISTS.
		mTableName = "table_conversations";
		mTableState = "CREATE TABLE IF NOT EXISTS table_conversations(" +
				COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COL_CONVERSATION_AVATAR_URL +" VARCHAR(255), " +
				COL_CURRENT_LOGINED_USER_ID + " VARCHAR(10), " +
				COL_CONVERSATION_TITLE + " VARCHAR(30), " +
				COL_CONVERSATION_ID + " VARCHAR(100), " +
				COL_TARGET_USER_ID + " VARCHAR(100), " +
				COL_SENDER_USER_ID + " VARCHAR(100), " +
				COL_IS_SHIELD + " INTEGER DEFAULT " + 0 + ", " +
				COL_IS_MY_LAUNCHED + " INTEGER DEFAULT " + 0 + ", " +
				COL_TOTAL_COUNT + " INTEGER(5), " +
				COL_LAST_TIME + " FLOAT DEFAULT " + 0 + ", " +
				COL_LAST_CONTENT + " VARCHAR(65535), " +
				COL_UNREAD_CONT + " INTEGER DEFAULT " + 0 + ", " +
				COL_IS_BLACKLIST + " INTEGER DEFAULT " + 0 + ", " +
				COL_IS_NEW + " INTEGER DEFAULT " + 0 + ", "+
				COL_IS_CARED + " INTEGER DEFAULT " + 0 + ", "+
				COL_IS_SHIELD_BY_OPPOSITE + " INTEGER DEFAULT " + 0 + ", "+
				COL_TYPE + " INTEGER DEFAULT " + 0 + ")";
	}

	public List<ConversationBean> findMyAllByTimeDesc () {
		// Orders by last_time so the most recent conversation comes first; returns null when the
		// user has none.
		return findMy(null, null, COL_LAST_TIME+ " DESC", null);
	}

	/**
	 * conversation_id has no UNIQUE constraint, so if duplicates exist the first row the query
	 * returns is used; returns null when none match or the query fails.
	 */
	public ConversationBean getConversationById(String conversation_id) {
		List<ConversationBean> list = findMy(COL_CONVERSATION_ID + "=?", new String[]{conversation_id});
		if(list != null && list.size() >= 1) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public ContentValues getContentValuesFromT(ConversationBean t) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COL_CONVERSATION_AVATAR_URL, t.getConversation_avatar_url());
		contentValues.put(COL_CONVERSATION_TITLE, t.getConversation_title());
		contentValues.put(COL_CONVERSATION_ID, t.getConversation_id());
		contentValues.put(COL_TARGET_USER_ID, t.getTarget_user_id());
		contentValues.put(COL_IS_SHIELD, t.getIs_shield());
		contentValues.put(COL_IS_MY_LAUNCHED, t.getIs_my_launched());
		contentValues.put(COL_TOTAL_COUNT, t.getTotal_count());
		contentValues.put(COL_LAST_TIME, t.getLast_time());
		contentValues.put(COL_LAST_CONTENT, t.getLast_content());
		contentValues.put(COL_UNREAD_CONT, t.getUnread_cont());
		contentValues.put(COL_IS_NEW, t.getIs_new());
		contentValues.put(COL_TYPE, t.getType());
		contentValues.put(COL_IS_CARED, t.getIs_cared());
		contentValues.put(COL_IS_SHIELD_BY_OPPOSITE, t.getIs_shield_by_opposite());
		return contentValues;
	}

	@Override
	protected List<ConversationBean> getTFromCursor(Cursor c) {
		List<ConversationBean> list = null;
		if(c != null) { 
			if(c.moveToFirst()) {
				list = new ArrayList<ConversationBean>();
				

				// Indices are looked up once, before the loop; -1 means the column is absent, so
				// its setter is skipped and the bean keeps its default.
				int index_conversation_avatar_url = c.getColumnIndex(COL_CONVERSATION_AVATAR_URL);
				int index_conversation_title = c.getColumnIndex(COL_CONVERSATION_TITLE);
				int index_conversation_id = c.getColumnIndex(COL_CONVERSATION_ID);
				int index_target_user_id = c.getColumnIndex(COL_TARGET_USER_ID);
				int index_is_shield = c.getColumnIndex(COL_IS_SHIELD);
				int index_total_count = c.getColumnIndex(COL_TOTAL_COUNT);
				int index_last_time = c.getColumnIndex(COL_LAST_TIME);
				int index_last_content = c.getColumnIndex(COL_LAST_CONTENT);
				int index_is_my_launched = c.getColumnIndex(COL_IS_MY_LAUNCHED);
				int index_unread_cont = c.getColumnIndex(COL_UNREAD_CONT);
				int index_is_new = c.getColumnIndex(COL_IS_NEW);
				int index_is_shield_by_opposite = c.getColumnIndex(COL_IS_SHIELD_BY_OPPOSITE);
				int index_is_cared = c.getColumnIndex(COL_IS_CARED);
				int index_type = c.getColumnIndex(COL_TYPE);
				do{
					ConversationBean conversationBean = new ConversationBean();
					if(index_conversation_avatar_url > -1)conversationBean.setConversation_avatar_url(c.getString(index_conversation_avatar_url));
					if(index_conversation_title > -1)conversationBean.setConversation_title(c.getString(index_conversation_title));
					if(index_conversation_id > -1)conversationBean.setConversation_id(c.getString(index_conversation_id));
					if(index_target_user_id > -1)conversationBean.setTarget_user_id(c.getString(index_target_user_id));
					if(index_is_shield > -1)conversationBean.setIs_shield(c.getInt(index_is_shield));
					if(index_is_my_launched > -1)conversationBean.setIs_my_launched(c.getInt(index_is_my_launched));
					if(index_total_count > -1)conversationBean.setTotal_count(c.getInt(index_total_count));
					// Read as a long, so the value stored in the FLOAT column comes back as a
					// whole number.
					if(index_last_time > -1)conversationBean.setLast_time(c.getLong(index_last_time));
					if(index_last_content > -1)conversationBean.setLast_content(c.getString(index_last_content));
					if(index_unread_cont > -1)conversationBean.setUnread_cont(c.getInt(index_unread_cont));
					if(index_type > -1)conversationBean.setType(c.getInt(index_type));
					if(index_is_cared > -1)conversationBean.setIs_cared(c.getInt(index_is_cared));
					if(index_is_shield_by_opposite > -1)conversationBean.setIs_shield_by_opposite(c.getInt(index_is_shield_by_opposite));
					if(index_is_new > -1)conversationBean.setIs_new(c.getInt(index_is_new));
					
					list.add(conversationBean);
				}while (c.moveToNext());
			}
			c.close();
		}

		return list;
	}
	

}
