// Stand-in for the middle tier, whose server can't be had here. On loopback: POST <base>/bdfservlet keeps
// the form's uploaded_file and answers XML with the /ImageServlet/<id> path that serves it (GET).
// Run: java stubs/server/middletier/MiddleTier.java PORT
package middletier;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class MiddleTier {

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final HttpServer server;

    public MiddleTier(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new MiddleTier(Integer.parseInt(args[0]));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer = null;
        if (path.endsWith("/bdfservlet")) {
            byte[] file = uploadedFile(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
            if (file != null) {
                String id = String.valueOf(lastId.incrementAndGet());
                images.put(id, file);
                answer = ("<?xml version=\"1.0\"?><upload><url>/ImageServlet/" + id + "</url></upload>").getBytes(ISO_8859_1);
            }
        } else if (path.contains("/ImageServlet/")) {
            answer = images.get(path.substring(path.lastIndexOf('/') + 1));
        }
        int status = answer != null ? 200 : 404;
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer == null ? new byte[0] : answer);
        }
    }

    private static byte[] uploadedFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary="))
            return null;
        String boundary = contentType.replaceFirst(".*boundary=", "");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd > 0 && part.substring(0, headEnd).contains("name=\"uploaded_file\""))
                return part.substring(headEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
        }
        return null;
    }
}
