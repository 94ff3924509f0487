/*
 * Stand-in for the ad-tracking SDK's server (api.cropro.jp and stg-api-01.cropro.jp), over https
 * on port 443 of this machine with the self-signed certificate in stubs/standin.jks; the hosts
 * file stubs/hosts points the names here. It reads the SDK's form body (consumer_key, then one
 * data field per record value), checks X-Auth-Signature (Base64 HMAC-SHA256 of the body with the
 * consumer's secret; 401 when it fails), records each record it accepts, and answers
 * {"succeed","error_code","message"}; a share for a campaign it does not hold gets succeed
 * "false" and error_code 3.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CroproServer {
    /** Record path to the names of the values the SDK sends, in order. */
    private static final Map<String, String[]> FIELDS = new HashMap<String, String[]>();

    static {
        FIELDS.put("/attendance/receive", new String[] {"adid", "tracking", "uuid", "created_at"});
        FIELDS.put("/config/receive", new String[] {"adid", "fingerprint", "country", "pid", "tracking"});
        FIELDS.put("/purchase/receive", new String[] {"fingerprint", "purchase", "currency"});
        FIELDS.put("/shares/create/cropro", new String[] {"ad", "pid", "cpn"});
    }

    private final Map<String, String> secrets;
    private final Set<String> campaigns;
    private final HttpsServer server;
    /** Each accepted record: "path", "consumer_key" and its values by name. */
    public final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private CroproServer(Map<String, String> secrets, Set<String> campaigns) throws Exception {
        this.secrets = secrets;
        this.campaigns = campaigns;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ContentServer.tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** secrets: consumer key to secret; campaigns: the campaigns (cpn) that shares may name. */
    public static CroproServer start(Map<String, String> secrets, Set<String> campaigns) throws Exception {
        return new CroproServer(secrets, campaigns);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] names = FIELDS.get(path);
        if (!"POST".equals(exchange.getRequestMethod()) || names == null) {
            ContentServer.send(exchange, 404, new byte[0]);
            return;
        }
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("path", path);
        List<String> values = new ArrayList<String>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String value = nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8");
            if ("consumer_key".equals(nameValue[0])) {
                record.put("consumer_key", value);
            } else if ("data".equals(nameValue[0])) {
                values.add(value);
            }
        }
        String secret = secrets.get(record.get("consumer_key"));
        String signature = exchange.getRequestHeaders().getFirst("X-Auth-Signature");
        if (secret == null || signature == null || !signature.equals(hmacSha256(secret, body))) {
            System.out.println("[cropro stand-in] 401 " + path + " " + body);
            ContentServer.send(exchange, 401, new byte[0]);
            return;
        }
        if (values.size() != names.length) {
            ContentServer.send(exchange, 400, new byte[0]);
            return;
        }
        for (int i = 0; i < names.length; i++) {
            record.put(names[i], values.get(i));
        }
        JSONObject answer = new JSONObject();
        try {
            if (path.startsWith("/shares/") && !campaigns.contains(record.get("cpn"))) {
                answer.put("succeed", "false").put("error_code", "3").put("message", "campaign not found");
            } else {
                answer.put("succeed", "true").put("error_code", "0").put("message", "ok");
                records.add(record);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        System.out.println("[cropro stand-in] " + record + " -> " + answer);
        ContentServer.send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String hmacSha256(String secret, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
