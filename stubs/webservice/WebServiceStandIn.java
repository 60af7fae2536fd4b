/*
 * Stand-in for the app's web service, which can't be had here. It answers the release query from
 * release.properties in its folder, serves the package files there under /files/, and appends
 * each posted feedback (content, num) to feedback.txt and each device info (info) to
 * deviceinfo.txt. A malformed post gets 400.
 *
 * Run: java stubs/webservice/WebServiceStandIn.java PORT FOLDER
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds to localhost only and routes each path to serve or post. A /files/ name that holds a slash
 * or starts with a dot gets 404, as does any missing file. post answers 405 to methods other than
 * POST and drops pairs that have no key. It answers 400 for a bad percent escape or a missing or
 * empty field. Feedback is written as num then content, joined by a tab. Appends run under a
 * class-wide lock, so concurrent posts don't interleave lines.
 */
public class WebServiceStandIn {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Web service stand-in on port " + args[0] + ", folder " + args[1]);
    }

    public static HttpServer start(int port, final File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/release", exchange -> serve(exchange, new File(dir, "release.properties")));
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            serve(exchange, name.contains("/") || name.startsWith(".") ? null : new File(dir, name));
        });
        server.createContext("/feedback", exchange -> post(exchange, new File(dir, "feedback.txt"), "num", "content"));
        server.createContext("/deviceinfo", exchange -> post(exchange, new File(dir, "deviceinfo.txt"), "info"));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            answer(exchange, 404, "not found");
            return;
        }
        answer(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /**
     * Appends the named form fields, tab-separated, as one line; each must be there and not empty.
     */
    private static void post(HttpExchange exchange, File file, String... fields) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        Map<String, String> form = new HashMap<>();
        try {
            for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, "malformed form");
            return;
        }
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                answer(exchange, 400, "missing " + field);
                return;
            }
            line.append(line.length() > 0 ? "\t" : "").append(value);
        }
        synchronized (WebServiceStandIn.class) {
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        answer(exchange, 200, "ok");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
