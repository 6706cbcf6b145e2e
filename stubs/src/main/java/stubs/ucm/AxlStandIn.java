/*
 * Stand-in for the AXL SOAP service of Cisco UCM (https://HOST/axl/): a small HTTP server on loopback that
 * answers executeSQLQuery by running the SQL on the tables of the data file (AxlSql over UcmData), with the
 * SKIP/FIRST paging and ORDER BY the client asks for, and listApplicationServer from the file's application
 * servers. Requests need Basic authentication of an application user of the file. Replies are compact XML, one
 * element a row and one child element a column, in the AXL namespace of the SOAPAction's version.
 *
 * Start: java -cp CLASSPATH stubs.ucm.AxlStandIn PORT [DATA_FILE] (default data file stubs/data/ucm/ucm.json,
 * or -Dstubs.ucm.data).
 */
package stubs.ucm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each request is authenticated against the data file, then dispatched on the local name of the
 * first element in the SOAP body. The reply is built as a string and wrapped in the same envelope,
 * whether it is a result or a fault.
 */
public class AxlStandIn {

    private static final Logger logger = LoggerFactory.getLogger(AxlStandIn.class);

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern VERSION = Pattern.compile("ver=([0-9.]+)");

    private final UcmData data;
    private final AxlSql sql;

    public AxlStandIn(UcmData data) {
        this.data = data;
        this.sql = new AxlSql(data);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: AxlStandIn PORT [DATA_FILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        AxlStandIn axl = new AxlStandIn(UcmData.load(args.length > 1 ? args[1] : null));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/axl", axl::handle);
        server.start();
        logger.info("AXL stand-in listening on http://127.0.0.1:{}/axl/", port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "POST only");
                return;
            }
            if (!authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Cisco AXL\"");
                reply(exchange, 401, "text/html", "<html><body>401 Unauthorized</body></html>");
                return;
            }
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            Matcher matcher = VERSION.matcher(soapAction == null ? "" : soapAction);
            String version = matcher.find() ? matcher.group(1) : "12.5";
            String namespace = "http://www.cisco.com/AXL/API/" + version;
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                Element operation = firstBodyElement(request);
                String name = operation == null ? "" : operation.getLocalName();
                String response;
                if ("executeSQLQuery".equals(name)) {
                    response = executeSqlQuery(operation, namespace);
                } else if ("listApplicationServer".equals(name)) {
                    response = listApplicationServer(operation, namespace);
                } else {
                    throw new IllegalArgumentException("Unknown AXL request " + name);
                }
                reply(exchange, 200, "text/xml; charset=utf-8", envelope(response));
            } catch (Exception e) {
                logger.info("AXL fault: {}", e.getMessage());
                // The fault holds only faultcode and faultstring. Real AXL faults also carry an
                // axlError detail element.
                reply(exchange, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                        + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
            }
        }
    }

    private boolean authenticated(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        String user = credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : credentials;
        String password = credentials.contains(":") ? credentials.substring(credentials.indexOf(':') + 1) : "";
        // Any application user of the file with a matching password is let in. Real AXL also
        // requires the user to hold an AXL API access role.
        return data.rows("applicationuser").stream()
                .anyMatch(row -> user.equals(row.get("name")) && password.equals(row.get("password")));
    }

    private static Element firstBodyElement(Document request) {
        NodeList bodies = request.getElementsByTagNameNS(SOAP_NS, "Body");
        if (bodies.getLength() == 0) {
            return null;
        }
        NodeList children = bodies.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element element) {
                return element;
            }
        }
        return null;
    }

    private String executeSqlQuery(Element operation, String namespace) {
        NodeList sqlNodes = operation.getElementsByTagNameNS("*", "sql");
        if (sqlNodes.getLength() == 0) {
            sqlNodes = operation.getElementsByTagName("sql");
        }
        if (sqlNodes.getLength() == 0) {
            throw new IllegalArgumentException("executeSQLQuery without sql");
        }
        String query = sqlNodes.item(0).getTextContent();
        AxlSql.Result result = sql.query(query);
        logger.info("AXL executeSQLQuery ({} rows): {}", result.rows().size(), query);
        StringBuilder xml = new StringBuilder("<ns:executeSQLQueryResponse xmlns:ns=\"").append(namespace)
                .append("\"").append(sequence(operation)).append("><return>");
        for (List<String> row : result.rows()) {
            xml.append("<row>");
            for (int i = 0; i < result.columns().size(); i++) {
                String column = result.columns().get(i);
                String value = row.get(i);
                xml.append('<').append(column).append('>').append(value == null ? "" : escape(value))
                        .append("</").append(column).append('>');
            }
            xml.append("</row>");
        }
        return xml.append("</return></ns:executeSQLQueryResponse>").toString();
    }

    private String listApplicationServer(Element operation, String namespace) {
        StringBuilder xml = new StringBuilder("<ns:listApplicationServerResponse xmlns:ns=\"").append(namespace)
                .append("\"").append(sequence(operation)).append("><return>");
        // The request's searchCriteria and returnedTags are ignored, so every server is listed
        // with all six tags. The uuid attribute holds the server's name in braces, unlike real
        // AXL, where it is a generated identifier.
        for (Map<String, String> server : data.getApplicationServers()) {
            xml.append("<applicationServer uuid=\"{").append(escape(server.getOrDefault("name", ""))).append("}\">");
            for (String tag : List.of("name", "appServerType", "ipAddress", "url", "endUserUrl", "processNodeName")) {
                xml.append('<').append(tag).append('>').append(escape(server.getOrDefault(tag.toLowerCase(), "")))
                        .append("</").append(tag).append('>');
            }
            xml.append("</applicationServer>");
        }
        logger.info("AXL listApplicationServer: {} servers", data.getApplicationServers().size());
        return xml.append("</return></ns:listApplicationServerResponse>").toString();
    }

    /**
     * The request's sequence attribute, echoed on the response.
     */
    private static String sequence(Element operation) {
        String sequence = operation.getAttribute("sequence");
        return sequence.isEmpty() ? "" : " sequence=\"" + escape(sequence) + "\"";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
