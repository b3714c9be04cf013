/*
 * Keeps a local SQLite table of user records as a single shared helper, turning UserBean objects
 * into column values for writing and turning query cursors back into UserBean lists. The table
 * name and its create statement are set in initTableNameAndState; the other two overrides map each
 * way between rows and beans.
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息表
 * 
 */
public class UserDBHelper extends BaseDBHelper<UserBean> {

	/**
	 * Created lazily by getInstance and then reused, so every caller shares one helper built on
	 * the application context.
	 */
	private static UserDBHelper mInstance;

	/**
	 * The null check is repeated inside the synchronized block so that two threads that both see
	 * null still create only one instance.
	 */
	public static UserDBHelper getInstance() {
		if (mInstance == null) {
			synchronized (ConversationDBHelper.class) {
				if (mInstance == null) {
					mInstance = new UserDBHelper();
				}
			}
		}
		return mInstance;
	}

	private UserDBHelper() {
		super(MianApp.getApp());
	}

	@Override
	protected void initTableNameAndState() {
		mTableName = "table_users";
		// The _id column fills itself through AUTOINCREMENT. The current_logined_user_id column is
		// declared here but is never set by getContentValuesFromT, so rows written through that
		// mapping leave it empty.
		mTableState = "CREATE TABLE IF NOT EXISTS " + mTableName + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "user_id VARCHAR(10), " + 
				"user_mianmian_id VARCHAR(10), " + "current_logined_user_id VARCHAR(10), " + 
				"user_name VARCHAR(30), " + "user_telephone VARCHAR(11), " +  
				"user_sign VARCHAR(60), " + "user_head_image VARCHAR(255), " + 
				"user_sex VARCHAR(1), " + "user_birth_time VARCHAR(10), " + 
				"user_address VARCHAR(100), " + "user_token VARCHAR(100), " + 
				"is_friend VARCHAR(1), " + "user_mark_name VARCHAR(30), " + 
				"rongyun_user_token VARCHAR(256))";
	}

	@Override
	protected ContentValues getContentValuesFromT(UserBean t) {
		ContentValues values = new ContentValues(); // 实例化一个ContentValues用来装载待插入的数据
		values.put("user_id", t.getUser_id());
		values.put("user_mianmian_id", t.getUser_mianmian_id());
		values.put("user_name", t.getUser_name());
		values.put("user_sign", t.getUser_sign());
		values.put("user_head_image", t.getUser_head_image());
		values.put("user_telephone", t.getUser_telephone());
		values.put("user_sex", t.getUser_sex());
		values.put("user_birth_time", t.getUser_birth_time());
		values.put("user_address", t.getUser_address());
		values.put("user_token", t.getUser_token());
		values.put("rongyun_user_token", t.getRongyun_user_token());
		values.put("user_mark_name", t.getUser_mark_name());
		values.put("is_friend", t.getIs_friend());
		return values;
	}

	@Override
	protected List<UserBean> getTFromCursor(Cursor c) {
		List<UserBean> users = null;
		if (c != null) {
			if (c.moveToFirst()) {
				users = new ArrayList<UserBean>();
				// Column indexes are looked up once, before the loop. A column missing from the
				// query gives -1, and the guards below then leave that bean field at its default.
				int index_user_id = c.getColumnIndex("user_id");
				int index_user_mianmian_id = c.getColumnIndex("user_mianmian_id");
				int index_user_name = c.getColumnIndex("user_name");
				int index_user_sign = c.getColumnIndex("user_sign");
				int index_user_head_image = c
						.getColumnIndex("user_head_image");
				int index_user_telephone = c
						.getColumnIndex("user_telephone");
				int index_user_sex = c.getColumnIndex("user_sex");
				int index_user_birth_time = c
						.getColumnIndex("user_birth_time");
				int index_address = c.getColumnIndex("user_address");
				int index_token = c.getColumnIndex("user_token");
				int index_is_friend = c.getColumnIndex("is_friend");
				int index_user_mark_name = c.getColumnIndex("user_mark_name");
				int index_rongyun_user_token = c.getColumnIndex("rongyun_user_token");
				do {
					UserBean bean = new UserBean();
					// Each field is copied only when its column is present, so a query that
					// selects only some columns still yields partly filled beans.
					if (index_user_id > -1)
						bean.setUser_id(c.getString(index_user_id));
					if (index_user_mianmian_id > -1) {
						bean.setUser_mianmian_id(c.getString(index_user_mianmian_id));
					}
					if (index_user_name > -1)
						bean.setUser_name(c.getString(index_user_name));
					if (index_user_sign > -1)
						bean.setUser_sign(c.getString(index_user_sign));
					if (index_user_head_image > -1)
						bean.setUser_head_image(c
								.getString(index_user_head_image));
					if (index_user_telephone > -1)
						bean.setUser_telephone(c.getString(index_user_telephone));
					if (index_user_sex > -1)
						bean.setUser_sex(c.getString(index_user_sex));
					if (index_user_birth_time > -1)
						bean.setUser_birth_time(c.getString(index_user_birth_time));
					if (index_address > -1)
						bean.setUser_address(c.getString(index_address));
					if (index_token > -1)
						bean.setUser_token(c.getString(index_token));
					if (index_rongyun_user_token > -1) {
						bean.setRongyun_user_token(c.getString(index_rongyun_user_token));
					}
					if (index_is_friend > -1) {
						bean.setIs_friend(c.getString(index_is_friend));
					}
					if (index_user_mark_name > -1) {
						bean.setUser_mark_name(c.getString(index_user_mark_name));
					}
					users.add(bean);
				} while (c.moveToNext());
				
			}
			// The cursor is closed here whenever it is non-null, even when it had no rows. Callers
			// must not reuse it after this call.
			c.close();
		}
		return users;
	}
}
