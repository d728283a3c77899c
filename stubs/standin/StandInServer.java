// Stand-in for the two servers the library calls, on 127.0.0.1: the house-ads server (GET
// serves the files of a folder, such as AdConfig.json and FullAds/<key>.jpg) and the analytics
// collector (POST /collect takes a DataCollectMessage.Request, prints each event and answers a
// Response with error 1).
package standin;

import com.brivibex.library.analytics.DataCollectMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer implements AutoCloseable {
    /** The events the collector took, in order of arrival. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File folder;

    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/collect", this::collect);
        server.createContext("/", this::serveFile);
        server.start();
    }

    /** The server's address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void collect(HttpExchange exchange) throws IOException {
        DataCollectMessage.Request request = DataCollectMessage.Request.parseFrom(exchange.getRequestBody().readAllBytes());
        for (DataCollectMessage.Log log : request.getLogsList()) {
            System.out.println("[collector] " + request.getAppId() + " " + request.getDeviceId() + " " + log.getData());
            events.add(log.getData());
        }
        reply(exchange, 200, DataCollectMessage.Response.newBuilder().setError(1).build().toByteArray());
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
