/*
 * Stand-in for the magazine's feed server, which can't be had here. It serves over HTTP, on
 * 127.0.0.1 and a free port, the sample shelf_android.json and banners.json of stubs/data (where
 * "{base}" becomes its own address), the covers, and the issue archives, zipped from the folders of
 * stubs/data/issues when it starts. Anything else is a 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.zeroturnaround.zip.ZipUtil;

public final class FeedServer {
    private final HttpServer server;
    private final File data;
    private final File archives;
    private final String baseUrl;

    public static FeedServer start() throws IOException {
        return new FeedServer(new File("stubs/data"));
    }

    private FeedServer(File data) throws IOException {
        this.data = data;
        archives = Files.createTempDirectory("issues").toFile();
        for (File issue : new File(data, "issues").listFiles()) {
            ZipUtil.pack(issue, new File(archives, issue.getName() + ".zip"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring(1);
        File file = new File(data, path);
        if (path.startsWith("issues/") && path.endsWith(".zip")) {
            file = new File(archives, path.substring("issues/".length()));
        }
        byte[] body;
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (path.endsWith(".json")) {
            body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
