/*
 * Stand-in for the ad server, for the tests and the README's example only: not the real server.
 * It listens on 127.0.0.1 at a free port, serves the files of the folder it is given (videos,
 * images, the APK), answers any /track or /report request with 200, and records every request
 * (path and query) so that a run can read what arrived. Anything else is a 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServerStub {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public AdServerStub(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getRawQuery();
                synchronized (requests) {
                    requests.add(query == null ? path : path + "?" + query);
                }
                File file = new File(root, path);
                byte[] body = new byte[0];
                int code = 200;
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else if (!path.startsWith("/track") && !path.startsWith("/report")) {
                    code = 404;
                }
                // a file asked for with ?chunked goes without its length, as a streamed answer does
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : "chunked".equals(query) ? 0 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The base address, such as http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, as path?query, in the order they arrived. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
