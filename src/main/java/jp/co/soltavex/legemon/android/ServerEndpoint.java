/*
 * Plain mutable entry whose only logic is toUrl.
 */
package jp.co.soltavex.legemon.android;

/**
 * One entry of a resource list, with the list's keys: the file lives at
 * urlScheme://filePath/dataName, md5 is its MD5 (and the name it is stored under), and error holds
 * an error text when the list could not be fetched.
 */
public class ServerEndpoint {
    public String filePath;
    public String dataName;
    public String md5;
    public String urlScheme;
    public String error;

    public String toUrl() {
        return urlScheme + "://" + filePath + "/" + dataName;
    }
}
