package islamic.apps.full.quran.download;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The reciters' server for runs and tests, on this machine: GET /<reciter>/NNN.mp3 answers
 * {@link #SIZE} bytes, the first half in four parts 20 ms apart. While {@link #hold} is set, each
 * answer stops after its first half until the flag is cleared; a path listed in {@link #missing}
 * answers 404.
 */
public final class LocalServer {

    public static final int SIZE = 64 * 1024;
    public static volatile boolean hold;
    public static final Set<String> missing = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    public static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                if (missing.contains(exchange.getRequestURI().getPath())) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int sent = 0; sent < SIZE / 2; sent += SIZE / 8) {
                        out.write(new byte[SIZE / 8]);
                        out.flush();
                        Thread.sleep(20);
                    }
                    while (hold) {
                        Thread.sleep(5);
                    }
                    out.write(new byte[SIZE / 2]);
                } catch (InterruptedException | IOException ignored) {
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }
}
