/*
 * Builds a ResourceChangeService straight from Properties and checks how it cleans extension
 * numbers and labels devices. The helper derives CiscoUcmConfig from the properties and hands its
 * label settings to CiscoDeviceLabelExtractor, so each test sets only the keys it changes and the
 * rest take config defaults.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import static com.evbenex.tcc.TestSupport.extension;
import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.tfcloud.Ccm;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Extension cleaning and device labels, as the resource sync applies them.
 */
class ResourceChangeServiceTest {

    private static ResourceChangeService service(Properties properties) {
        CiscoUcmConfig config = new CiscoUcmConfig(properties);
        CiscoDeviceLabelExtractor labels = new CiscoDeviceLabelExtractor(config.getJabberMobileLabel(),
                config.getJabberDesktopLabel(), config.getRemotePhoneLabel(), config.getDeskPhoneLabel(),
                config.getRemoteDeviceIpPattern());
        // The first two collaborators are null; the cleaning and labelling calls tested here run
        // without them.
        return new ResourceChangeService(null, null, labels, config);
    }

    @Test
    void defaultConfigStripsBackslashesAndDropsEmptyNumbers() {
        // The Java literal holds a single backslash before the plus.
        Ccm.Device device = Ccm.Device.newBuilder().setName("SEP001122334455")
                .addExtensions(extension("\\+4930123"))
                .addExtensions(extension(""))
                .addExtensions(extension("1001"))
                .build();

        // Default cleaning removes the backslash but keeps the plus, and drops the empty extension
        // while keeping order: three extensions in, two out.
        Ccm.Device cleaned = service(new Properties()).clearDeviceExtensions(device);

        assertThat(cleaned.getExtensionsList()).extracting(Ccm.Extension::getNumber).containsExactly("+4930123", "1001");
    }

    @Test
    void configuredCharactersAreAllRemoved() {
        Properties properties = new Properties();
        // The list here is plus, backslash, hyphen. Both the plus and every hyphen go, so
        // +49-30-123 becomes 4930123.
        properties.setProperty("ciscoucm.extension.chars.remove", "+\\-");

        // The single-Extension overload applies the same cleaning as the device form.
        Ccm.Extension cleaned = service(properties).clearDeviceExtensions(extension("+49-30-123"));

        assertThat(cleaned.getNumber()).isEqualTo("4930123");
    }

    @Test
    void devicesAreLabelledByKind() {
        Properties properties = new Properties();
        // Only addresses matching 10.8.x.x mark a SEP phone as remote.
        properties.setProperty("ciscoucm.device.remote.ip.pattern", "10\\.8\\.\\d+\\.\\d+");
        List<Ccm.Device> devices = List.of(
                Ccm.Device.newBuilder().setName("CSFJSMITH").build(),
                Ccm.Device.newBuilder().setName("BOTJSMITH").build(),
                Ccm.Device.newBuilder().setName("SEP001122334455").putDeviceDetailMap("ipAddresses", "192.168.1.20").build(),
                Ccm.Device.newBuilder().setName("SEP665544332211").putDeviceDetailMap("ipAddresses", "172.16.0.4,10.8.1.7").build());

        // Labels wrap the device name in parentheses after the kind, and output order follows
        // input order.
        assertThat(service(properties).updateDeviceLabel(devices)).extracting(Ccm.Device::getDisplayName).containsExactly(
                "Jabber Desktop (CSFJSMITH)",
                "Jabber Mobile (BOTJSMITH)",
                "Desk phone (SEP001122334455)",
                "Remote phone (SEP665544332211)");
    }
}
