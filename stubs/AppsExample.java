// Stand-in for the https://apps.example host, which can't be reached here: a small HTTPS static
// file server that answers GET with the bytes of a file under the folder it is given (200), or
// 404 where there is none. Tests start it in-process; `java stubs/AppsExample.java <folder>
// <keystore.p12> [port]` serves a folder from the command line. Its certificate for apps.example
// comes from stubs/cert.sh.

package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppsExample implements AutoCloseable {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    private AppsExample(HttpsServer server) {
        this.server = server;
    }

    /** Serves the files under root on 127.0.0.1:port with the key in the PKCS12 keystore. */
    public static AppsExample start(Path root, Path keystore, int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        // The first provider's TLS: under Robolectric that is Conscrypt, which the client uses too.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path base = root.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(base) && Files.isRegularFile(file)
                && "GET".equals(exchange.getRequestMethod());
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new AppsExample(server);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(Path.of(args[0]), Path.of(args[1]), port);
        System.out.println("apps.example stand-in serving " + args[0] + " on 127.0.0.1:" + port);
    }
}
