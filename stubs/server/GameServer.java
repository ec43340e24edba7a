package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the game's server (apps.example): serves the pictures of one folder on 127.0.0.1.
 * latestPhotosLink.php lists them all, searchPhotosLink.php?q=WORD those whose file name holds
 * WORD (any case), as links joined by ","; each link fetches its picture from this server.
 * The app keeps its fixed URLs: a run points them here with http.proxyHost and http.proxyPort.
 */
public class GameServer {
    public static HttpServer start(final File folder, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                String path = uri.getPath();
                byte[] body = null;
                if (path.startsWith("/pictures/")) {
                    File picture = new File(folder, path.substring("/pictures/".length()));
                    body = picture.isFile() ? Files.readAllBytes(picture.toPath()) : null;
                } else if (path.endsWith("/latestPhotosLink.php") || path.endsWith("/searchPhotosLink.php")) {
                    String word = path.endsWith("/searchPhotosLink.php")
                            ? URLDecoder.decode(uri.getRawQuery().replaceFirst("^q=", ""), "UTF-8").toLowerCase() : "";
                    String[] names = folder.list();
                    Arrays.sort(names);
                    StringBuilder links = new StringBuilder();
                    for (String name : names) {
                        if (name.toLowerCase().contains(word)) {
                            links.append(links.length() > 0 ? "," : "").append("http://127.0.0.1:")
                                    .append(server.getAddress().getPort()).append("/pictures/").append(name);
                        }
                    }
                    body = links.toString().getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** java server.GameServer FOLDER [PORT] */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Game server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
