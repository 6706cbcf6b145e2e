/*
 * Sets a device builder's display name from one of four label templates, chosen by the device
 * name's prefix or by its IP addresses, replacing every ${name} with the device name. Checks run
 * in order, so a CSF device is labelled desktop Jabber even when its address is remote. The remote
 * IP pattern is compiled once here; an empty pattern turns remote detection off.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives each device a readable display name from the configured labels, where "${name}" stands
 * for the device name. The kind of device follows the UCM naming: CSF... is Jabber for desktop,
 * BOT/TCT/TAB... is Jabber on a phone or tablet; any other device is a desk phone, or a remote
 * phone when one of its IP addresses (detail "ipAddresses") matches the remote IP pattern.
 */
public class CiscoDeviceLabelExtractor {

    private static final String NAME_PLACEHOLDER = "${name}";
    private static final String[] JABBER_DESKTOP_PREFIXES = {"CSF"};
    private static final String[] JABBER_MOBILE_PREFIXES = {"BOT", "TCT", "TAB"};

    private final String jabberMobileLabel;
    private final String jabberDesktopLabel;
    private final String remotePhoneLabel;
    private final String deskPhoneLabel;
    private final Pattern remoteDeviceIpPattern;

    public CiscoDeviceLabelExtractor(String jabberMobileLabel,
                                     String jabberDesktopLabel,
                                     String remotePhoneLabel,
                                     String deskPhoneLabel,
                                     String remoteDeviceIpPattern) {
        this.jabberMobileLabel = jabberMobileLabel;
        this.jabberDesktopLabel = jabberDesktopLabel;
        this.remotePhoneLabel = remotePhoneLabel;
        this.deskPhoneLabel = deskPhoneLabel;
        // An invalid regular expression throws PatternSyntaxException here, at construction.
        this.remoteDeviceIpPattern = StringUtils.isEmpty(remoteDeviceIpPattern) ? null : Pattern.compile(remoteDeviceIpPattern);
    }

    public Ccm.Device.Builder updateDisplayName(Ccm.Device.Builder deviceBuilder) {
        String name = deviceBuilder.getName();
        String label;
        // Upper-casing makes the prefix test case-insensitive, e.g. "csfuser1" counts as CSF; a
        // null name becomes null, which matches no prefix.
        if (StringUtils.startsWithAny(StringUtils.upperCase(name), JABBER_DESKTOP_PREFIXES)) {
            label = jabberDesktopLabel;
        } else if (StringUtils.startsWithAny(StringUtils.upperCase(name), JABBER_MOBILE_PREFIXES)) {
            label = jabberMobileLabel;
        } else if (isRemote(deviceBuilder.getDeviceDetailMapOrDefault("ipAddresses", ""))) {
            label = remotePhoneLabel;
        } else {
            label = deskPhoneLabel;
        }
        // Every placeholder is replaced, e.g. label "Jabber ${name}" with name CSFX1 gives "Jabber
        // CSFX1".
        return deviceBuilder.setDisplayName(StringUtils.replace(label, NAME_PLACEHOLDER, name));
    }

    private boolean isRemote(String ipAddresses) {
        if (remoteDeviceIpPattern == null || StringUtils.isEmpty(ipAddresses)) {
            return false;
        }
        return Arrays.stream(ipAddresses.split(","))
                .map(String::trim)
                .anyMatch(ip -> remoteDeviceIpPattern.matcher(ip).matches());
    }
}
