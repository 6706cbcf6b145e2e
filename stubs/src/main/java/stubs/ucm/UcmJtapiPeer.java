/*
 * Stand-in for the JTAPI peer of Cisco's JTAPI library (com.cisco.jtapi.extensions.CiscoJtapiPeer): opens
 * providers on the switch stand-in (UcmSwitch) for the application user named in the provider string
 * "host1,host2;login=USER;passwd=PASSWORD".
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoJtapiPeer;
import com.cisco.jtapi.extensions.CiscoJtapiProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.telephony.Provider;
import javax.telephony.ProviderUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens providers on the in-memory UcmSwitch without contacting any host, which is only checked
 * for being non-blank; the hunt list setting is only logged, not applied.
 */
public class UcmJtapiPeer implements CiscoJtapiPeer, CiscoJtapiProperties {

    private static final Logger logger = LoggerFactory.getLogger(UcmJtapiPeer.class);

    private volatile boolean huntListEnabled;

    @Override
    public Provider getProvider(String providerString) {
        Map<String, String> parameters = new HashMap<>();
        String[] parts = providerString == null ? new String[0] : providerString.split(";");
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            parameters.put(pair[0].trim(), pair.length > 1 ? pair[1] : "");
        }
        if (parts.length == 0 || parts[0].isBlank()) {
            throw new ProviderUnavailableException("No CTI Manager host in the provider string");
        }
        UcmSwitch ucmSwitch = UcmSwitch.get();
        List<UcmTerminal> controlled = ucmSwitch.login(parameters.get("login"), parameters.get("passwd"));
        if (controlled == null) {
            throw new ProviderUnavailableException("Login refused for application user " + parameters.get("login"));
        }
        logger.info("UCM switch stand-in: provider for {} on {} with {} devices (hunt lists {})", parameters.get("login"),
                parts[0], controlled.size(), huntListEnabled ? "enabled" : "disabled");
        return new UcmProvider(ucmSwitch, controlled);
    }

    @Override
    public CiscoJtapiProperties getJtapiProperties() {
        return this;
    }

    @Override
    public void setHuntListEnabled(boolean enabled) {
        this.huntListEnabled = enabled;
    }
}
