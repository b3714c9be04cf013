/*
 * Keeps friend rows in table_friends and sorts them into groups by the integer type column. The
 * find, delete and count methods filter on that column through the base class's findMy, deleteMy
 * and getCount. Beans go in through getContentValuesFromT and come back out through
 * getTFromCursor, so the two must agree on column names. One shared instance is built lazily from
 * MianApp.getApp().
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.util.MianUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendDBHelper extends BaseDBHelper<FriendBean> {

	private static FriendDBHelper mInstance;

	private FriendDBHelper() {
		super(MianApp.getApp());
	}
	
	/**
	 * Double-checked creation: the outer null test skips the lock once the instance exists, and
	 * the inner test stops two threads that both passed the outer test from each building a
	 * helper.
	 */
	public static FriendDBHelper getInstance() {
		if (mInstance == null) {
			synchronized (ConversationDBHelper.class) {
				if (mInstance == null) {
					mInstance = new FriendDBHelper();
				}
			}
		}
		return mInstance;
	}
	
	@Override
	protected void initTableNameAndState() {
		mTableName = "table_friends";
		// type defaults to 0 when an insert leaves it out. Of the queries here, only
		// findAllExceptBlack returns such rows, and no delete here removes them.
		mTableState = "CREATE TABLE IF NOT EXISTS "+mTableName+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id VARCHAR(10), current_logined_user_id VARCHAR(10), user_name VARCHAR(30), user_sign VARCHAR(60), user_sex VARCHAR(1), user_is_in_group VARCHAR(1), user_head_image VARCHAR(255), user_telephone VARCHAR(11), register_time VARCHAR(20), type INTEGER DEFAULT 0)";
	}

	public List<FriendBean> findAllRegisterFriends(){
		// Keeps type-1 rows whose user_id compares greater than "0", then has MianUtil order them
		// by register time.
		List<FriendBean> lst = findMy("type=? AND user_id>?", new String[]{"1","0"});
		return MianUtil.sortFriendsByRegisterTime(lst);
	}
	
	public void deleteAllRegisterFriends(){
		// Uses the same condition as findAllRegisterFriends, so it removes exactly the rows that
		// method returns.
		deleteMy("type=? AND user_id>?", "1","0");
	}
	
	public List<FriendBean> findAllExceptLocal(){
		return findMy("type>?", new String[]{"0"});
	}
	
	public void deleteAllExceptLocal(){
		deleteMy("type>?", "0");
	}
	
	public List<FriendBean> findAllExceptBlack(){
		return findMy("type<>?", new String[]{"3"});
	}
	
	public List<FriendBean> findAllAddress(){
		return findMy("type=?", new String[]{"1"});
	}
	
	public List<FriendBean> findAllNotAddress(){
		return findMy("type=?", new String[]{"2"});
	}
		
	public List<FriendBean> findAllBlack(){
		return findMy("type=?", new String[]{"3"});
	}
	
	public List<FriendBean> findAllAddressAndBlack(){
		// getAddressAndBlackCount and deleteAllAddressAndBlack use this same type 1 or 3
		// condition.
		return findMy("type=? OR type=?", new String[]{"1","3"});
	}
	
	public List<FriendBean> findAllAddressAndNotAddress(){
		return findMy("type=? or type=?", new String[]{"1","2"});
	}
	
	public void deleteAllBlack(){
		deleteMy("type=?", "3");
	}
	
	public void deleteAllAddress(){
		deleteMy("type=?", "1");
	}
	
	public void deleteAllAddressAndBlack(){
		deleteMy("type=? OR type=?", "1","3");
	}
	
	public int getAddressAndBlackCount(){
		return getCount("type=? OR type=?", "1","3");
	}
	
	/**
	 * 根据电话号码查找用户，只查找本地通讯录用户
	 */
	public FriendBean findByPhone(String phone){
		// Returns null when the number fails MianUtil.isValidPhoneNum or no type-1 row has that
		// exact user_telephone. When several rows match, only the first one returned is used.
		FriendBean bean = null;
		if(MianUtil.isValidPhoneNum(phone)){
			List<FriendBean> list = findMy("user_telephone=? AND type=?", new String[]{phone,"1"});
			if(!MianUtil.isListEmpty(list))
				bean = list.get(0);
		}
		return bean;
	}
	
	public List<FriendBean> findAllHides(){
		return findMy("type=?", new String[]{"4"});
	}
	
	public void deleteAllHides(){
		deleteMy("type=?", "4");
	}
	
	@Override
	public ContentValues getContentValuesFromT(FriendBean t) {
		// _id and current_logined_user_id are not put here.
		ContentValues values = new ContentValues();
		values.put("user_id", t.getUserId());
		values.put("user_name", t.getName());
		values.put("user_sign", t.getSignature());
		values.put("user_head_image", t.getPhotoUri());
		values.put("user_telephone", t.getPhoneNumber());
		values.put("type", t.getType());
		values.put("user_sex", t.getSex());
		values.put("user_is_in_group", t.getIsInGroup());
		values.put("register_time", t.getRegister_time());
		return values;
	}
	
	@Override
	protected List<FriendBean> getTFromCursor(Cursor c) {
		// Returns null, not an empty list, for a null cursor or one with no rows, so callers must
		// check for null.
		List<FriendBean> list = null;
		if (c != null) {
			if (c.moveToFirst()) {
				list = new ArrayList<FriendBean>();
				// Indexes are looked up once, before the loop. getColumnIndex gives -1 for a
				// column the cursor lacks, and the checks below then leave that field unset.
				int index_user_id = c.getColumnIndex("user_id");
				int index_user_name = c.getColumnIndex("user_name");
				int index_user_sign = c.getColumnIndex("user_sign"); 
				int index_user_head_image = c.getColumnIndex("user_head_image");
				int index_user_telephone = c.getColumnIndex("user_telephone");
				int index_user_sex = c.getColumnIndex("user_sex");
				int index_user_is_in_group = c.getColumnIndex("user_is_in_group");
				int index_register_time = c.getColumnIndex("register_time");
				int index_type = c.getColumnIndex("type");
				do {
					FriendBean bean = new FriendBean();
					if (index_user_id > -1) {
						bean.setUserId(c.getString(index_user_id));
					}
					if (index_user_name > -1) {
						bean.setName(c.getString(index_user_name));
					}
					if (index_user_sign > -1) {
						bean.setSignature(c.getString(index_user_sign));
					}
					if (index_user_head_image > -1) {
						bean.setPhotoUri(c.getString(index_user_head_image));
					}
					if (index_user_telephone > -1) {
						bean.setPhoneNumber(c.getString(index_user_telephone));
					}
					if (index_user_sex > -1) {
						bean.setSex(c.getString(index_user_sex));
					}
					if (index_user_is_in_group > -1) {
						bean.setIsInGroup(c.getString(index_user_is_in_group));
					}
					if (index_register_time > -1) {
						// register_time is declared VARCHAR but read with getLong, so SQLite
						// converts the stored text to a number.
						bean.setRegister_time(c.getLong(index_register_time));
					}
					if (index_type > -1) {
						bean.setType(c.getInt(index_type));
					}
					list.add(bean);
				} while (c.moveToNext());
			}
			// The cursor is closed on both the empty and the filled path, so callers must not use
			// it afterwards.
			c.close();
		}
		return list;
	}
}
