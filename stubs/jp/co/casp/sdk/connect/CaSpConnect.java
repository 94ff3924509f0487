/*
 * Stand-in for the CA-SP conversion SDK, an ad service that is not rebuilt here: it logs and
 * records each conversion it is sent, in SENT.
 */
package jp.co.casp.sdk.connect;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CaSpConnect {
    /** Each conversion sent: "convId" and the parameters. */
    public static final List<Map<String, String>> SENT = new ArrayList<Map<String, String>>();

    public static synchronized void sendConversion(Context context, int conversionId, Map<String, String> parameters) {
        Map<String, String> conversion = new LinkedHashMap<String, String>();
        conversion.put("convId", String.valueOf(conversionId));
        conversion.putAll(parameters);
        Log.i("CaSpConnect", "conversion " + conversion);
        SENT.add(conversion);
    }
}
