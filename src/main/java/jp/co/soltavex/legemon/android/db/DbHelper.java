/*
 * Opens an SQLCipher database at schema version 1 and, when it is first created, builds the schema
 * by running a SQL script from the app's assets. Each non-blank line of the script runs as its own
 * statement, so every statement must fit on one line. onUpgrade does nothing, so raising the
 * version leaves existing tables as they are.
 */
package jp.co.soltavex.legemon.android.db;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.soltavex.legemon.billing.AppLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /** ログ用タグ */
    private static final String logTag = "b";

    /**
     * Kept so runSqlScript can open the asset script.
     */
    public Context context;

    /**
     * コンストラクタ.
     *
     * @param context アプリケーションコンテキスト
     * @param dbName データーベース名
     */
    public DbHelper(Context context, String dbName) {
        // Null cursor factory and version 1; a different version number routes to the empty
        // onUpgrade.
        super(context, dbName, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        runSqlScript(db, "create_table.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void runSqlScript(SQLiteDatabase db, String filename) {

        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        try {
            in = this.context.getAssets().open(filename);
            isr = new InputStreamReader(in, "UTF-8");
            reader = new BufferedReader(isr);

            String line;
            // Runs one line at a time, so a statement split over two lines is sent to execSQL in
            // pieces.
            while ((line = reader.readLine()) != null) {
                String sql = line.trim();
                if (sql.length() > 0) {
                    db.execSQL(sql);
                }
            }

        } catch (IOException ex) {
            // Only IOException is caught here; an exception thrown by execSQL passes to the caller
            // after the finally block.
            AppLog.error(logTag, ex.getMessage(), ex);

        } finally {

            // The streams are closed in finally so the asset is released even when reading fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    AppLog.error(logTag, ex.getMessage(), ex);
                }
            }

            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    AppLog.error(logTag, ex.getMessage(), ex);
                }
            }
        }

    }

}
