/*
 * Exercises AxlClient's paged SQL queries over SOAP against a loopback HttpServer that extracts
 * each request's sql element and answers from three lines. The server records each query,
 * SOAPAction header and Authorization header, so tests can check the order and content of
 * requests. Queries go through QueryPaginator with a page size of two. The first request is the
 * version lookup, and later ones carry the version it returns. A volatile fault flag switches
 * every reply to a SOAP fault.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evbenex.tcc.phonesystem.ciscoucm.soap.SOAPMessageSender;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapClient;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapNodePrinter;
import com.evbenex.tcc.tfcloud.Ccm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * AXL SQL queries go out page by page to a loopback AXL endpoint that answers from three lines.
 */
class AxlClientTest {

    private static final List<String> LINES = List.of("1001", "1002", "1003");
    /**
     * DOTALL lets the SQL span lines, and the greedy group takes everything up to the last closing
     * sql tag.
     */
    private static final Pattern SQL = Pattern.compile("<sql>(.*)</sql>", Pattern.DOTALL);
    /**
     * Reads the offset and page size from SKIP n FIRST m.
     */
    private static final Pattern PAGE = Pattern.compile("SKIP (\\d+) FIRST (\\d+)");

    private HttpServer server;
    /**
     * Written from the server's handler thread and read by the test, hence thread-safe lists and a
     * volatile flag.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<String> soapActions = new CopyOnWriteArrayList<>();
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private volatile boolean fault;

    @BeforeEach
    void startAxl() throws IOException {
        // Port 0 binds a free loopback port, which axlClient reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/axl/", this::answer);
        server.start();
    }

    @AfterEach
    void stopAxl() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher sqlMatcher = SQL.matcher(request);
        // The SQL arrives XML-escaped inside the envelope, so it is unescaped before matching.
        // With no sql element, an empty string is recorded.
        String sql = sqlMatcher.find() ? StringEscapeUtils.unescapeXml(sqlMatcher.group(1)) : "";
        queries.add(sql);
        soapActions.add(exchange.getRequestHeaders().getFirst("SOAPAction"));
        authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));

        StringBuilder rows = new StringBuilder();
        int status = 200;
        String body;
        if (fault) {
            status = 500;
            body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>Query failed</faultstring></soapenv:Fault>";
        } else {
            // The version lookup gets one row, and its 12.5 prefix is what the later SOAPAction
            // headers carry.
            if (sql.contains("componentversion")) {
                rows.append("<row><version>12.5.1.11900-146</version></row>");
            } else {
                // Pages are cut from LINES: SKIP 0 FIRST 2 gives 1001 and 1002, and SKIP 2 FIRST 2
                // gives only 1003.
                Matcher page = PAGE.matcher(sql);
                page.find();
                int skip = Integer.parseInt(page.group(1));
                int first = Integer.parseInt(page.group(2));
                LINES.stream().skip(skip).limit(first).forEach(line -> rows.append("<row><dnorpattern>").append(line).append("</dnorpattern></row>"));
            }
            body = "<ns:executeSQLQueryResponse xmlns:ns=\"http://www.cisco.com/AXL/API/12.5\"><return>" + rows + "</return></ns:executeSQLQueryResponse>";
        }
        byte[] reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private AxlClient axlClient() {
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The configured version 11.5 is used only until the version reply arrives. The
        // credentials include a space and colons to show how they are joined for Basic auth.
        AxlProperties properties = new AxlProperties("11.5", new String[] {host}, "axl user", "p@ss:word");
        SOAPMessageSender sender = new SOAPMessageSender(properties, new SoapClient(false));
        // A page size of 2 with three lines forces one full page and one short page.
        return new AxlClient(new IndexFinder(), new QueryPaginator(2, sender, new SoapNodePrinter()));
    }

    @Test
    void queryIsSentPageByPageUntilAShortPage() throws Exception {
        AxlClient axlClient = axlClient();

        assertThat(axlClient.getExtensions()).extracting(Ccm.Extension::getNumber).containsExactlyInAnyOrderElementsOf(LINES);

        // Three requests: the version lookup plus two pages. The short second page ends the loop
        // without another page request.
        assertThat(queries).hasSize(3);
        assertThat(queries.get(1)).startsWith("SELECT SKIP 0 FIRST 2 dnorpattern FROM numplan").endsWith(" ORDER BY dnorpattern");
        assertThat(queries.get(2)).startsWith("SELECT SKIP 2 FIRST 2 dnorpattern FROM numplan");
        // The first header uses the configured 11.5, and after the version reply the client
        // switches to 12.5.
        assertThat(soapActions).containsExactly("CUCM:DB ver=11.5", "CUCM:DB ver=12.5", "CUCM:DB ver=12.5");
        // User and password are joined with one colon and encoded as they are, so the colons in
        // the password stay inside the credential.
        String expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString("axl user:p@ss:word".getBytes(StandardCharsets.UTF_8));
        assertThat(authorizations).containsOnly(expectedAuthorization);
    }

    @Test
    void faultyPageFailsTheWholeQuery() {
        AxlClient axlClient = axlClient();
        // Set after building the client, so even the version lookup gets a fault. The failure
        // surfaces as a single exception naming the AXL query.
        fault = true;

        assertThatThrownBy(axlClient::getExtensions).hasMessageContaining("AXL query failed");
    }
}
