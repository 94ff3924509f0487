/*
 * Reads and writes single strings in app-private files or packaged assets, looking up each file
 * name in Config.FILE_PATHS by data name. Reads go through readFileMode, which returns only the
 * first line or null on any failure, while writes go through writeFileInternal, which turns any
 * failure into AppException. The exists checks open and close a stream to test presence. Reader
 * and writer both use the platform default charset, so a written string reads back with the same
 * encoding.
 */
package jp.co.mellevo.sdk.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.co.vendor.sdk.common.Config;
import jp.co.talrolor.error.AppException;

/**
 * ファイルの読み書きを行うインターフェースを提供
 */
public final class FileStorage {
    /**
     * アセット参照モード
     */
    private static int MODE_ASSETS = 1;
    /**
     * ファイル参照モード
     */
    private static int MODE_FILES = 2;

    /**
     * getFilesDirからファイルを読み込む
     * 
     * @param context コンテキスト
     * @param dataName データタイプ
     * @return 取得できた文字列
     */
    public static final String readFile(Context context, String dataName) {

        return FileStorage.readFileMode(context, dataName, MODE_FILES);
    }

    /**
     * 指定されたファイルを読み込む
     * 
     * @param context コンテキスト
     * @param dataName データタイプ
     * @param mode モード
     * @return 取得できた文字列
     */
    private static String readFileMode(Context context, String dataName, int mode) {
        InputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String readString = null;
        try {
            // 読み込み
            if (mode == MODE_ASSETS) {
                // An unknown data name gives a null path here; whatever exception results is
                // caught below and the method returns null.
                fis = context.getAssets().open(Config.FILE_PATHS.get(dataName));
            } else {
                fis = context.openFileInput(Config.FILE_PATHS.get(dataName));
            }
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            // Only the first line is read, without its terminator, and an empty file gives null.
            // Because writeFile adds no newline, a value written as "a\nb" reads back as "a".
            readString = br.readLine();
        } catch (Exception e) {
            // 読み込みエラー
        } finally {
            try {
                // Closing the BufferedReader already closes the wrapped streams; the later closes
                // cover the cases where a wrapper was never built.
                if (br != null)
                    br.close();
                if (isr != null)
                    isr.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                // クローズに失敗した場合は読み込み結果を破棄
                return null;
            }
        }
        return readString;
    }

    /**
     * getFilesDirにファイルを書き込む
     * 
     * @param context コンテキスト
     * @param data 格納したいデータ文字列
     * @param dataName データ名
     * @throws AppException ファイル書き込みが失敗した時に発生
     */
    public static final void writeFile(Context context, String dataName, String data)
            throws AppException {
        writeFileInternal(context, dataName, data);
    }

    /**
     * アセットからファイルを読み込む
     * 
     * @param context コンテキスト
     * @param dataName データタイプ
     * @return 取得できた文字列
     */
    public static final String readAsset(Context context, String dataName) {
        return FileStorage.readFileMode(context, dataName, MODE_ASSETS);
    }

    /**
     * getFilesDirにファイルを書き込む
     * 
     * @param context コンテキスト
     * @param dataName データ名
     * @param data 格納したいデータ文字列
     * @throws AppException ファイル書き込みが失敗した時に発生
     */
    private static void writeFileInternal(Context context, String dataName, String data)
            throws AppException {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // MODE_PRIVATE replaces any existing file content rather than appending to it.
            fos = context.openFileOutput(Config.FILE_PATHS.get(dataName), Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
            // A null data string throws here and becomes AppException.
            bw.write(data);

        } catch (Exception e) {
            throw new AppException();
        } finally {
            try {
                // Closing bw flushes the buffered text to the file, so a failure here means the
                // data may not be saved and is reported as AppException.
                if (bw != null)
                    bw.close();
                if (osw != null)
                    osw.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                throw new AppException();
            }
        }
    }

    /**
     * 指定ファイルが存在するかどうか
     * 
     * @param context : コンテキスト
     * @param dataName データ名
     * @param mode : ファイルかアセットか
     * @return ファイルが存在するかどうか
     */
    private final static boolean existsAt(Context context, String dataName, int mode) {
        InputStream fis = null;
        // Returns true only when the stream opens and then closes without IOException; the content
        // itself is never read.
        try {
            if (mode == MODE_ASSETS) {

                fis = context.getAssets().open(Config.FILE_PATHS.get(dataName));
            } else {

                fis = context.openFileInput(Config.FILE_PATHS.get(dataName));
            }
        } catch (IOException e) {
            return false;
        }
        if (fis != null) {
            try {
                fis.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * FILES_DIRのファイルが存在するかどうか
     * 
     * @param context : コンテキスト
     * @param dataName データ名
     * @return ファイルが存在するかどうか
     */
    public final static boolean existsInFiles(Context context, String dataName) {
        // Uses the application context, while existsInAssets passes the given context unchanged.
        return FileStorage.existsAt(context.getApplicationContext(), dataName, MODE_FILES);
    }

    /**
     * ASSETS_DIRのファイルが存在するかどうか
     * 
     * @param context : コンテキスト
     * @param dataName データ名
     * @return ファイルが存在するかどうか
     */
    public final static boolean existsInAssets(Context context, String dataName) {
        return FileStorage.existsAt(context, dataName, MODE_ASSETS);
    }
}
