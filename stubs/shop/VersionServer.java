/*
 * Stand-in for the shop's version server: HTTPS on 127.0.0.1:443 with the key in stubs/shop.p12.
 * GET /api/v1/BaseInfo/ApplicationVersion/{package} answers that package's line of the data
 * (package=versionCode,isForce,downloadLink) as the JSON that MainActivity reads, and
 * isSuccessful false for a package that the data lacks.
 * Start: java stubs/shop/VersionServer.java [data file, stubs/versions.properties by default]
 */
package shop;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves each GET under PATH from the loaded Properties, keyed by the rest of the request path,
 * and answers with status 200 even when the package is absent. The split limit of 3 keeps any
 * commas inside downloadLink, and each field is trimmed before use.
 */
public class VersionServer {
    public static final String PATH = "/api/v1/BaseInfo/ApplicationVersion/";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(Properties versions) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/shop.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> {
            String entry = versions.getProperty(exchange.getRequestURI().getPath().substring(PATH.length()));
            String json = "{\"isSuccessful\":false,\"data\":null}";
            if (entry != null) {
                String[] fields = entry.split(",", 3);
                json = String.format("{\"isSuccessful\":true,\"data\":{\"versionCode\":%d,\"isForce\":%b,\"downloadLink\":\"%s\"}}",
                        Integer.parseInt(fields[0].trim()), Boolean.parseBoolean(fields[1].trim()), fields[2].trim());
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Properties versions = new Properties();
        try (FileReader in = new FileReader(args.length > 0 ? args[0] : "stubs/versions.properties")) {
            versions.load(in);
        }
        start(versions);
        System.out.println("Version server on https://127.0.0.1:443" + PATH + " for " + versions.stringPropertyNames());
    }
}
