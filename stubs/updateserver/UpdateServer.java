/*
 * A stand-in for the app's update server, for tests and local runs: serves latest.json and the
 * APK files of a folder under /dl/android/release/, and answers /api/app/staging-check with
 * {"ok":true,"allowed":true} for an allowed Cookie, else 403. HTTPS on localhost with a key made
 * at start; sslContext() trusts it. Point the app here with
 * System.setProperty("peltezo.updateServer", server.origin()).
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {

    private final HttpsServer server;
    private final SSLContext context;

    public UpdateServer(File folder, Set<String> allowedCookies) throws Exception {
        File dir = Files.createTempDirectory("updateserver").toFile();
        File keystore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        keystore.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/dl/android/release/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/dl/android/release/".length());
            File file = new File(folder, name);
            if (name.contains("/") || !file.isFile() || !(name.equals("latest.json") || name.endsWith(".apk"))) {
                reply(ex, 404, new byte[0]);
            } else {
                reply(ex, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.createContext("/api/app/staging-check", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            boolean allowed = cookie != null && allowedCookies.contains(cookie);
            reply(ex, allowed ? 200 : 403, allowed ? "{\"ok\":true,\"allowed\":true}".getBytes(StandardCharsets.UTF_8) : new byte[0]);
        });
        server.start();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** "https://localhost:PORT", the value for the peltezo.updateServer property. */
    public String origin() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Trusts this server's key, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLContext sslContext() {
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
