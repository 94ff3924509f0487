package jp.co.mellevo.sdk.util.json.error;

/**
 * JSONデコード時エラー
 */
public class JsonDecodeException extends Exception {

}
