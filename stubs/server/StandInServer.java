// Stands in for the app's backend (Service.svc, StreamService.svc, NotificationService.svc and the handshake host) on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP front of the stand-in: routes on the tail of the path, whatever service prefix comes before
 * it, and case-insensitively, since the app lower-cases the stream and notification URLs.
 * Usage: StandInServer [port] [data file], defaults 8765 and stubs/server/data.json.
 */
public class StandInServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;

    private StandInServer(int port, Path dataFile) throws IOException {
        api = new Api(new Store(dataFile));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        StandInServer server = start(port, data);
        System.out.println("Stand-in server: http://127.0.0.1:" + server.port() + "/Service.svc/ (data " + data.toAbsolutePath() + ")");
        Thread.currentThread().join(); // serves until the process is stopped
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port (see port()). */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        return new StandInServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        try {
            String[] seg = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceAll("^/+|/+$", "").split("/+");
            int n = seg.length;
            String last = seg[n - 1], before = n > 1 ? seg[n - 2] : "";
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null)
                host = "127.0.0.1:" + port();
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] out;
            String type = "application/json; charset=utf-8";
            if (ex.getRequestMethod().equals("GET")) {
                type = "application/octet-stream";
                if (n >= 3 && seg[n - 3].equals("downloadstream"))
                    out = api.downloadStream(before, Long.parseLong(last));
                else if (before.equals("files")) {
                    out = api.file(last);
                    type = last.endsWith(".png") ? "image/png" : last.endsWith(".html") ? "text/html; charset=utf-8" : type;
                } else
                    out = null;
            } else if (last.equals("uploadstream")) {
                String offset = ex.getRequestHeaders().getFirst("Offset");
                status = api.uploadStream(ex.getRequestHeaders().getFirst("LoadId"), offset == null ? 0 : Long.parseLong(offset.trim()), body);
                out = new byte[0];
            } else {
                Map<String, Object> request = body.length == 0 ? new LinkedHashMap<>() : Store.JSON.readValue(body, Store.MAP);
                Object answer = api.call(last, before, request, host, "/" + String.join("/", seg));
                out = answer == null ? null : Store.JSON.writeValueAsBytes(answer);
            }
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (Api.Refused e) {
            status = e.status;
            reply(ex, status, "");
        } catch (Exception e) {
            status = 500;
            e.printStackTrace();
            reply(ex, status, String.valueOf(e));
        } finally {
            ex.close();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
    }

    private static void reply(HttpExchange ex, int status, String text) {
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0)
                ex.getResponseBody().write(b);
        } catch (IOException ignored) {
            // The headers were already sent; the exchange is closed by the caller.
        }
    }
}
