/*
 * Stand-in for the game's content servers (content-cdn.example, movie-cdn.example, cdn.example)
 * and the game API host (api.example), all on http port 80 and https port 443 of 127.0.0.2 (with
 * the self-signed certificate in stubs/standin.jks); the hosts file stubs/hosts points their
 * names there. It serves the files of a folder (stubs/content by default) at their paths, builds
 * the four update lists from the files it holds with their real MD5s (over https only, naming
 * https for the files), and records each POST (the download statistics) and each file it serves.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentServer {
    /** Update list path to the folder whose files it lists. */
    private static final Map<String, String> LISTS = new HashMap<String, String>();

    static {
        LISTS.put("/1e6eb/android/updateResources.json", "1e6eb/android/sound");
        LISTS.put("/1e6eb/android/anim_image/updateImgResources.json", "1e6eb/android/anim_image");
        LISTS.put("/1e6eb/android/loading_image/updateLoadingImgResources.json", "1e6eb/android/loading_image");
        LISTS.put("/download/card_movie/updateCardMovieResources.json", "download/card_movie");
    }

    private final File root;
    private final HttpServer server;
    private final HttpsServer secureServer;
    /** Each POST: "host path body". */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** Each file served: its path. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    private ContentServer(File root) throws Exception {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.createContext("/", this::handle);
            each.start();
        }
    }

    /** The TLS context of the stand-ins' https listeners: the key and certificate in stubs/standin.jks. */
    public static SSLContext tls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.jks")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    public static ContentServer start(File root) throws Exception {
        return new ContentServer(root);
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("[content stand-in] POST " + host + path + " " + body);
                posts.add(host + " " + path + " " + body);
                send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (LISTS.containsKey(path) && exchange instanceof HttpsExchange) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 200, list(host, LISTS.get(path)).getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                served.add(path);
                String type = Files.probeContentType(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String list(String host, String folder) throws Exception {
        JSONArray list = new JSONArray();
        File[] files = new File(root, folder).listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                JSONObject entry = new JSONObject();
                entry.put("filePath", host + "/" + folder);
                entry.put("dataName", file.getName());
                entry.put("md5", md5Hex(Files.readAllBytes(file.toPath())));
                entry.put("urlScheme", "https");
                list.put(entry);
            }
        }
        return list.toString();
    }

    static String md5Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            body = new byte[0];
        }
        exchange.getResponseHeaders().putIfAbsent("Content-Type", Collections.singletonList("text/plain"));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
