/*
 * Small helpers for file storage: resolving a storage root, reading a file's first line, and
 * creating or overwriting files together with their parent directories. writeBytes calls
 * createFile, which creates the missing parent folders through createDirectory before the file is
 * opened for writing.
 */
package jp.co.lorneto.cropro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils
{
    /**
     * ストレージのパスを取得する
     *
     * @param context コンテキスト
     * @param path    パス
     *
     * @return ストレージパス
     */
    @SuppressLint("SdCardPath")
    public static String getStoragePath(Context context, String path)
    {
        if (isExternalStorageMounted())
        {
            // The suffix is appended as is, so it must begin with "/"; for "/CroPro/" the result
            // is "<external root>/CroPro/".
            return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
        }
        // Falls back to the app's private data directory when external storage is not mounted,
        // using the same suffix.
        return "/data/data/" + context.getPackageName() + path;
    }

    /**
     * ExternalStorageがマウントされているかチェックする
     *
     * @return true=マウントされている
     */
    public static boolean isExternalStorageMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * ファイルの先頭行を読み出す
     *
     * @param path ファイルパス
     *
     * @return ファイルの先頭行 or 読み取りエラーの場合は空文字列
     */
    public static String readFirstLine(String path)
    {
        try
        {
            if (fileExists(path))
            {
                FileReader fileReader = new FileReader(path);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try
                {
                    // readLine returns null for an empty file, so callers can get null as well as
                    // "".
                    return bufferedReader.readLine();
                } finally
                {
                    // Closing in finally releases the file even when readLine throws; the
                    // resulting IOException is then turned into "".
                    bufferedReader.close();
                }
            }
        } catch (FileNotFoundException e)
        {
            return "";
        } catch (IOException e)
        {
            return "";
        }
        // Reached when the file does not exist.
        return "";
    }

    /**
     * ファイルが存在するかチェック
     *
     * @param path ファイルパス
     *
     * @return true=ファイルが存在する
     */
    public static boolean fileExists(String path) throws IOException
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * バイトデータを書き込む
     *
     * @param path ファイルパス
     * @param data バイトデータ
     *
     * @return ファイル
     */
    public static File writeBytes(String path, byte[] data) throws IOException
    {
        File file = createFile(path);
        // FileOutputStream replaces any existing contents, so the file ends up holding exactly
        // data.
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(data);
            out.flush();
        } finally
        {
            out.close();
        }
        return file;
    }

    /**
     * ファイルを作成する
     *
     * @param path ファイルパス
     *
     * @return ファイル
     */
    public static File createFile(String path) throws IOException
    {
        File file = new File(path);
        if (!file.exists())
        {
            // Takes the text before the last "/" as the parent folder; for "/a/b/file" that is
            // "/a/b". A path with no "/" makes lastIndexOf return -1 and substring throw.
            createDirectory(path.substring(0, path.lastIndexOf("/")));
        }
        // The boolean result is ignored: an existing file is left in place and returned unchanged.
        file.createNewFile();
        return file;
    }

    /**
     * フォルダを作成する
     *
     * @param path フォルダパス
     *
     * @return フォルダ
     */
    public static File createDirectory(String path) throws IOException
    {
        File file = new File(path);
        // The mkdirs result is not checked, so a failure surfaces only later when the file is
        // created.
        file.mkdirs();
        return file;
    }
}
