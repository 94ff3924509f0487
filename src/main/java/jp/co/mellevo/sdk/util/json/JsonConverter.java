/*
 * Converts between flat string-to-string maps and JSON object text using org.json, logging a
 * tagged error and throwing a checked exception when conversion fails.
 */
package jp.co.mellevo.sdk.util.json;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.mellevo.sdk.util.json.error.JsonDecodeException;
import jp.co.mellevo.sdk.util.json.error.JsonEncodeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 単純なMap構造オブジェクトをJSON構造にエンコード・JSON構造をMap構造にデコードするクラス
 */
public final class JsonConverter {
    /**
     * Map構造をJSON構造にエンコード
     * 
     * @param data エンコードしたいデータ
     * @return エンコードされたデータ
     * @throws JsonEncodeException エンコードエラー
     */
    public static final String encode(Map<String, String> data) throws JsonEncodeException {

        try {
            // A NullPointerException thrown while building the JSONObject is turned into
            // JsonEncodeException.
            return new JSONObject(data).toString();
        } catch (NullPointerException e) {
            Log.e("CAMP_SDK", "[CAMP:ERROR]JSONConveter:" + "encode" + "; "
                    + "MapKeyNotFoundERROR");
            throw new JsonEncodeException();
        }

    }

    /**
     * JSON構造をMap構造にデコード
     * 
     * @param data デコードしたいデータ
     * @return デコードされたデータ
     * @throws JsonDecodeException デコードエラー
     */
    public static final Map<String, String> decode(String data) throws JsonDecodeException {
        // A HashMap keeps no key order, so the member order of the JSON text is lost.
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject jsonObj = new JSONObject(data);
            Iterator<String> keys = jsonObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // getString converts non-string values to text, so {"n":1} maps n to "1".
                map.put(key, jsonObj.getString(key));
            }

        } catch (JSONException e) {
            Log.e("CAMP_SDK", "[CAMP:ERROR]JSONConveter:" + "decode" + "; "
                    + "JSONStringParseERROR");
            // Malformed text, or text that is not a JSON object, throws JSONException and ends
            // here.
            throw new JsonDecodeException();
        }

        return map;
    }
}
