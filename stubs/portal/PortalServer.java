package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Replacement for the wallpaper portal server (WallPaper.PORTAL_APP_SERVER), which can't be had
 * here: it serves the files of one folder by request path, 404 when absent, on 127.0.0.1. The
 * app's URL stays; the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT send its
 * requests here, so the folder holds the URL's path (management/wallpaper/...).
 * Start: java stubs/portal/PortalServer.java FOLDER PORT
 */
public class PortalServer {
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("portal: serving " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
    }
}
