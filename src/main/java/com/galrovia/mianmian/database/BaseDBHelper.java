/*
 * Generic base for helpers that each own one table in a shared SQLite file. Subclasses supply the
 * table name, the CREATE statement and the conversion between objects and rows. Every operation
 * calls connectDb first and disconnectDb in a finally block. disconnectDb schedules the connection
 * to close after 30 seconds of idle time on a shared static Timer, so calls in quick succession
 * reuse one open database. The "My" methods limit rows to the session user by prepending
 * "current_logined_user_id=?" to the where clause and the user id to the arguments. Failures are
 * caught and come back as -1, false, 0 or null.
 */
package com.galrovia.mianmian.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseDBHelper<T> extends SQLiteOpenHelper {

    /**
     * Every subclass shares this version and file, so raising it runs onUpgrade once for the whole
     * database. Existing tables need matching ALTER TABLE steps there, since createTable only runs
     * the subclass's CREATE statement.
     */
    protected static final int DB_VERSION = 4;
    protected static final String DB_NAME = "mian_data.db";

    protected String mTableState;
    protected String mTableName;
    /**
     * Shared per helper instance; null or closed means the next connectDb opens it again.
     */
    protected SQLiteDatabase mDb;

    private TimerTask mCloseDbTask;
    /**
     * Zero-length array used only as the monitor around swapping mDb and mCloseDbTask.
     */
    private byte[] lock = new byte[0];
    private static final int WAIT_TIME = 30000;//延时30s关闭数据库

    /**
     * Static, so one background thread runs the close tasks for every helper instance.
     */
    private static Timer mTimer = new Timer();

    protected abstract List<T> getTFromCursor(Cursor cursor);

    protected abstract ContentValues getContentValuesFromT(T t);

    protected abstract void initTableNameAndState();

    /**
     * Order matters: the close task must exist before createTable, because connectDb cancels it.
     * mTableState must be set before it is executed. initTableNameAndState runs before the
     * subclass's instance fields are initialised, so it may only use static values.
     */
    public BaseDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        initCloseDbTask();
        initTableNameAndState();
        createTable();
    }

    private void initCloseDbTask() {
        mCloseDbTask = new TimerTask() {
            @Override
            public void run() {
                // Closes and clears the connection so the next connectDb reopens it; any close
                // error is discarded.
                if(mDb != null && mDb.isOpen())
                    try{
                        mDb.close();
                        mDb = null;
                    }catch (Exception e) {
                    }
            }
        };
    }

    /**
     * 创建表
     */
    private void createTable() {
        // A failed CREATE is only printed, so construction still succeeds and later operations on
        // the table fail inside their own try blocks.
        try {
            connectDb();
            mDb.execSQL(mTableState);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            disconnectDb();
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.e("sqlite-->", "database was created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.e("sqlite-->" + oldVersion + " and newVersion-->" + newVersion);
        //判断表是否存在
        String select = "select * from sqlite_master where type=? and name = ?;";

        if (oldVersion<3){
            if (oldVersion == 1){
                Cursor cursor = db.rawQuery(select, new String[]{"table", "table_friends"});
                if(cursor != null && cursor.getCount() > 0){
                    db.execSQL("ALTER TABLE table_friends ADD COLUMN user_sex VARCHAR(1)");
                    db.execSQL("ALTER TABLE table_friends ADD COLUMN user_is_in_group VARCHAR(1)");
                }
                if(cursor != null) cursor.close();
            }
        }


        if(oldVersion < 4) {
            Cursor cursor = db.rawQuery(select, new String[] {"table", "table_conversations"});
            if(cursor != null && cursor.getCount() > 0) {
                if(oldVersion < 3){
                    db.execSQL("ALTER TABLE table_conversations ADD COLUMN is_cared INTEGER DEFAULT 0");
                }
                db.execSQL("ALTER TABLE table_conversations ADD COLUMN is_shield_by_opposite INTEGER DEFAULT 0");
            }
            if(cursor != null) cursor.close();
            cursor = db.rawQuery(select, new String[] {"table", "table_friends"});
            if(cursor != null && cursor.getCount() > 0) {
                if(oldVersion < 3){
                    db.execSQL("ALTER TABLE table_friends ADD COLUMN register_time VARCHAR(20)");
                }
            }
            if(cursor != null) cursor.close();
            cursor = db.rawQuery(select, new String[] {"table", "table_messages"});
            if(cursor != null && cursor.getCount() > 0) {
                db.execSQL("ALTER TABLE table_messages ADD COLUMN is_send_success INTEGER DEFAULT 1");
            }
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Cancels the pending close first, so a connection in use is not shut by an earlier
     * disconnect's timer. getReadableDatabase normally returns the same writable database as
     * getWritableDatabase, so inserts and updates go through it too.
     */
    protected void connectDb() throws Exception{

        synchronized (lock){
            mCloseDbTask.cancel();

            if(mDb == null || !mDb.isOpen())
                mDb = getReadableDatabase();
        }

    }

    protected void disconnectDb() {
        synchronized (lock){
            // A cancelled TimerTask cannot be scheduled again, so a new one is built before every
            // schedule. The one still pending is cancelled first, or it would close the database
            // under a later connectDb, which cancels only the newest.
            mCloseDbTask.cancel();
            initCloseDbTask();
            // Each disconnect restarts the 30-second window, so the database closes only after 30
            // seconds with no operation.
            mTimer.schedule(mCloseDbTask, WAIT_TIME);
        }
    }

    /**
     * Tags the row with the session user so findMy can return it later.
     */
    public long addMy(T t) {
        return addMy(t, Session.getUserId());
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws. The put overwrites any
     * current_logined_user_id that getContentValuesFromT set.
     */
    public long addMy(T t, String user_id) {
        boolean is_success = false;
        long value = -1;
        try {
            connectDb();

            ContentValues contentValuesFromT = getContentValuesFromT(t);
            contentValuesFromT.put("current_logined_user_id", user_id);
            value = mDb.insert(mTableName, null, contentValuesFromT);
            is_success = value > -1;

            if(is_success){
                Logger.d(mTableName + "加入成功");
            }else {
                Logger.e(mTableName + "加入失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }finally {
            disconnectDb();
        }

        return value;
    }
    public boolean addMy(List<T> list) {
        return addMy(list, Session.getUserId());
    }
    /**
     * All inserts share one transaction. setTransactionSuccessful is still reached when single
     * rows fail (rowId < 0), so the rows that went in are committed and false is returned. An
     * exception before that point rolls back every row. An empty list commits nothing and returns
     * true.
     */
    public boolean addMy(List<T> list, String user_id) {
        boolean is_success = true;
        try {
            connectDb();
            mDb.beginTransaction();
            for (T bean : list) {
                ContentValues contentValuesFromT = getContentValuesFromT(bean);
                contentValuesFromT.put("current_logined_user_id", user_id);
                long rowId = mDb.insert(mTableName, null, contentValuesFromT);
                if(rowId < 0) {
                    is_success = false;
                }
            }
            mDb.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            is_success = false;
        }finally {
            // Checked because an exception in connectDb or beginTransaction leaves no transaction
            // to end.
            if(mDb.inTransaction())
                mDb.endTransaction();
            disconnectDb();
        }

        return is_success;
    }

    /**
     * Does not set current_logined_user_id, so the row stays NULL there and is never matched by
     * findMy, deleteMy or updateMy.
     */
    protected boolean add(T t) {
        boolean is_success = false;
        try {
            connectDb();

            ContentValues contentValuesFromT = getContentValuesFromT(t);
            long value = mDb.insert(mTableName, null, contentValuesFromT);
            is_success = value > -1;

            if(is_success){
                Logger.d(mTableName + "加入成功");
            }else {
                Logger.e(mTableName + "加入失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            disconnectDb();
        }

        return is_success;
    }

    /**
     * No where clause, so the rows of every user are removed.
     */
    public void deleteAll() {
        delete(null, null);
    }
    /**
     * Removes only the session user's rows, because getNewArgs turns the empty array into just the
     * user id.
     */
    public void deleteMyAll() {
        // an empty argument array, since deleteMy refuses null arguments
        deleteMy(null, new String[0]);
    }
    /**
     * Returns the number of rows removed, or 0 when an exception occurs; a null whereClause
     * removes every row of the table.
     */
    protected int delete(String whereClause, String[] whereArgs) {
        int delete = 0;
        try {
            connectDb();

            delete = mDb.delete(mTableName, whereClause, whereArgs);
            Logger.e(mTableName+"--->删除了" + delete + "条数据" + "whereClause-->" + whereClause + "args->" + Arrays.toString(whereArgs));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }finally {

            disconnectDb();
        }
        return delete;
    }
    /**
     * Null arguments return -1 and delete nothing. A varargs call with no extra arguments passes
     * an empty array, which is not null.
     */
    public int deleteMy(String whereClause, String... whereArgs) {
        int delete = 0;
        if(whereArgs == null){
            delete = -1;
        }else{
            whereClause = getNewWhereClause(whereClause);
            whereArgs = getNewArgs(whereArgs);
            return delete(whereClause, whereArgs);
        }
        return delete;
    }

    protected boolean update(T t, String whereClause, String[] whereArgs) {

        ContentValues contentValuesFromT = getContentValuesFromT(t);

        return update(contentValuesFromT, whereClause, whereArgs);
    }
    public boolean updateMy(T t, String whereClause, String[] whereArgs) {
        whereClause = getNewWhereClause(whereClause);
        whereArgs = getNewArgs(whereArgs);
        return update(t, whereClause, whereArgs);
    }

    public boolean updateMy(ContentValues contentValuesFromT, String whereClause, String... whereArgs) {
        whereClause = getNewWhereClause(whereClause);
        whereArgs = getNewArgs(whereArgs);
        return update(contentValuesFromT, whereClause, whereArgs);
    }


    /**
     * True only when at least one row changed, so an update that matches nothing returns false
     * just like an error.
     */
    protected boolean update(ContentValues contentValuesFromT, String whereClause, String[] whereArgs) {
        boolean is_success = false;
        try {
            connectDb();

            int update = mDb.update(mTableName, contentValuesFromT, whereClause, whereArgs);
            Logger.d(mTableName + "--更新了" + update + "条数据");
            is_success = update > 0;

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            disconnectDb();
        }
        return is_success;
    }


    public List<T> findMy(String whereClause, String[] whereArgs, String limit) {
        return findMy(whereClause, whereArgs, null, limit);
    }

    /**
     * sql is just the condition after WHERE. For example, getCount("is_new=?", "1") runs SELECT
     * COUNT(*) FROM the table WHERE current_logined_user_id=? AND (is_new=?) with [userId, "1"].
     * Returns 0 on any exception.
     */
    public int getCount(String sql, String... whereArgs){
        try {
            connectDb();

            sql = getNewWhereClause(sql);
            whereArgs = getNewArgs(whereArgs);

            Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + mTableName + " WHERE " + sql, whereArgs);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            disconnectDb();
        }


        return 0;
    }

    /**
     * Returns null, not an empty list, when nothing matches or an error occurs. When rows are
     * found, getTFromCursor receives the cursor and must close it.
     */
    public List<T> findMy(String whereClause, String[] whereArgs, String orderBy, String limit) {
        List<T> list = null;
        try {
            connectDb();

            whereClause = getNewWhereClause(whereClause);
            whereArgs = getNewArgs(whereArgs);

            Cursor cursor = mDb.query(mTableName, null, whereClause, whereArgs, null, null, orderBy, limit);
            int count = cursor.getCount();
            if(count > 0) {
                list = getTFromCursor(cursor);
            }else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            disconnectDb();
        }
        return list;
    }



    /**
     * The parentheses keep a caller's OR inside the user filter: "a=? OR b=?" becomes
     * "current_logined_user_id=? AND (a=? OR b=?)".
     */
    public String getNewWhereClause(String oldWhereClause) {
        String whereClause = null;
        if(oldWhereClause == null){
            whereClause = "current_logined_user_id=?";
        }else{
            whereClause = "current_logined_user_id=? AND (" + oldWhereClause + ")";
        }
        return whereClause;
    }

    /**
     * Shifts the caller's arguments right by one so the user id fills the first placeholder. For
     * example, ["7"] becomes [userId, "7"], and null becomes [userId].
     */
    public String[] getNewArgs(String[] whereArgs) {
        String[] args;
        if(whereArgs == null){
            args = new String[]{Session.getUserId()};
        }else{
            args = new String[whereArgs.length + 1];
            args[0] = Session.getUserId();
            int length = args.length;
            for(int i=1; i<length; i++){
                args[i] = whereArgs[i - 1];
            }
        }
        return args;
    }

    public List<T> findMy(String whereClause, String[] whereArgs) {

        // No order and no limit.
        return findMy(whereClause, whereArgs, null);
    }

    /**
     * Every row of the session user, in no set order.
     */
    public List<T> findMyAll() {
        return findMy(null, null);
    }
}
