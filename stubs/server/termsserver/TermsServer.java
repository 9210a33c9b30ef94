/*
 * Stand-in for the terms server, which can't be had here. It answers the library's
 * GET <server>/getLatest/{countryCode}/{version accepted}/{sdk version}/{appId}/Android/{preCOPPA}/{age when accepted}/{compliance level}
 * with a terms config in JSON, computed from the request and the current terms in a data file
 * (terms.properties beside this file), read again on every request. JDK only.
 *
 * Start: java stubs/server/termsserver/TermsServer.java PORT [DATA_FILE]
 */
package termsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class TermsServer {

    private static final String DEFAULT_DATA_FILE = "stubs/server/termsserver/terms.properties";
    private static final List<String> COMPLIANCE_LEVELS = Arrays.asList("ageGated", "ageSensitive",
            "fullyCompliant", "fullyCompliantChildSafeContent", "fullyCompliantAdultContent");

    private TermsServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/termsserver/TermsServer.java PORT [DATA_FILE]");
            System.exit(2);
        }
        final int port = Integer.parseInt(args[0]);
        start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_FILE));
        System.out.println("Terms server stand-in listening on http://127.0.0.1:" + port);
    }

    /**
     * Starts the server on the loopback address; port 0 takes a free one.
     */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, dataFile));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path dataFile) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Only GET is served");
                return;
            }
            final String[] segments = exchange.getRequestURI().getPath().split("/");
            if (!isTermsConfigRequest(segments)) {
                send(exchange, 404, "text/plain", "Not a terms config request");
                return;
            }
            send(exchange, 200, "application/json; charset=UTF-8", termsConfigJson(segments, loadTerms(dataFile)));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * Segments after the leading empty one: getLatest, country, version accepted, sdk version,
     * appId, platform, preCOPPA, age when accepted, compliance level.
     */
    private static boolean isTermsConfigRequest(String[] segments) {
        return segments.length == 10
                && "getLatest".equals(segments[1])
                && !segments[2].isEmpty()
                && segments[3].matches("\\d+")
                && "Android".equals(segments[6])
                && segments[7].matches("true|false")
                && segments[8].matches("\\d+")
                && COMPLIANCE_LEVELS.contains(segments[9]);
    }

    private static Properties loadTerms(Path dataFile) throws IOException {
        final Properties terms = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            terms.load(reader);
        }
        return terms;
    }

    private static String termsConfigJson(String[] segments, Properties terms) {
        final int currentVersion = Integer.parseInt(terms.getProperty("version"));
        final int versionAccepted = Integer.parseInt(segments[3]);
        final String countryCode = "unknown".equals(segments[2]) ? terms.getProperty("defaultCountryCode") : segments[2];
        final boolean realNameSensitive = Arrays.asList(terms.getProperty("realNameSensitiveCountries", "").split("\\s*,\\s*"))
                .contains(countryCode);

        return "{"
                + "\"termsOfService\":" + quote(terms.getProperty("termsOfService"))
                + ",\"eula\":" + quote(terms.getProperty("eula"))
                + ",\"privacyPolicy\":" + quote(terms.getProperty("privacyPolicy"))
                + ",\"version\":" + currentVersion
                + ",\"requiresReaccept\":" + (versionAccepted != 0 && versionAccepted < currentVersion)
                + ",\"ageRequired\":" + Integer.parseInt(terms.getProperty("ageRequired"))
                + ",\"countryCode\":" + quote(countryCode)
                + ",\"requiresTermsAccept\":" + Boolean.parseBoolean(terms.getProperty("requiresTermsAccept"))
                + ",\"ageFailureWaitTime\":" + Integer.parseInt(terms.getProperty("ageFailureWaitTime"))
                + ",\"realNameSensitive\":" + realNameSensitive
                + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
