/*
 * Stand-in for the two online services the app asks (the sonde feed and the wind forecast),
 * which this machine cannot reach. It answers
 *   GET /sondes?lat=..&lon=..&distance=..   the sondes of data/sondes.csv within distance metres,
 *                                           as one JSON object keyed by serial;
 *   GET /v1/forecast?latitude=a,b&longitude=c,d&current=wind_speed_10m,... or
 *       &hourly=wind_speed_850hPa,...       the wind of the nearest data/wind.csv row of that
 *                                           level for each point asked, an object for one point
 *                                           and an array for several;
 * and HTTP 404 for other paths, 400 for a level the table lacks.
 *
 * Start: java stubs/OnlineServer.java <port> [data folder, default stubs/data]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnlineServer {
    static List<String[]> sondes;
    static List<String[]> wind;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/data");
        sondes = rows(dir.resolve("sondes.csv"));
        wind = rows(dir.resolve("wind.csv"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OnlineServer::handle);
        server.start();
        System.out.println("listening on " + port + ", " + sondes.size() + " sondes, " + wind.size() + " wind rows");
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split(","));
        }
        return out;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            if (path.equals("/sondes")) send(ex, 200, sondes(q));
            else if (path.equals("/v1/forecast")) send(ex, 200, forecast(q));
            else send(ex, 404, "{\"error\":\"not found\"}");
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":true,\"reason\":\"" + e.getMessage() + "\"}");
        }
    }

    static String sondes(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        double distance = Double.parseDouble(q.get("distance"));
        StringBuilder sb = new StringBuilder("{");
        for (String[] s : sondes) {
            if (metres(lat, lon, Double.parseDouble(s[2]), Double.parseDouble(s[3])) > distance) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append(String.format(Locale.ROOT,
                "\"%s\":{\"serial\":\"%s\",\"type\":\"%s\",\"lat\":%s,\"lon\":%s,\"alt\":%s,\"vel_h\":%s," +
                "\"vel_v\":%s,\"heading\":%s,\"frequency\":%s,\"datetime\":\"%s\",\"uploader_callsign\":\"%s\"}",
                s[0], s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10]));
        }
        return sb.append('}').toString();
    }

    static String forecast(Map<String, String> q) {
        String[] lats = q.get("latitude").split(",");
        String[] lons = q.get("longitude").split(",");
        boolean current = q.containsKey("current");
        String level = "10m";
        if (!current) {
            Matcher m = Pattern.compile("wind_speed_(\\d+)hPa").matcher(q.get("hourly"));
            if (!m.find()) throw new IllegalArgumentException("no level");
            level = m.group(1);
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lats.length; i++) {
            double lat = Double.parseDouble(lats[i]);
            double lon = Double.parseDouble(lons[i]);
            String[] best = null;
            for (String[] w : wind) {
                if (w[0].equals(level) && (best == null || metres(lat, lon, Double.parseDouble(w[1]), Double.parseDouble(w[2]))
                        < metres(lat, lon, Double.parseDouble(best[1]), Double.parseDouble(best[2])))) best = w;
            }
            if (best == null) throw new IllegalArgumentException("no wind for level " + level);
            // Each point gets a single value for its level and no time array. The public forecast
            // API whose paths this server answers instead returns, for hourly variables, a time
            // array with one value per forecast hour.
            String values = current
                ? String.format("\"current\":{\"wind_speed_10m\":%s,\"wind_direction_10m\":%s}", best[3], best[4])
                : String.format("\"hourly\":{\"wind_speed_%shPa\":[%s],\"wind_direction_%shPa\":[%s]}", level, best[3], level, best[4]);
            items.add(String.format("{\"latitude\":%s,\"longitude\":%s,%s}", lats[i], lons[i], values));
        }
        return items.size() == 1 ? items.get(0) : "[" + String.join(",", items) + "]";
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
