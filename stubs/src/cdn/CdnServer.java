/*
 * Binds the loopback address only and records every path before looking at the file, so 404s are
 * logged too; names that resolve outside the root get 404 through the canonical-path check.
 */
package cdn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's CDN, which can't be had here: serves the files of a folder over HTTP
 * on 127.0.0.1 (port 0 takes a free one) and records the path of every request.
 */
public class CdnServer {

    private final HttpServer server;
    public final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    public CdnServer(final File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String base = root.getCanonicalPath() + File.separator;
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            File file = new File(root, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(base)) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The CDN root URL, with its trailing slash, as Constant.CDN_URL takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
