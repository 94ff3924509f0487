package jp.co.soltavex.legemon.android;

/**
 * One entry of a resource list: the file lives at scheme://host/path, key is its MD5 (and the
 * name it is stored under), and token holds an error text when the list could not be fetched.
 */
public class ServerEndpoint {
    public String host;
    public String path;
    public String key;
    public String scheme;
    public String token;

    public String toUrl() {
        return scheme + "://" + host + "/" + path;
    }
}
