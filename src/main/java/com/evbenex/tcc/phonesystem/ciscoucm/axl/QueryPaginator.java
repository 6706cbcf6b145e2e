/*
 * Runs AXL SQL SELECT statements in pages so no single reply has to carry the whole result.
 * paginateQuery rewrites the query with createPageQuery for each offset and sends it through
 * SOAPMessageSender. It pulls the rows out of the reply with getRows and hands each page to the
 * consumer before deciding whether to fetch the next. The offset starts at zero and grows by
 * rowsPerPage until a short page arrives.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import com.evbenex.tcc.phonesystem.ciscoucm.soap.SOAPMessageSender;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapNodePrinter;

import java.util.function.Consumer;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs an AXL SQL query page by page (SELECT SKIP n FIRST rows ... ORDER BY column), so that no
 * reply grows past the AXL size limit. Each page's rows reach the consumer as the child nodes of
 * the reply's return element.
 */
public class QueryPaginator {

    private static final Logger logger = LoggerFactory.getLogger(QueryPaginator.class);

    /**
     * Page size; zero or less turns paging off, so the query is sent once as written and one reply
     * ends the loop.
     */
    private final int rowsPerPage;
    private final SOAPMessageSender soapMessageSender;
    private final SoapNodePrinter soapNodePrinter;

    public QueryPaginator(int rowsPerPage, SOAPMessageSender soapMessageSender, SoapNodePrinter soapNodePrinter) {
        this.rowsPerPage = rowsPerPage;
        this.soapMessageSender = soapMessageSender;
        this.soapNodePrinter = soapNodePrinter;
    }

    /**
     * Stops after the first page that holds fewer rows than a full page. A faulty reply (null from
     * the sender) throws, so a caller never takes a partial result for a complete one.
     */
    public void paginateQuery(String sql, String orderColumn, Consumer<NodeList> consumer) throws Exception {
        int skip = 0;
        while (true) {
            String pageQuery = createPageQuery(sql, orderColumn, skip);
            logger.debug("AXL page query: {}", pageQuery);
            SOAPMessage reply = soapMessageSender.sendSQLMessage(pageQuery);
            if (reply == null) {
                throw new Exception("AXL query failed: " + pageQuery);
            }
            NodeList rows = getRows(reply.getSOAPBody());
            // Counts element rows only, so whitespace text nodes between rows do not inflate the
            // count and trigger an extra page.
            int rowCount = XmlUtil.asList(rows).size();
            logger.debug("AXL page with {} rows (skip {})", rowCount, skip);
            // The consumer sees every page before the loop decides to stop, the last short or
            // empty page included.
            consumer.accept(rows);
            // Example with 500 rows per page and 1200 rows: pages of 500, 500 and 200 arrive at
            // skip 0, 500 and 1000, and the 200-row page ends the loop. With exactly 1000 rows a
            // third, empty page is fetched.
            if (rowsPerPage <= 0 || rowCount < rowsPerPage) {
                return;
            }
            skip += rowsPerPage;
        }
    }

    /**
     * Inserts "SKIP n FIRST m" after the leading SELECT and appends "ORDER BY column", so that pages
     * follow a stable order. A page size of 0 or less sends the query unpaged.
     */
    String createPageQuery(String sql, String orderColumn, int skip) {
        String query = sql.trim();
        if (rowsPerPage <= 0) {
            return query;
        }
        // Relies on the trimmed query starting with the six letters of SELECT; e.g. "select a from
        // t" with order column a becomes "select SKIP 0 FIRST 500 a from t ORDER BY a". A query
        // shorter than six characters makes substring throw.
        String select = query.substring(0, 6);
        String rest = query.substring(6);
        return String.format("%s SKIP %d FIRST %d%s ORDER BY %s", select, skip, rowsPerPage, rest, orderColumn);
    }

    /**
     * The rows are the children of the "return" element of the executeSQLQueryResponse.
     */
    private NodeList getRows(SOAPBody body) {
        // Looks in any namespace first, then by the plain tag name.
        NodeList returns = body.getElementsByTagNameNS("*", "return");
        if (returns.getLength() == 0) {
            returns = body.getElementsByTagName("return");
        }
        if (returns.getLength() == 0) {
            logger.trace("AXL reply without rows: {}", soapNodePrinter.prettyPrint(body));
            // Without a return element an empty node list from a fresh fragment comes back, so the
            // consumer sees zero rows and paging stops.
            return body.getOwnerDocument().createDocumentFragment().getChildNodes();
        }
        Node returnNode = returns.item(0);
        return returnNode.getChildNodes();
    }

    public SOAPMessageSender getSoapMessageSender() {
        return soapMessageSender;
    }
}
