package example.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote-config server at http://config.example/ (not reachable here). Serves the
 * files under a root folder (stubs/, holding json/conf.json) over HTTP on this machine; the host
 * name reaches it through a hosts file (-Djdk.net.hosts.file=stubs/hosts). A missing file gets 404.
 */
public class ConfigServer {

    public static final int DEFAULT_PORT = 80;

    private final HttpServer mServer;

    private ConfigServer(HttpServer server) {
        mServer = server;
    }

    /**
     * Serves root on 127.0.0.1:port until stop().
     */
    public static ConfigServer start(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(base, exchange));
        server.start();
        return new ConfigServer(server);
    }

    private static void serve(Path base, HttpExchange exchange) throws IOException {
        try {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Runs the server until the process ends: args are the root folder (default "stubs") and the
     * port (default 80).
     */
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args.length > 0 ? args[0] : "stubs");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(root, port);
        System.out.println("config server: http://config.example:" + port + "/ serving " + root.toAbsolutePath());
    }
}
