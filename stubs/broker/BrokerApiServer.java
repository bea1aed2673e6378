// Stand-in for the broker's API at https://api.broker.example, which can't be had here: a small
// HTTPS server that keeps one session and a list of holdings. It answers the holdings summary
// that HoldingsWidgetUpdater fetches, computed from the holdings, and the session refresh, and
// refuses any token it does not hold with 403. Runs on its own:
//   java stubs/broker/BrokerApiServer.java KEYSTORE.p12 PASSWORD PORT ACCESS_TOKEN REFRESH_TOKEN [QTY:AVG:LAST:CLOSE ...]
package broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BrokerApiServer {

    /** One holding: quantity, average buy price, last price and the previous day's close. */
    public static class Holding {
        final double quantity, averagePrice, lastPrice, previousClose;

        public Holding(double quantity, double averagePrice, double lastPrice, double previousClose) {
            this.quantity = quantity;
            this.averagePrice = averagePrice;
            this.lastPrice = lastPrice;
            this.previousClose = previousClose;
        }
    }

    private final HttpsServer server;
    private final List<Holding> holdings;
    private String accessToken;
    private String refreshToken;

    public BrokerApiServer(String keystore, String password, int port, String accessToken,
                           String refreshToken, List<Holding> holdings) throws Exception {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.holdings = holdings;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Made ready at once, so a server started before Robolectric sets up keeps working TLS.
        ssl.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/portfolio/holdings/summary", this::summary);
        server.createContext("/trusted/", this::refresh);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String accessToken() {
        return accessToken;
    }

    public synchronized String refreshToken() {
        return refreshToken;
    }

    private synchronized void summary(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"GET".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("token ")
                || !auth.substring(auth.lastIndexOf(':') + 1).equals(accessToken)) {
            send(exchange, 403, "{\"error\": \"invalid token\"}");
            return;
        }
        if (holdings.isEmpty()) {
            send(exchange, 200, "{\"data\": {}}");
            return;
        }
        double invested = 0, current = 0, previous = 0;
        for (Holding h : holdings) {
            invested += h.quantity * h.averagePrice;
            current += h.quantity * h.lastPrice;
            previous += h.quantity * h.previousClose;
        }
        double totalPnl = current - invested, todayPnl = current - previous;
        send(exchange, 200, "{\"data\": {\"invested_amount\": " + invested
                + ", \"current_value\": " + current
                + ", \"total_pnl\": " + totalPnl
                + ", \"total_pnl_percent\": " + percent(totalPnl, invested)
                + ", \"today_pnl\": " + todayPnl
                + ", \"today_pnl_percent\": " + percent(todayPnl, previous) + "}}");
    }

    private synchronized void refresh(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String given = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("refresh_token=")) {
                given = URLDecoder.decode(pair.substring("refresh_token=".length()), StandardCharsets.UTF_8);
            }
        }
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().endsWith("/session/refresh_token")
                || !refreshToken.equals(given)) {
            send(exchange, 403, "{\"error\": \"invalid refresh token\"}");
            return;
        }
        accessToken = UUID.randomUUID().toString();
        refreshToken = UUID.randomUUID().toString();
        send(exchange, 200, "{\"data\": {\"access_token\": \"" + accessToken
                + "\", \"refresh_token\": \"" + refreshToken + "\"}}");
    }

    private static double percent(double part, double whole) {
        return whole == 0 ? 0 : part * 100 / whole;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        List<Holding> holdings = new ArrayList<>();
        for (int i = 5; i < args.length; i++) {
            String[] f = args[i].split(":");
            holdings.add(new Holding(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[3])));
        }
        new BrokerApiServer(args[0], args[1], Integer.parseInt(args[2]), args[3], args[4], holdings).start();
        System.out.println("Broker API stand-in on https://127.0.0.1:" + args[2]);
    }
}
