/*
 * Opens one or two SQLCipher databases in read-only or writable mode. Each is keyed with
 * Digest.hash of a MAC-address string and "SHA-256". "gangroad" uses the device's MAC address from
 * GameUtils, upper-cased, while "gangroad2" uses a fixed address string instead. Opening happens
 * in the constructor; callers then use originalDb and secondDb directly and finish with closeDb.
 */
package jp.co.soltavex.legemon.android.db;

import android.content.Context;

import jp.co.soltavex.legemon.billing.AppLog;
import jp.co.soltavex.legemon.billing.Digest;
import jp.co.soltavex.legemon.billing.GameUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class DbManager {

    /**
     * DB種別.
     */
    public enum DbType {
        /** オリジナルDB(端末のMACアドレスで暗号化かけているDB) */
        Original,

        /** セカンドDB(固定のMAC-アドレスで暗号化かけているDB) */
        Second,

        /** すべてのDB */
        All,
    }

    /** ログ用タグ */
    private static final String logTag = "a";

    /**
     * Either field may stay null: each is only set when the constructor created its helper, and a
     * failed open is swallowed.
     */
    public SQLiteDatabase originalDb;
    public SQLiteDatabase secondDb;

    /** 書き込み可として取得 */
    private boolean writable = false;
    private DbHelper originalHelper;
    private DbHelper secondHelper;

    /**
     * Key source for gangroad2; establishDb uses it in place of the device address.
     */
    private final String fixedMacAddress = "02:00:00:00:00:00";
    private Context context;

    /**
     * コンストラクタ.
     *
     * @param context アプリケーションコンテキスト
     * @param writable 書き込み可として取得するか(true：書き込み可 , false：読み込み専用)
     * @param dbType DB
     */
    public DbManager(Context context, boolean writable, DbType dbType) {
        this.context = context;
        this.writable = writable;

        // DBヘルパを取得
        switch (dbType) {
        // Original and Second create one helper each; All falls to default and creates both.
        case Original:
            originalHelper = new DbHelper(context, "gangroad");
            break;
        case Second:
            secondHelper = new DbHelper(context, "gangroad2");
            break;
        default:
            originalHelper = new DbHelper(context, "gangroad");
            secondHelper = new DbHelper(context, "gangroad2");
            break;
        }

        // DBを取得
        establishDb();
    }

    /**
     * DBを取得.
     */
    private void establishDb() {
        // MACアドレス 取得
        String macAddress = "";

        if (this.originalHelper != null) {
            macAddress = GameUtils.getMacAddress(this.context);
            AppLog.debug(logTag, ">> establishDb macAddress:" + macAddress);
            // Only a non-empty value is upper-cased, e.g. "ab:cd" becomes "AB:CD"; null or empty
            // goes to Digest.hash as it is.
            if (macAddress != null && !"".equals(macAddress)) {
                macAddress = macAddress.toUpperCase();
                AppLog.debug(logTag, ">> establishDb macAddress.totoUpperCase:" + macAddress);
            }

            // Any exception while opening is swallowed and leaves originalDb null, so callers must
            // check it before use.
            try {
                if (this.writable) {
                    AppLog.debug(logTag, ">> getWritableDatabase originaldb : " + macAddress);
                    this.originalDb = this.originalHelper.getWritableDatabase(
                            Digest.hash(macAddress, "SHA-256"));
                } else {
                    AppLog.debug(logTag, ">> getReadableDatabase originaldb : " + macAddress);
                    this.originalDb = this.originalHelper.getReadableDatabase(
                            Digest.hash(macAddress, "SHA-256"));
                }

            } catch (Exception ex) {
            }

            AppLog.debug(logTag, ">> establishDb() this.dbOriginal : " + this.originalDb);
        }

        // Reassigned after the first open so the second database is always keyed from the fixed
        // address, whatever type was requested.
        macAddress = this.fixedMacAddress;

        if (this.secondHelper != null) {
            try {
                if (this.writable) {
                    this.secondDb = this.secondHelper.getWritableDatabase(Digest.hash(
                            macAddress, "SHA-256"));
                } else {
                    this.secondDb = this.secondHelper.getReadableDatabase(Digest.hash(
                            macAddress, "SHA-256"));
                }

            } catch (Exception ex) {
            }

            AppLog.debug(logTag, ">> establishDb() this.dbSecond : " + this.secondDb);
        }
    }

    /**
     * DBを閉じる.
     */
    public void closeDb() {
        // Each handle is closed only if still open and then set to null, so a second call to
        // closeDb does nothing.
        if (this.originalDb != null) {
            if (this.originalDb.isOpen()) {
                this.originalDb.close();
            }
            this.originalDb = null;
        }

        if (this.secondDb != null) {
            if (this.secondDb.isOpen()) {
                this.secondDb.close();
            }
            this.secondDb = null;
        }

    }

}
