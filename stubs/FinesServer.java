/*
 * Stand-in for the two traffic police web pages the app talks to, which can't be reached here:
 * the fines look-up page (GET /index.php?cert_num=..&car_num=.., read by downloaders.Submitter)
 * and the decision page (POST /act.php with the form field pin, read by DecisionDialogFragment).
 * It serves the vehicles and fines of fines.tsv beside it on this machine only.
 *
 * Run alone from the project's root: java stubs/FinesServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the rows of fines.tsv once at start, skipping lines that begin with #, and both handlers
 * scan those same rows on every request. The look-up handler matches certificate and plate
 * ignoring case and writes one table row per ten-cell line, classed by comparing its sixth cell
 * with its fifth. The decision handler answers with an empty body when no row's last cell equals
 * the pin.
 */
public class FinesServer {

    /** The text the look-up page shows for a vehicle without fines. */
    public static final String NO_VIOLATIONS = "No violations found for this vehicle.";

    public static final String NOT_FOUND = "No vehicle with these certificate and registration numbers was found.";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Fines stand-in serving on " + base);
        System.out.println("-Droadpolice.submit.url=" + base + "/index.php?cert_num=%s&car_num=%s");
        System.out.println("-Droadpolice.decision.url=" + base + "/act.php");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs", "fines.tsv"), StandardCharsets.UTF_8);
        lines.removeIf(line -> line.startsWith("#"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/index.php", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String cert = query.getOrDefault("cert_num", "");
            String plate = query.getOrDefault("car_num", "");
            StringBuilder rows = new StringBuilder();
            boolean known = false;
            for (String line : lines) {
                String[] cells = line.split("\t");
                if (cells.length < 2 || !cells[0].equalsIgnoreCase(cert) || !cells[1].equalsIgnoreCase(plate)) {
                    continue;
                }
                known = true;
                if (cells.length == 10) {
                    boolean paid = Integer.parseInt(cells[5]) >= Integer.parseInt(cells[4]);
                    rows.append("<tr class=\"").append(paid ? "dahk_no" : "dahk_yes").append("\">");
                    for (int i = 1; i < cells.length; i++) {
                        rows.append("<td>").append(cells[i]).append("</td>");
                    }
                    rows.append("</tr>\n");
                }
            }
            String body = rows.length() > 0 ? "<table>\n" + rows + "</table>"
                    : "<div class=\"red\">" + (known ? NO_VIOLATIONS : NOT_FOUND) + "</div>";
            send(exchange, "<html><body>\n" + body + "\n</body></html>");
        });
        server.createContext("/act.php", exchange -> {
            String pin = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getOrDefault("pin", "");
            String page = "";
            for (String line : lines) {
                String[] cells = line.split("\t");
                if (cells.length == 10 && cells[9].equals(pin)) {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    page = "<html><body><h3>Decision " + pin + "</h3><p>" + cells[2] + ", " + cells[6] + ", "
                            + cells[7] + "</p><p>" + cells[8] + "</p><a href=\"http://" + host
                            + "/index.php?cert_num=" + cells[0] + "&car_num=" + cells[1] + "\">All fines</a>"
                            + "</body></html>";
                }
            }
            send(exchange, page);
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                values.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
