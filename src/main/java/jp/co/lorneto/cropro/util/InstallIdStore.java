/*
 * Returns a per-installation ID stored as the first line of a fixed config file under the storage
 * path, generating and saving a "CroPro-" prefixed random UUID when the file is missing or its
 * first line is empty.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * インストールIDを取得するクラス
 *
 */
public class InstallIdStore
{
    /**
     * インストールIDを取得する
     *
     * @param context Context
     */
    public static String getOrCreateInstallId(Context context)
    {
        String installId;
        String croproFilePath = FileUtils.getStoragePath(context, "/CroPro/");
        String filePath = croproFilePath + "_CROPRO_CONFIG_";
        String firstLine = FileUtils.readFirstLine(filePath);
        // インストールIDが存在しなければ作成して保存
        if (TextUtils.isEmpty(firstLine))
        {
            installId = "CroPro-" + UUID.randomUUID().toString();

            try
            {
                FileUtils.writeBytes(filePath, installId.getBytes());
            } catch (IOException e)
            {
                // On write failure the new ID is still returned but not persisted, so the next
                // call creates a different one.
                Logger.logError("Got exception IOException.");
            }
        } else
        {
            installId = firstLine;
        }
        return installId;
    }
}
