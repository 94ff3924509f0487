package jp.co.mellevo.sdk.util.error;

/**
 * デコードエラー
 */
public class DecodeException extends Exception {

}
