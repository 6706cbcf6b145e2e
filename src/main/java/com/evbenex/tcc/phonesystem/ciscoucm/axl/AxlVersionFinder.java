/*
 * Finds which AXL schema version to talk. It asks the UCM server for its own version through an
 * SQL query and cuts the answer to major.minor. The result is written into the SOAPMessageSender's
 * AXL properties. When no usable version comes back, the configured one is returned and the
 * properties are left as they were, so requests sent after a successful call carry the found
 * version and otherwise the configured one.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import com.evbenex.tcc.phonesystem.ciscoucm.soap.SOAPMessageSender;

import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Reads the UCM database version (e.g. 12.5.1.11900-146) and turns it into the AXL schema version
 * to talk (12.5).
 */
public class AxlVersionFinder {

    private static final Logger logger = LoggerFactory.getLogger(AxlVersionFinder.class);

    /**
     * Reads the version row of the component named master from componentversion.
     */
    private static final String VERSION_QUERY = "select version from componentversion where softwarecomponent = 'master'";

    private final SOAPMessageSender soapMessageSender;

    public AxlVersionFinder(SOAPMessageSender soapMessageSender) {
        this.soapMessageSender = soapMessageSender;
    }

    /**
     * Asks with the configured version and keeps it when the server gives no version. On success
     * the sender's properties are switched to the found version, so later requests use it.
     */
    public String findAxlVersion(String configuredVersion) throws Exception {
        // This request itself goes out with whatever version the sender holds at this point.
        SOAPMessage reply = soapMessageSender.sendSQLMessage(VERSION_QUERY);
        if (reply == null) {
            logger.warn("No AXL version in reply, keeping configured version {}", configuredVersion);
            return configuredVersion;
        }
        // Tries the plain tag first and then any namespace, so the element is found whether or not
        // it comes back namespace-qualified.
        NodeList versions = reply.getSOAPBody().getElementsByTagName("version");
        if (versions.getLength() == 0) {
            versions = reply.getSOAPBody().getElementsByTagNameNS("*", "version");
        }
        String version = versions.getLength() > 0 ? versions.item(0).getTextContent() : null;
        String axlVersion = toAxlVersion(version);
        if (StringUtils.isEmpty(axlVersion)) {
            logger.warn("No AXL version in reply, keeping configured version {}", configuredVersion);
            return configuredVersion;
        }
        logger.info("Cisco UCM version {}, using AXL version {}", version, axlVersion);
        // Writes into the sender's shared properties, so every later message through this sender
        // uses the found version.
        soapMessageSender.getAxlProperties().axlVersion = axlVersion;
        return axlVersion;
    }

    /**
     * Keeps major and minor: "12.5.1.11900-146" gives "12.5", "11.0.1" gives "11.0".
     */
    static String toAxlVersion(String version) {
        if (StringUtils.isEmpty(version)) {
            return null;
        }
        // Only the first two dot-separated parts count; "12" alone gives null, so the configured
        // version is kept.
        String[] parts = version.trim().split("\\.");
        if (parts.length < 2) {
            return null;
        }
        return parts[0] + "." + parts[1];
    }
}
