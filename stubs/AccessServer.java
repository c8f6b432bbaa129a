// Stand-in for the activation (licence) server at https://access-server.example, which can't be had
// here. It always refuses: every request on /v1/activate, /v1/accept and /v1/check gets HTTP 403
// with {"error":"ACCESS_DENIED"}; it never answers "active".
// Run: java stubs/AccessServer.java <key store> <password>  (listens on this machine's port 443)
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccessServer {
    public static void main(String[] args) throws Exception {
        final char[] password = args[1].toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try(InputStream input = new FileInputStream(args[0])){
            keys.load(input, password);
        }
        final KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        final byte[] denied = "{\"error\":\"ACCESS_DENIED\"}".getBytes(StandardCharsets.UTF_8);
        for(String path : new String[] {"/v1/activate", "/v1/accept", "/v1/check"}){
            server.createContext(path, exchange -> {
                exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(403, denied.length);
                try(OutputStream output = exchange.getResponseBody()){
                    output.write(denied);
                }
            });
        }
        server.start();
        System.out.println("Access server stand-in listening on " + server.getAddress());
    }
}
