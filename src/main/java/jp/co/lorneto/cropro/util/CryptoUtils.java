package jp.co.lorneto.cropro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号処理クラス
 */
public class CryptoUtils
{
    /**
     * ネットワークが接続されているかチェックする
     *
     * @param context Context
     *
     * @return true=ネットワークに接続されている
     */
    public static boolean isNetworkAvailable(Context context)
    {
        // A null context counts as no network.
        if (context != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                // isAvailable reports that a connection is possible, not that one is established.
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * ランダムなハッシュ値の作成
     *
     * @return ハッシュ化された値 or null（失敗した）
     */
    public static String createRandomDigest()
    {
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e)
        {
            return null;
        }

        messageDigest.reset();

        SecureRandom sr = new SecureRandom();
        // 64 KiB of random bytes hash to 32 bytes, which DEFAULT encodes as 44 Base64 characters
        // plus a trailing line break.
        byte b[] = new byte[65536];

        sr.nextBytes(b);

        return (Base64.encodeToString(messageDigest.digest(b), Base64.DEFAULT));
    }

    /**
     * アルゴリズムHmacSHA256のハッシュ値算出
     *
     * @param secretKey 秘密鍵
     * @param dataStr   元データ
     *
     * @return ハッシュ値
     */
    public static String hmacSha256(byte[] secretKey, String dataStr) throws Exception
    {
        // get an hmac_sha256 key from the raw key bytes
        SecretKeySpec signingKey = new SecretKeySpec(secretKey, "HmacSHA256");

        // get an hmac_sha256 Mac instance and initialize with the signing key
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);

        // compute the hmac on input data bytes
        byte[] rawHmac = mac.doFinal(dataStr.getBytes("UTF-8"));

        // trim removes the line break that DEFAULT appends; a 32-byte HMAC becomes 44 characters.
        return Base64.encodeToString(rawHmac, Base64.DEFAULT).trim();
    }
}
