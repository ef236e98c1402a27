/*
 * Stand-in for the outside servers that cannot be had here: the EPG service
 * (lunbo.epg-service.example), the time service (time.epg-service.example) and the video site.
 * It serves all three on 127.0.0.2 port 80 from a folder; stubs/hosts points both names at it.
 *   GET /v1/channels/<id>  the file channels/<id>, with Last-Modified, 304 when not modified since
 *   GET /time              {"time": <this machine's clock in ms>}
 *   GET /<path>            the file <path> (the programmes' playlists)
 * Run it by itself with: java stubs/StandInServer.java <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StandInServer {

    private static final String CHANNELS = "/v1/channels/";

    public static HttpServer start(File folder) throws IOException {
        InetAddress address = InetAddress.getByAddress(new byte[] {127, 0, 0, 2});
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("serving " + args[0] + " on 127.0.0.2:80");
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 404;
        byte[] body = null;
        if (path.equals("/time")) {
            code = 200;
            body = ("{\"time\": " + System.currentTimeMillis() + "}").getBytes();
        } else {
            boolean channel = path.startsWith(CHANNELS);
            File file = new File(folder, channel ? "channels/" + path.substring(CHANNELS.length()) : path);
            if (file.isFile()) {
                code = 200;
                if (channel) {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    long modified = file.lastModified() / 1000 * 1000;
                    exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(modified)));
                    String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                    try {
                        if (since != null && format.parse(since).getTime() >= modified) {
                            code = 304;
                        }
                    } catch (ParseException e) {
                        // an unreadable date is no date: the whole file is sent
                    }
                }
                if (code == 200) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
