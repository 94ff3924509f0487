/*
 * Keeps an identifier, plus an optional second value, mirrored in an info table held in two
 * databases, the original and the second, both opened through DbManager. The two read methods
 * query each database in turn and prefer the original database's first row. They then call
 * insertUuid so that the value is written into both databases. insertUuid writes only when the
 * value is non-empty and differs from the last value it recorded in a static cache, so repeated
 * reads in one process do not insert again.
 */
package jp.co.soltavex.legemon.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import jp.co.soltavex.legemon.android.UserInfo;
import jp.co.soltavex.legemon.android.db.DbManager;
import jp.co.soltavex.legemon.billing.AppLog;

import net.sqlcipher.Cursor;

public class UserDao {
	private static final String tag = "b";

    /**
     * Index 0 holds the identifier that is compared, cached and written back; index 1 is read only
     * by getUserInfo.
     */
    public static String[] columns = {
            "info_1",
            "info_2"
    };
    /**
     * The field is static, so every UserDao instance shares it for the life of the process; it
     * holds the last value insertUuid attempted, even if that write failed.
     */
    private static String cachedUuid;
	
	public UserDao(){ }

	public String getUuid(Context context) {
		AppLog.debug(tag, ">> UserDao getUuid");
		DbManager dbManager = null;
		Cursor cursor = null;

        String uuidOriginal = null;
        try {

            // Each database is opened, read and closed in its own try block, so a failure in one
            // still lets the other be read.
            dbManager = new DbManager(context, false, DbManager.DbType.Original);
            if (dbManager.originalDb != null) {
                cursor = dbManager.originalDb.query("info", columns, null, null, null, null, null);
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row of the cursor is used, and the query has no filter or
                // ordering.
                uuidOriginal = cursor.getString(0);
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }

            if (dbManager != null) {
                dbManager.closeDb();
                dbManager = null;
            }
        }

        String  uuidSecond = null;
        cursor = null;
        try {

            dbManager = new DbManager(context, false, DbManager.DbType.Second);
            if (dbManager.secondDb != null) {
                cursor = dbManager.secondDb.query("info", columns, null, null, null, null, null);
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                uuidSecond = cursor.getString(0);
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if (dbManager != null) {
                dbManager.closeDb();
            }
        }

        String uuid = null;

        AppLog.debug(tag, ">> UserDao get uuidOriginal: " + uuidOriginal);
        AppLog.debug(tag, ">> UserDao get uuidSecond: " + uuidSecond);
        // The original database wins whenever it returned a value, even an empty string: with
        // original "" and second "X", the method returns "" and skips the write-back below.
        if (uuidOriginal != null) {
            uuid = uuidOriginal;
        } else if (uuidSecond != null) {
            uuid = uuidSecond;
        }

        // 一方が消えて、もう一方にデータが格納されている場合は揃える
        if (uuid != null && !"".equals(uuid)) {
            ContentValues values = new ContentValues();
            values.put(columns[0], uuid);
            insertUuid(context, values);
        }
		return uuid;
	}

	public UserInfo getUserInfo(Context context) {
        AppLog.debug(tag, ">> UserDao getUserInfo");
        DbManager dbManager = null;
        Cursor cursor = null;
        UserInfo userInfoOriginal = null;
        try {
            dbManager = new DbManager(context, false, DbManager.DbType.Original);
            if (dbManager.originalDb != null) {
                cursor = dbManager.originalDb.query("info", columns, null, null, null, null, null);
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // A UserInfo is created whenever a row exists, even if its fields are null, so a
                // row in the original database hides the second database's row.
                userInfoOriginal = new UserInfo();
                userInfoOriginal.info1 = cursor.getString(0);
                userInfoOriginal.info2 = cursor.getString(1);
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }

            if (dbManager != null) {
                dbManager.closeDb();
                dbManager = null;
            }
        }

        UserInfo userInfoSecond = null;
        cursor = null;
        try {
            dbManager = new DbManager(context, false, DbManager.DbType.Second);
            if (dbManager.secondDb != null) {
                cursor = dbManager.secondDb.query("info", columns, null, null, null, null, null);
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                userInfoSecond = new UserInfo();
                userInfoSecond.info1 = cursor.getString(0);
                userInfoSecond.info2 = cursor.getString(1);
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if (dbManager != null) {
                dbManager.closeDb();
            }
        }

        UserInfo userInfo = null;

        if (userInfoOriginal != null) {
            userInfo = userInfoOriginal;
        } else if (userInfoSecond != null) {
            userInfo = userInfoSecond;
        }

        // 一方が消えて、もう一方にデータが格納されている場合は揃える
        if (userInfo != null && userInfo.info1 != null && !"".equals(userInfo.info1)) {
            ContentValues values = new ContentValues();
            // Only info1 is written back; info2 is not put into the values.
            values.put(columns[0], userInfo.info1);
            insertUuid(context, values);
        }
        return userInfo;
    }

    // ２つのDBにデータを書き込む
	public void insertUuid(Context context, ContentValues values) {

        // A write goes ahead only for a non-empty value that is new to the cache: with cachedUuid
        // "A", the value "A" is skipped and "B" is written, and null or "" is always skipped.
        String uuid = values.getAsString(columns[0]);

        // メモリがnullの場合は、無条件で書き込みたい
        if (cachedUuid == null && uuid != null && !"".equals(uuid)) {
           // ok
        } else if (cachedUuid != null && uuid != null && !"".equals(uuid) && !cachedUuid.equals(uuid)) {
            // ok
        } else {
            AppLog.debug(tag, ">> UserDao insertUuid Skip!! : " + cachedUuid);
            return;
        }
        AppLog.debug(tag, ">> UserDao insertUuid : " + uuid);

        DbManager dbManager = null;
        try {
            dbManager = new DbManager(context, true, DbManager.DbType.Original);
            if (dbManager.originalDb != null) {
                // insert asks for a new row rather than updating an existing one.
                dbManager.originalDb.insert("info", null, values);
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (dbManager != null) {
                dbManager.closeDb();
                dbManager = null;
            }
            AppLog.debug(tag, ">> UserDao insertUuid original: " + uuid);
            // The cache is set in finally, so it records the value even when the open or insert
            // threw, and a later call with the same value will then skip.
            cachedUuid = uuid;
        }

        // The second database is written independently of the first, so one write can succeed
        // while the other fails.
        try {
            dbManager = new DbManager(context, true, DbManager.DbType.Second);
            if (dbManager.secondDb != null) {
                dbManager.secondDb.insert("info", null, values);
            }

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (dbManager != null) {
                dbManager.closeDb();
            }
            AppLog.debug(tag, ">> UserDao insertUuid second: " + uuid);
            cachedUuid = uuid;
        }
	}

}
