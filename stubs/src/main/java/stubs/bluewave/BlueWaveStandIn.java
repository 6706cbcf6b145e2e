// Stand-in for an IPC BlueWave server's REST API, as far as the project's BlueWave adapter uses it: a CTI monitor
// and a data monitor subscription (POST /monitors/cti|data?callbackUrl=URL), with Basic auth or X-IPCAuthToken
// and X-IPCBWAPIVersion checked against stubs/data/bluewave/bluewave.properties. A refused request is answered
// with an XML StandardErrorResponse. Monitor notifications (XML) are pushed to the subscribed callback URLs when
// told to on stdin, one command a line:
//   cti [N]                  a MonitorEvents with N events (default 1) to every CTI callback
//   data [N]                 a DataStatusUpdate with N updates (default 1) to every data callback
//   error CODE DESCRIPTION   a StandardErrorResponse to every data callback
//   raw cti|data XML         the given XML to every callback of that monitor
//   list                     the subscribed callbacks
// Run: java -cp CLASSPATH stubs.bluewave.BlueWaveStandIn [PORT] [DATA_FILE]
// (port default: system property bluewave.standin.port or 8085; listens on 127.0.0.1 only).
package stubs.bluewave;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class BlueWaveStandIn {

    private final Properties accounts = new Properties();
    private final Map<String, Set<String>> callbacks = new ConcurrentHashMap<>();
    private HttpServer server;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getProperty("bluewave.standin.port", "8085"));
        String dataFile = args.length > 1 ? args[1] : "stubs/data/bluewave/bluewave.properties";
        BlueWaveStandIn standIn = start(port, dataFile);
        System.out.println("BlueWave stand-in listening on http://127.0.0.1:" + standIn.getPort());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!line.isBlank()) {
                    standIn.command(line.trim());
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
        }
        standIn.stop();
    }

    /**
     * Starts the server on 127.0.0.1:port (0 for any free port) with the accounts of the data file.
     */
    public static BlueWaveStandIn start(int port, String dataFile) throws Exception {
        BlueWaveStandIn standIn = new BlueWaveStandIn();
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            standIn.accounts.load(reader);
        }
        standIn.callbacks.put("cti", new CopyOnWriteArraySet<>());
        standIn.callbacks.put("data", new CopyOnWriteArraySet<>());
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            exchange.getRequestBody().readAllBytes();
            System.out.println("<- " + method + " " + exchange.getRequestURI());

            if (!authenticated(exchange)) {
                reply(exchange, 401, error("AUTHENTICATION_FAILED", "Wrong credentials"));
                return;
            }
            String version = exchange.getRequestHeaders().getFirst("X-IPCBWAPIVersion");
            if (version == null || !Arrays.asList(accounts.getProperty("api.versions", "").split(",")).contains(version)) {
                reply(exchange, 400, error("UNSUPPORTED_API_VERSION", "API version " + version + " not supported"));
                return;
            }
            String monitor = path.startsWith("/monitors/") ? path.substring("/monitors/".length()) : "";
            Set<String> monitorCallbacks = callbacks.get(monitor);
            if (monitorCallbacks == null) {
                reply(exchange, 404, error("RESOURCE_NOT_FOUND", "No resource " + path));
                return;
            }
            String callbackUrl = queryParam(query, "callbackUrl");
            if (callbackUrl == null || !callbackUrl.startsWith("http")) {
                reply(exchange, 400, error("INVALID_REQUEST", "callbackUrl missing"));
                return;
            }
            if (method.equals("POST")) {
                monitorCallbacks.add(callbackUrl);
                System.out.println("   " + monitor + " monitor subscribed: " + callbackUrl);
                // the answer holds what the monitor has now: no pending event, no update
                reply(exchange, 200, monitor.equals("cti") ? "<MonitorEvents/>"
                        : "<DataStatusUpdate><UpdateList/></DataStatusUpdate>");
            } else {
                reply(exchange, 400, error("INVALID_REQUEST", "Method " + method + " not allowed on " + path));
            }
        } catch (Exception e) {
            System.out.println("   failed: " + e);
            try {
                reply(exchange, 500, error("INTERNAL_ERROR", String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private boolean authenticated(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-IPCAuthToken");
        if (token != null) {
            return token.equals(accounts.getProperty("token"));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        return credentials.equals(accounts.getProperty("login") + ":" + accounts.getProperty("password"));
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].equals(name) && keyValue.length == 2) {
                    return URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String error(String code, String description) {
        return "<StandardErrorResponse><Reason><ReasonCode>" + code + "</ReasonCode><ReasonDescription>"
                + description.replace("&", "&amp;").replace("<", "&lt;") + "</ReasonDescription></Reason>"
                + "</StandardErrorResponse>";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("-> " + status + " " + body);
    }

    public void command(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "cti":
                push("cti", "<MonitorEvents>" + "<Event/>".repeat(count(words)) + "</MonitorEvents>");
                break;
            case "data":
                push("data", "<DataStatusUpdate><UpdateList>" + "<Update/>".repeat(count(words))
                        + "</UpdateList></DataStatusUpdate>");
                break;
            case "error":
                if (words.length < 2) {
                    System.out.println("usage: error CODE DESCRIPTION");
                    return;
                }
                push("data", error(words[1], words.length > 2 ? words[2] : ""));
                break;
            case "raw":
                if (words.length < 3 || !callbacks.containsKey(words[1])) {
                    System.out.println("usage: raw cti|data XML");
                    return;
                }
                push(words[1], words[2]);
                break;
            case "list":
                System.out.println(callbacks);
                break;
            default:
                System.out.println("commands: cti [N] | data [N] | error CODE DESCRIPTION | raw cti|data XML | list");
        }
    }

    private static int count(String[] words) {
        return words.length > 1 ? Integer.parseInt(words[1]) : 1;
    }

    private void push(String monitor, String xml) {
        List<String> urls = List.copyOf(callbacks.get(monitor));
        if (urls.isEmpty()) {
            System.out.println("no " + monitor + " callback subscribed");
        }
        for (String url : urls) {
            try {
                HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url))
                                .header("Content-Type", "application/xml")
                                .POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
                        HttpResponse.BodyHandlers.ofString());
                System.out.println("pushed to " + url + ": " + response.statusCode() + " " + xml);
            } catch (Exception e) {
                System.out.println("push to " + url + " failed: " + e);
            }
        }
    }
}
