// Replacement for the Central Bank of Russia's price service, which can't be reached here: a small
// HTTP server answering /scripts/xml_metall.asp?date_req1=dd.MM.yyyy&date_req2=dd.MM.yyyy in the
// service's XML format, computed from a prices file of "date;code;buy;sell" lines. A date is
// dd.MM.yyyy or a day offset from today (0 today, -1 yesterday, 1 tomorrow). A date the file has
// no prices for gets no Record. The app is pointed here by the system property cbr.base.url.
package cbr;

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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CbrServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final DateTimeFormatter COMPACT = DateTimeFormatter.BASIC_ISO_DATE;

    /** One line of the prices file. */
    static class Price {
        final LocalDate date;
        final int code;
        final String buy, sell;

        Price(LocalDate date, int code, String buy, String sell) {
            this.date = date;
            this.code = code;
            this.buy = buy;
            this.sell = sell;
        }
    }

    private final List<Price> prices = new ArrayList<>();
    private HttpServer server;

    /** Reads "date;code;buy;sell" lines; blank lines and lines starting with # are skipped. */
    public CbrServer(List<String> lines) {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            if (f.length != 4) throw new IllegalArgumentException("Not date;code;buy;sell: " + line);
            prices.add(new Price(parseDate(f[0].trim()), Integer.parseInt(f[1].trim()), f[2].trim(), f[3].trim()));
        }
        prices.sort(Comparator.comparing((Price p) -> p.date).thenComparingInt(p -> p.code));
    }

    static LocalDate parseDate(String text) {
        return text.matches("[+-]?\\d+") ? LocalDate.now().plusDays(Long.parseLong(text))
                : LocalDate.parse(text.replace('/', '.'), DATE);
    }

    /** The service's answer for the dates from..to, both included. */
    public String answer(LocalDate from, LocalDate to) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>");
        xml.append("<Metall FromDate=\"").append(from.format(COMPACT)).append("\" ToDate=\"").append(to.format(COMPACT))
                .append("\" name=\"Precious metals quotations\">");
        for (Price p : prices) {
            if (p.date.isBefore(from) || p.date.isAfter(to)) continue;
            xml.append("<Record Date=\"").append(p.date.format(DATE)).append("\" Code=\"").append(p.code).append("\">")
                    .append("<Buy>").append(p.buy).append("</Buy><Sell>").append(p.sell).append("</Sell></Record>");
        }
        return xml.append("</Metall>").toString();
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one) and returns the base URL for cbr.base.url. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scripts/xml_metall.asp", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        byte[] body;
        try {
            body = answer(parseDate(query.get("date_req1")), parseDate(query.get("date_req2"))).getBytes("windows-1251");
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=windows-1251");
        } catch (RuntimeException e) {
            status = 400;
            body = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** java cbr.CbrServer PRICES_FILE [PORT] */
    public static void main(String[] args) throws IOException {
        CbrServer server = new CbrServer(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
        System.out.println("CBR replacement at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080));
    }
}
