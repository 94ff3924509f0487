/*
 * Tests the records the app keeps in DbManager's two databases, Original and Second. UserDao
 * writes the user id into both and recovers it from Second when Original is lost; OrderDao lists
 * orders not yet completed and marks them done. UserDao keeps the id in a static field, so
 * freshProcess() clears it before each test and again mid-test to model a restart.
 */
package jp.co.soltavex.legemon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.soltavex.legemon.android.dao.OrderDao;
import jp.co.soltavex.legemon.android.dao.UserDao;
import jp.co.soltavex.legemon.android.db.DbManager;
import net.sqlcipher.Cursor;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private final Context context = AppHost.app();

    /** A new process starts with no user id remembered by UserDao. */
    @Before
    public void freshProcess() throws Exception {
        // Reflection reaches the private static cachedUuid; it would otherwise carry an id over
        // from an earlier test in the same JVM.
        Field cached = UserDao.class.getDeclaredField("cachedUuid");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private String storedIn(DbManager.DbType type) {
        DbManager db = new DbManager(context, false, type);
        Cursor cursor = (type == DbManager.DbType.Original ? db.originalDb : db.secondDb)
                .query("info", UserDao.columns, null, null, null, null, null);
        try {
            // Column 0 of the first row, or null when the table has no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            db.closeDb();
        }
    }

    @Test
    public void userIdLandsInBothDatabasesAndIsRestoredFromTheOther() throws Exception {
        ContentValues values = new ContentValues();
        values.put("info_1", "user-42");
        values.put("info_2", "token-42");
        new UserDao().insertUuid(context, values);
        assertEquals("user-42", storedIn(DbManager.DbType.Original));
        assertEquals("user-42", storedIn(DbManager.DbType.Second));
        assertEquals("token-42", new UserDao().getUserInfo(context).info2);

        // Deleting "gangroad" empties Original; getUuid still gives the id, and Original stays
        // empty while the cached id is in use.
        context.deleteDatabase("gangroad");
        assertEquals("user-42", new UserDao().getUuid(context));
        assertNull(storedIn(DbManager.DbType.Original));

        // With the cache cleared, getUuid must read the id from Second and write it back into
        // Original.
        freshProcess();
        assertEquals("user-42", new UserDao().getUuid(context));
        assertEquals("user-42", storedIn(DbManager.DbType.Original));
    }

    @Test
    public void wifiThatGivesNoAddressDoesNotHangOpeningTheDatabase() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The connection info is given a null MAC address, which is the case under test.
        shadowOf(info).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(info);
        // The database is opened on a daemon thread that the test joins for at most 30 seconds, so
        // a hang fails the test instead of blocking the run or keeping the JVM alive.
        Thread open = new Thread(() -> new DbManager(context, true, DbManager.DbType.Original).closeDb());
        open.setDaemon(true);
        open.start();
        open.join(30000);
        assertFalse("opening the database hung", open.isAlive());
    }

    @Test
    public void completedOrderLeavesTheListAndNoneLeftGivesNull() {
        DbManager db = new DbManager(context, true, DbManager.DbType.Second);
        // Two orders are inserted straight into Second's "orders" table with completion_flg 0.
        for (String order : new String[] {"GPA.0001", "GPA.0002"}) {
            ContentValues values = new ContentValues();
            values.put("order_id", order);
            values.put("product_id", "stone_5");
            values.put("completion_flg", 0);
            db.secondDb.insert("orders", null, values);
        }
        db.closeDb();
        OrderDao orders = new OrderDao();

        orders.markOrderCompleted(context, "GPA.0001");
        ArrayList<ErrorInfo> open = orders.getUncompletedOrders(context);
        assertEquals(1, open.size());
        // Each ErrorInfo carries the order id in message and the product in product_id.
        assertEquals("GPA.0002", open.get(0).message);
        assertEquals("stone_5", open.get(0).product_id);

        orders.markOrderCompleted(context, "GPA.0002");
        // Once no order is left open, the method gives null, not an empty list.
        assertNull(orders.getUncompletedOrders(context));
    }
}
