/*
 * Collects voicemail routing data over AXL in two independent ways.
 * getVoicemailDirectoryNumberForAllExtensions pages an SQL join from directory numbers through
 * their voicemail messaging profile to its pilot. It turns each complete row into an
 * AddressVoicemailNrPair. getVoicemailServerInfo sends a listApplicationServer request and returns
 * the first server whose type contains the Unity Connection text and that has an IP address. The
 * first method throws when a page fails; the second logs failures and returns null.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import com.evbenex.tcc.phonesystem.ciscoucm.VoicemailServerInfo;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.AddressVoicemailNrPair;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SOAPMessageSender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads over AXL where calls rejected by a user go: the voicemail pilot of each line's voicemail
 * profile, and the address of the Unity Connection application server.
 */
public class AxlVoicemailInfoRetriever {

    private static final Logger logger = LoggerFactory.getLogger(AxlVoicemailInfoRetriever.class);

    /**
     * Matched case-insensitively as part of appServerType, not as an exact value.
     */
    private static final String VOICEMAIL_SERVER_TYPE = "Unity Connection";

    private final SOAPMessageSender soapMessageSender;
    private final QueryPaginator queryPaginator;

    public AxlVoicemailInfoRetriever(SOAPMessageSender soapMessageSender, QueryPaginator queryPaginator) {
        this.soapMessageSender = soapMessageSender;
        this.queryPaginator = queryPaginator;
    }

    /**
     * One pair for every directory number that has a voicemail profile with a pilot number.
     */
    public Collection<AddressVoicemailNrPair> getVoicemailDirectoryNumberForAllExtensions() throws Exception {
        // The inner joins leave out directory numbers with no voicemail profile, or whose profile
        // has no pilot; the tkpatternusage condition further limits which numplan rows count.
        final String query = "select numplan.dnorpattern, voicemessagingpilot.voicemailpilot " +
                "from numplan join voicemessagingprofile on numplan.fkvoicemessagingprofile = voicemessagingprofile.pkid " +
                "join voicemessagingpilot on voicemessagingprofile.fkvoicemessagingpilot = voicemessagingpilot.pkid " +
                "where numplan.tkpatternusage = 2";
        final List<AddressVoicemailNrPair> pairs = new ArrayList<>();
        // Pages are ordered by dnorpattern so successive SKIP and FIRST pages follow one order.
        queryPaginator.paginateQuery(query, "dnorpattern", rows -> {
            for (Node row : XmlUtil.asList(rows)) {
                String address = null;
                String voicemailNr = null;
                // Columns are matched by name ignoring case, so their order in the reply does not
                // matter; a repeated column keeps its last value.
                for (Node column : XmlUtil.asList(row.getChildNodes())) {
                    if (column.getNodeName().equalsIgnoreCase("dnorpattern")) {
                        address = column.getTextContent();
                    } else if (column.getNodeName().equalsIgnoreCase("voicemailpilot")) {
                        voicemailNr = column.getTextContent();
                    }
                }
                // Rows missing either value are dropped rather than paired with an empty number.
                if (StringUtils.isNotEmpty(address) && StringUtils.isNotEmpty(voicemailNr)) {
                    pairs.add(new AddressVoicemailNrPair(address, voicemailNr));
                }
            }
        });
        logger.debug("Retrieved {} extension - voicemail number pairs", pairs.size());
        return pairs;
    }

    /**
     * The first application server of the Unity Connection type, or null when there is none or
     * the request fails.
     */
    public VoicemailServerInfo getVoicemailServerInfo() {
        try {
            SOAPMessage reply = soapMessageSender.sendListApplicationServerMessage();
            if (reply == null) {
                logger.info("No application servers returned by AXL");
                return null;
            }
            // Servers are taken in reply order, so with several matching servers the first one
            // wins.
            NodeList servers = reply.getSOAPBody().getElementsByTagName("applicationServer");
            for (int i = 0; i < servers.getLength(); i++) {
                // The cast holds because getElementsByTagName returns only element nodes.
                Element server = (Element) servers.item(i);
                String type = childText(server, "appServerType");
                String ipAddress = childText(server, "ipAddress");
                // A server of the right type but without an IP address is passed over and the
                // search goes on.
                if (StringUtils.containsIgnoreCase(type, VOICEMAIL_SERVER_TYPE) && StringUtils.isNotEmpty(ipAddress)) {
                    logger.info("Found voicemail server {} ({})", childText(server, "name"), ipAddress);
                    return new VoicemailServerInfo(ipAddress);
                }
            }
            logger.info("No voicemail server among {} application servers", servers.getLength());
        } catch (Exception e) {
            logger.error("Failed to retrieve voicemail server info", e);
        }
        return null;
    }

    /**
     * Returns the first descendant with that tag in document order, not only a direct child, or
     * null when there is none.
     */
    private static String childText(Element element, String name) {
        NodeList children = element.getElementsByTagName(name);
        return children.getLength() > 0 ? children.item(0).getTextContent() : null;
    }
}
