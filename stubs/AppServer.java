// Stand-in for the FMS app server (http://appserver.example/), which can't be had here.
// Serves each path (api/Term, api/Version, FMS/<file>) from the file at the same path under a data folder,
// for GET and POST, with Content-Length; an api/ path with no file answers null.
// Start: java stubs/AppServer.java <data folder> <port>  (on 127.0.0.1; the app reaches it as its HTTP proxy)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AppServer {

    public static HttpServer start(final File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(data, path);
            boolean api = path.startsWith("/api/");
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : api ? "null".getBytes() : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", api ? "application/json; charset=utf-8" : "application/zip");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }
}
