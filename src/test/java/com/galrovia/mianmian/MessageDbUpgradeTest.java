/*
 * Writes the version 3 schema straight into the app's database file, with table_messages lacking
 * is_send_success, and closes it. It then stores a message flagged as a failed send through
 * MessageDBHelper. A separate read-only connection counts the matching row, which shows that the
 * column exists after the helper opened the old file and that the 0 flag was kept.
 */
package com.galrovia.mianmian;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.database.MessageDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An install from database version 3 (no is_send_success yet) keeps a failed send marked after the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MessageDbUpgradeTest {

	@Test
	public void upgradeFromVersion3StoresFailedSends() {
		// This is the same file name that MessageDBHelper is expected to open, so the helper finds
		// this old schema and not a fresh one.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(MianApp.getApp().getDatabasePath("mian_data.db"), null);
		old.execSQL("CREATE TABLE table_messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id VARCHAR(100), sender_user_id VARCHAR(10), current_logined_user_id VARCHAR(10), content VARCHAR(65535), time VARCHAR(10), is_send_by_sms INTEGER DEFAULT 0, is_msg_read INTEGER DEFAULT 0, type INTEGER DEFAULT 0 )");
		old.execSQL("CREATE TABLE table_friends(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id VARCHAR(10), current_logined_user_id VARCHAR(10), user_name VARCHAR(30), user_sign VARCHAR(60), user_sex VARCHAR(1), user_is_in_group VARCHAR(1), user_head_image VARCHAR(255), user_telephone VARCHAR(11), register_time VARCHAR(20), type INTEGER DEFAULT 0)");
		// Stores 3 as the file's SQLite user_version, which marks it as a version 3 install.
		old.setVersion(3);
		old.close();

		MessageBean failed = new MessageBean();
		failed.setConversation_id("c-old");
		failed.setSender_user_id("1");
		failed.setContent("没发出去");
		failed.setTime("1");
		// 0 is the failed-send value the query below looks for.
		failed.setIs_send_success(0);
		// The row can keep is_send_success only if the column was added when the helper took over
		// the version 3 file.
		MessageDBHelper.getInstance().addMy(failed, "1");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(MianApp.getApp().getDatabasePath("mian_data.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Exactly one row is expected: the message inserted just above, matched by both its
		// conversation and the 0 flag.
		assertEquals(1, DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM table_messages WHERE conversation_id=? AND is_send_success=?", new String[] { "c-old", "0" }));
		db.close();
	}
}
