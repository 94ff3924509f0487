package jp.co.mellevo.sdk.util.json.error;

/**
 * JSONエンコード時エラー
 */
public class JsonEncodeException extends Exception {

}
