package jp.co.mellevo.sdk.util;

import java.io.UnsupportedEncodingException;

import jp.co.mellevo.sdk.util.error.DecodeException;

/**
 * [CampID]-->[APLID]用のデコーダー
 */
public class CampIdDecoder {

    /**
     * CampIDをデコード.
     * 
     * @param campId CampID
     * @throws DecodeException デコードエラー
     * @return デコードしたAplID(文字列)
     */
    public static String decodeCampId(String campId) throws DecodeException {
        // 16進文字列をバイト列に変換
        byte[] b = new byte[campId.length() / 2];

        int aplId;
        try {
            // Each pair of hex digits becomes one byte, and an odd final digit is dropped. A non-hex
            // pair throws NumberFormatException, which becomes DecodeException below.
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(campId.substring(i * 2, (i + 1) * 2), 16);
            }
            // The decoded text must be exactly "camp_<int>_apl". The -1 limit keeps empty fields,
            // so an input like "camp_5_" fails the "apl" check.
            String[] list = new String(b, "UTF-8").split("_", -1);
            if (list.length != 3) {
                throw new DecodeException();
            }
            if (!list[0].equals("camp")) {
                throw new DecodeException();
            }
            if (!list[2].equals("apl")) {
                throw new DecodeException();
            }
            aplId = Integer.parseInt(list[1]);
        } catch (UnsupportedEncodingException e) {
            throw new DecodeException();
        } catch (NumberFormatException e) {
            throw new DecodeException();
        }
        // Round-tripping through int normalizes the text, e.g. "007" and "+7" both become "7".
        return Integer.toString(aplId);
    }
}
