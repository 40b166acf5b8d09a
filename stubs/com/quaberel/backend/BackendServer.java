/*
 * Stands in for the app's back-end at BuildConfig.API_URL (http://api.example:8001/), which is not
 * reachable here. Runs and tests map api.example to 127.0.0.1 with -Djdk.net.hosts.file.
 *
 * GET  /param          {"backObj": {...}}: the per-tag thresholds read from the data file
 *                      stubs/com/quaberel/backend/thresholds.json (path relative to the working
 *                      directory, which is the project dir under Maven; -Dbackend.thresholds=FILE
 *                      names another file).
 * POST /check          multipart: centerFile, orgFile (pictures), product, flowerX, flowerY.
 *                      Stores both pictures under target/backend-uploads (-Dbackend.uploads=DIR)
 *                      and answers {"result":0,"product":...,"centerUrl":...,"orgUrl":...,
 *                      "resultUrl":...}; resultUrl is the stored centre picture (the strip).
 *                      A missing picture or product gives result 1 and an error.
 * GET  /images/NAME    the stored picture's bytes.
 *
 * Standalone: java com.quaberel.backend.BackendServer [port] (default 8001).
 */
package com.quaberel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {

    private static HttpServer server;

    private BackendServer() {
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/param", BackendServer::param);
        s.createContext("/check", BackendServer::check);
        s.createContext("/images/", BackendServer::image);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8001;
        start(port);
        System.out.println("Back-end stand-in on port " + port);
    }

    private static Path uploads() {
        return Paths.get(System.getProperty("backend.uploads", "target/backend-uploads"));
    }

    private static void param(HttpExchange exchange) throws IOException {
        Path file = Paths.get(System.getProperty("backend.thresholds",
                "stubs/com/quaberel/backend/thresholds.json"));
        String thresholds = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        send(exchange, 200, "application/json; charset=utf-8",
                ("{\"backObj\":" + thresholds + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void check(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, Part> parts = parseMultipart(exchange);
        Part center = parts.get("centerFile");
        Part org = parts.get("orgFile");
        Part product = parts.get("product");
        String error = null;
        if (center == null || center.data.length == 0) {
            error = "centerFile missing";
        } else if (org == null || org.data.length == 0) {
            error = "orgFile missing";
        } else if (product == null || product.text().isEmpty()) {
            error = "product missing";
        }
        String json;
        if (error != null) {
            json = "{\"result\":1,\"error\":" + quote(error) + "}";
        } else {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
            String centerName = store(center, "center");
            String orgName = store(org, "org");
            json = "{\"result\":0,\"product\":" + quote(product.text())
                    + ",\"centerUrl\":" + quote(base + centerName)
                    + ",\"orgUrl\":" + quote(base + orgName)
                    + ",\"resultUrl\":" + quote(base + centerName) + "}";
        }
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        Path file = uploads().resolve(name);
        // Only names this server gave out (no path separators) are served.
        if (!name.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9]+") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file));
    }

    private static String store(Part part, String kind) throws IOException {
        String ext = part.filename != null && part.filename.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        String name = UUID.randomUUID().toString().replace("-", "") + "_" + kind + ext;
        Files.createDirectories(uploads());
        Files.write(uploads().resolve(name), part.data);
        return name;
    }

    private static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Splits a multipart/form-data body into its parts by name.
     */
    private static Map<String, Part> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (at < 0) {
            return parts;
        }
        String boundary = type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no leading CRLF.
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (pos < 0) {
            return parts;
        }
        pos += delimiter.length - 2;
        while (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos + 2);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                Part part = new Part();
                part.filename = attribute(headers, "filename");
                part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
                parts.put(name, part);
            }
            pos = next + delimiter.length;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.split(";")) {
                String[] pair = item.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(key)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
