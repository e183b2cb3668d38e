// Test stand-in: sends the app's fixed https URLs to the local stand-in of its server.
package stubserver;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Registered in META-INF/services: every https://ANY-HOST/PATH?QUERY is opened as
 * http://127.0.0.1:${stub.port}/PATH?QUERY. The port is read on every connection, so each test
 * may run its own server; with no stub.port set nothing reaches the network.
 */
public class StubHttpsProvider extends URLStreamHandlerProvider {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty("stub.port");
                if (port == null || port.isEmpty()) {
                    throw new IOException("stub.port is not set, refusing " + u);
                }
                // Unlike the JDK's https handler, this ignores host and port, uses no TLS, and
                // returns no HttpsURLConnection.
                return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        };
    }
}
