/*
 * Stand-in for the download host launcherhost.example, which these machines cannot reach; it is
 * not the real host. An HTTPS server on port 443 that serves the files of assets/launcher/ under
 * /assets/launcher/, plus SHA256SUMS.txt computed from them when it starts; anything else is 404.
 * Started by host.sh from this folder, with the keystore that host.sh makes in run/.
 * Run as: java Host.java KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Host {
    static final String PREFIX = "/assets/launcher/";

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        Map<String, byte[]> files = new TreeMap<>();
        StringBuilder sums = new StringBuilder();
        try (var listing = Files.list(Path.of("assets/launcher"))) {
            for (Path path : (Iterable<Path>) listing.sorted()::iterator) {
                byte[] bytes = Files.readAllBytes(path);
                files.put(path.getFileName().toString(), bytes);
                sums.append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                        .append("  ").append(path.getFileName()).append('\n');
            }
        }
        files.put("SHA256SUMS.txt", sums.toString().getBytes(StandardCharsets.UTF_8));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith(PREFIX) ? files.get(path.substring(PREFIX.length())) : null;
            System.out.println(exchange.getRequestMethod() + " " + path + " " + (body == null ? 404 : 200));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("launcherhost stand-in listening on https://127.0.0.1:443, serving " + files.keySet());
    }
}
