// Stand-in for the ourApp update server (https://updates.example), which can't be had here.
// Serves what the launcher calls from the files in DIR, read at each request, over HTTPS on
// 127.0.0.1:443 (run as root). Start: java stubs/UpdateServer.java DIR
//   GET /api/app/version             highest version among DIR/ourapp-<version>-<os suffix>.jar
//   GET /download/ourapp/<file>      the file's bytes
//   GET /api/app/checksum/<file>     lowercase hex SHA-256 of the file
// The TLS key, self-signed for updates.example, is made with keytool into DIR/updates.p12
// (password changeit) when missing; the launcher takes that file as its trust store.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern APP_JAR =
        Pattern.compile("ourapp-(.+)-(?:(?:linux|macos|windows)-(?:x64|arm64)|unknown)\\.jar");

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]).toAbsolutePath();
        Files.createDirectories(dir);
        Path keyStoreFile = dir.resolve("updates.p12");
        if (!Files.exists(keyStoreFile)) makeKeyStore(keyStoreFile);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/app/version", exchange -> {
            String latest = latestVersion(dir);
            respond(exchange, latest == null ? null : latest.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download/ourapp/", exchange -> {
            Path file = published(dir, exchange, "/download/ourapp/");
            respond(exchange, file == null ? null : Files.readAllBytes(file));
        });
        server.createContext("/api/app/checksum/", exchange -> {
            Path file = published(dir, exchange, "/api/app/checksum/");
            respond(exchange, file == null ? null : sha256(file).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("UpdateServer: serving " + dir + " on https://127.0.0.1:443");
    }

    private static void makeKeyStore(Path file) throws Exception {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "updates.example",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=updates.example", "-ext", "san=dns:updates.example",
            "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(PASSWORD))
            .inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed for " + file);
    }

    /** The file of DIR that the request path names after prefix, or null when DIR has none. */
    private static Path published(Path dir, HttpExchange exchange, String prefix) {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) return null;
        Path file = dir.resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    private static String latestVersion(Path dir) throws IOException {
        String latest = null;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher m = APP_JAR.matcher(file.getFileName().toString());
                if (m.matches() && (latest == null || isVersionGreater(m.group(1), latest))) latest = m.group(1);
            }
        }
        return latest;
    }

    /** Part by part as numbers; a missing or non-numeric part counts as 0. */
    private static boolean isVersionGreater(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int num1 = i < parts1.length ? toInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? toInt(parts2[i]) : 0;
            if (num1 != num2) return num1 > num2;
        }
        return false;
    }

    private static int toInt(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** 200 with body, or 404 when body is null. */
    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println("UpdateServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
            + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
