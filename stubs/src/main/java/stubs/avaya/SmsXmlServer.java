/*
 * Stand-in for the AES's SMS XML web service (System Management Service, SOAP over HTTPS at
 * /smsxml/SystemManagementService.php, described by src/main/resources/avaya/SystemManagementService.wsdl): basic
 * auth with a call server user of the data file, a session id in the "sessionID" SOAP header, submitRequest with
 * "display"/"list" on agents (qualifier: agent id, or "[after-id] count N") and "display" on hunt groups (qualifier:
 * group number), and release. It answers from the agents and skills of the switch stand-in (AvayaSwitch). The TLS key
 * is a self-signed one that keytool makes for 127.0.0.1 when the server starts.
 */
package stubs.avaya;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsXmlServer {

    private static final Logger logger = LoggerFactory.getLogger(SmsXmlServer.class);
    private static final String NS = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01";

    private final AvayaSwitch avayaSwitch;
    private final int port;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    SmsXmlServer(AvayaSwitch avayaSwitch, int port) {
        this.avayaSwitch = avayaSwitch;
        this.port = port;
    }

    void start() throws IOException {
        try {
            File keyStore = File.createTempFile("sms-standin", ".p12");
            keyStore.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sms",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, "standin".toCharArray());
            }
            keyStore.deleteOnExit();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/smsxml/SystemManagementService.php", this::handle);
            server.start();
            logger.info("SMS XML stand-in on https://127.0.0.1:{}/smsxml/SystemManagementService.php", port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot start the SMS XML stand-in", e);
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        String user = credentials[0].contains("@") ? credentials[0].substring(0, credentials[0].indexOf('@')) : credentials[0];
        return credentials.length == 2 && avayaSwitch.data.getJsonArray("smsUsers").stream().map(JsonObject.class::cast)
                .anyMatch(u -> u.getString("username").equals(user) && u.getString("password").equals(credentials[1]));
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!authorized(exchange)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"smsxml\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String sessionId = value(request, "sessionID");
        if (sessionId == null || !sessions.contains(sessionId)) {
            sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
        }
        String body;
        if (request.contains("submitRequest")) {
            body = "<ns:submitRequestResponse xmlns:ns=\"" + NS + "\"><return>" + submit(request) + "</return></ns:submitRequestResponse>";
        } else if (request.contains("release")) {
            sessions.remove(sessionId);
            body = "<ns:releaseResponse xmlns:ns=\"" + NS + "\"><return><resultCode>0</resultCode></return></ns:releaseResponse>";
        } else {
            body = "<S:Fault><faultcode>S:Client</faultcode><faultstring>Unknown operation</faultstring></S:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<S:Header><ns:sessionID xmlns:ns=\"" + NS + "\">" + sessionId + "</ns:sessionID></S:Header><S:Body>" + body
                + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // Every reply here goes out with status 200, including the Fault for an unknown operation,
        // whereas SOAP 1.1 over HTTP answers a Fault with status 500.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String submit(String request) {
        String operation = value(request, "operation");
        String given = value(request, "qualifier");
        String qualifier = given == null ? "" : given;
        StringBuilder data = new StringBuilder();
        if (request.contains("<Agent")) {
            List<AvayaSwitch.Agent> selected = new ArrayList<>();
            synchronized (avayaSwitch) {
                if ("display".equals(operation)) {
                    AvayaSwitch.Agent agent = avayaSwitch.agents.get(qualifier.trim());
                    if (agent == null) {
                        return "<resultCode>1</resultCode><messageText>Agent " + qualifier + " does not exist</messageText>";
                    }
                    selected.add(agent);
                } else if ("list".equals(operation)) {
                    Matcher matcher = Pattern.compile("(?:(\\S+)\\s+)?count\\s+(\\d+)").matcher(qualifier.trim());
                    String after = matcher.matches() ? matcher.group(1) : null;
                    int count = matcher.matches() ? Integer.parseInt(matcher.group(2)) : Integer.MAX_VALUE;
                    avayaSwitch.agents.values().stream()
                            .filter(a -> after == null || a.loginId.compareTo(after) >= 0)
                            .limit(count).forEach(selected::add);
                } else {
                    return "<resultCode>1</resultCode><messageText>Operation " + operation + " not allowed</messageText>";
                }
                for (AvayaSwitch.Agent agent : selected) {
                    data.append("<Agent><LoginID>").append(agent.loginId).append("</LoginID><Extension>")
                            .append(agent.station == null ? "" : agent.station).append("</Extension>");
                    int position = 1;
                    for (String skill : agent.skills) {
                        data.append("<SN position=\"").append(position++).append("\">")
                                .append(avayaSwitch.skills.get(skill).getString("groupNumber")).append("</SN>");
                    }
                    data.append("</Agent>");
                }
            }
        } else if (request.contains("<HuntGroup")) {
            JsonObject group = avayaSwitch.skills.values().stream()
                    .filter(s -> s.getString("groupNumber").equals(qualifier.trim())).findFirst().orElse(null);
            if (group == null) {
                return "<resultCode>1</resultCode><messageText>Hunt group " + qualifier + " does not exist</messageText>";
            }
            data.append("<HuntGroup><Group_Number>").append(group.getString("groupNumber")).append("</Group_Number><Group_Name>")
                    .append(group.getString("name")).append("</Group_Name><Group_Extension>").append(group.getString("extension"))
                    .append("</Group_Extension></HuntGroup>");
        } else {
            return "<resultCode>1</resultCode><messageText>Object not served by the stand-in</messageText>";
        }
        return "<resultCode>0</resultCode><resultData>" + data + "</resultData>";
    }
}
