// Stands in for the Sentry server: takes envelope POSTs over HTTPS on 127.0.0.1:443, prints them and answers 200.
// Run: java stubs/SentryStub.java KEYSTORE.p12 PASSWORD
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.*;

public class SentryStub {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[0]), password);
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
            String envelope = new String(body.readAllBytes(), "UTF-8");
            System.out.println("POST " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + "\n" + envelope);
            // Any POST under /api/ gets 200 with no body here, whatever its project or key,
            // whereas Sentry rejects envelopes with an unknown public key.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
