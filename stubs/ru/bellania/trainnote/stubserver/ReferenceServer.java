package ru.bellania.trainnote.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the reference-data REST server (https://notes-api.example/api/v1/) that
 * FromNetworkDBUpdater downloads through ApiService. It listens on 127.0.0.1 only and answers
 * every ApiService path with a JSON list read from the made-up data set in data/ beside this file
 * (one file per path, e.g. data/haul.json). The depot paths (haul/{depotId}, ...) pick the depot's
 * rows by the id in the path through the rows' own links: hauls by depot_id, their stations,
 * fuel-rate tables, pusher hauls and locomotive series by haul.
 * <p>
 * The app is pointed at it with the system property {@value #API_URL_PROPERTY}. From a shell:
 * {@code java -cp target/classes:<gson jar> ru.bellania.trainnote.stubserver.ReferenceServer [port [dataDir]]}.
 */
public class ReferenceServer {

    public static final String API_URL_PROPERTY = "trainnote.api.url";
    public static final String DATA_DIR = "stubs/ru/bellania/trainnote/stubserver/data";
    private static final String PREFIX = "/api/v1/";

    private static final List<String> COMMON_LISTS = Arrays.asList("branches", "depots", "loco", "cur_time",
            "cur_time_alt", "norm_time", "train_numbers", "traffic_type");

    private final HttpServer server;
    private final File dataDir;

    public ReferenceServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
    }

    /**
     * Starts a server with the data set in stubs/ on the given port (0: any free one) and points
     * the app at it.
     */
    public static ReferenceServer startForApp(int port) throws IOException {
        final ReferenceServer referenceServer = new ReferenceServer(port, new File(DATA_DIR));
        referenceServer.start();
        System.setProperty(API_URL_PROPERTY, referenceServer.getBaseUrl());
        return referenceServer;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            final JsonArray rows = "GET".equals(exchange.getRequestMethod())
                    ? answer(exchange.getRequestURI().getPath().substring(PREFIX.length())) : null;
            if (rows == null) {
                code = 404;
                body = "{\"error\":\"not found\"}";
            } else {
                body = rows.toString();
            }
        } catch (IOException | RuntimeException e) {
            code = 500;
            body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The rows for a path such as "branches" or "haul/3", or null when no such list exists.
     */
    private JsonArray answer(String path) throws IOException {
        final String[] segments = path.split("/");
        if (segments.length == 1 && COMMON_LISTS.contains(segments[0])) {
            return read(segments[0]);
        }
        if (segments.length == 2 && segments[1].matches("\\d+")) {
            return depotRows(segments[0], Long.parseLong(segments[1]));
        }
        return null;
    }

    private JsonArray depotRows(String list, long depotId) throws IOException {
        switch (list) {
            case "haul":
                return select(read(list), "depot_id", new HashSet<>(Arrays.asList(depotId)));
            case "station_on_haul":
            case "haul_pusher":
            case "udr_cargo":
            case "udr_pass":
            case "udr_work":
            case "udr_reserve":
                return select(read(list), "haul_id", values(depotRows("haul", depotId), "_id"));
            case "loco_on_haul":
                return select(read(list), "haul", values(depotRows("haul", depotId), "_id"));
            case "udr_pusher":
                return select(read(list), "haulpush_id", values(depotRows("haul_pusher", depotId), "_id"));
            case "station":
                return select(read(list), "_id", values(depotRows("station_on_haul", depotId), "station_id"));
            default:
                return null;
        }
    }

    private JsonArray read(String list) throws IOException {
        final File file = new File(dataDir, list + ".json");
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static JsonArray select(JsonArray rows, String field, Set<Long> values) {
        final JsonArray result = new JsonArray();
        for (JsonElement row : rows) {
            if (values.contains(row.getAsJsonObject().get(field).getAsLong())) result.add(row);
        }
        return result;
    }

    private static Set<Long> values(JsonArray rows, String field) {
        final Set<Long> result = new HashSet<>();
        for (JsonElement row : rows) {
            result.add(row.getAsJsonObject().get(field).getAsLong());
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final ReferenceServer referenceServer = new ReferenceServer(port, new File(args.length > 1 ? args[1] : DATA_DIR));
        referenceServer.start();
        System.out.println("Reference data server: " + referenceServer.getBaseUrl()
                + " (app setting: -D" + API_URL_PROPERTY + "=" + referenceServer.getBaseUrl() + ")");
    }
}
