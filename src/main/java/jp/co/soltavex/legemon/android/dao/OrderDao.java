/*
 * Reads and updates the orders table in the second database, which is opened through DbManager.
 * getUncompletedOrders copies each row whose completion flag is 0 into an ErrorInfo object.
 * markOrderCompleted sets that flag to 1 for one order id inside a transaction. Each call opens
 * its own DbManager and closes it before returning, so calls share no connection.
 */
package jp.co.soltavex.legemon.android.dao;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import jp.co.soltavex.legemon.android.ErrorInfo;
import jp.co.soltavex.legemon.android.db.DbManager;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

public class OrderDao {
    private static final String tag = UserDao.class.getSimpleName();

    /**
     * Order matters: the query reads fields by index, and the filter uses entry 3, the completion
     * flag.
     */
    public static String[] columns = {
            "_id",
            "order_id",
            "product_id",
            "completion_flg"
    };

    public OrderDao() { }

    public ArrayList<ErrorInfo> getUncompletedOrders(Context context) {
        ArrayList<ErrorInfo> errorInfos  = null;
        DbManager dbManager = null;
        Cursor cursor = null;
        try {
            dbManager = new DbManager(context, false, DbManager.DbType.Second);
            // The flag is bound as the string "0", so only rows still marked incomplete are
            // returned.
            cursor = dbManager.secondDb.query("orders", columns, columns[3] + " = ? ",  new String[]{"0"}, null, null, null);
            // The result is null, not an empty list, when no row matches or the query throws, so
            // callers must check for null.
            if (cursor != null && cursor.getCount() > 0) {
                errorInfos = new ArrayList<ErrorInfo>();
                cursor.moveToFirst();
                for(int i=0; i < cursor.getCount(); i++) {
                    ErrorInfo errorInfo = new ErrorInfo();
                    // Fields map by column index: _id goes to code, order_id to message,
                    // product_id to product_id, and the flag, always 0 here, to retries.
                    errorInfo.code = cursor.getInt(0);
                    errorInfo.message = cursor.getString(1);
                    errorInfo.product_id = cursor.getString(2);
                    errorInfo.retries = cursor.getInt(3);
                    errorInfos.add(errorInfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbManager != null) {
                dbManager.closeDb();
            }
        }
        return errorInfos;
    }

    public void markOrderCompleted( Context context, String order_id ) {
        DbManager dbManager = null;
        SQLiteStatement statement;
        try {
            dbManager = new DbManager(context, true, DbManager.DbType.Second);
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached, so any exception before it rolls the update back.
            dbManager.secondDb.beginTransaction();
            // Every row with this order id is updated; an unknown id changes nothing and raises no
            // error.
            statement = dbManager.secondDb.compileStatement("update orders set completion_flg = ? where order_id = ?");
            statement.bindLong(1, 1);
            statement.bindString(2, order_id);
            statement.execute();
            statement.close();
            dbManager.secondDb.setTransactionSuccessful();
        } catch (Exception e) {
            if (e != null) {
                Log.e(getClass().getName(), e.getMessage());
                e.printStackTrace();
            }
        } finally {
            if (dbManager != null) {
                dbManager.secondDb.endTransaction();
                dbManager.closeDb();
            }
        }
    }

}
