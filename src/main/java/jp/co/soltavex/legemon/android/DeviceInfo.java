package jp.co.soltavex.legemon.android;

/**
 * A movie list entry as parseFileEntries fills it: device the file path, model the data name,
 * brand the MD5, manufacturer the url scheme; product holds an error text.
 */
public class DeviceInfo {
    public String device;
    public String model;
    public String brand;
    public String manufacturer;
    public String product;
}
