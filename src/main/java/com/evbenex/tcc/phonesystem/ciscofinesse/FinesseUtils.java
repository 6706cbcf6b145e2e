/*
 * Static helpers for talking to the Finesse REST interface. getRestClient picks the client type
 * from the adapter's static environment version, and both hangupCallRemotely and
 * isAgentInGivenState go through it, so each request uses a fresh client aimed at the configured
 * primary host. Agent users come from a caller-supplied map keyed by extension number, and the
 * admin user comes from the configuration.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.ucce.UcceRestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class FinesseUtils {
    private static final Logger logger = LoggerFactory.getLogger(FinesseUtils.class);

    /**
     * Returns a UcceRestClient when the adapter's static environment version starts with "UCCE",
     * and a plain RestClient otherwise. Either way a new instance is built for the configured
     * primary host, so a changed version takes effect on the next call.
     */
    public static RestClient getRestClient(CiscoFinesseConfig ciscoFinesseConfig) {
        if (CiscoFinesseAdapter.environmentVersion.startsWith("UCCE")) {
            return new UcceRestClient(ciscoFinesseConfig.getPrimaryHost());
        }

        return new RestClient(ciscoFinesseConfig.getPrimaryHost());
    }

    /**
     * Credentials come straight from the configuration, with the password turned into a String for
     * the builder; isAgentInGivenState passes this user as the admin identity for its lookup.
     */
    public static Ccm.User getAdminUser(CiscoFinesseConfig ciscoFinesseConfig) {
        return Ccm.User.newBuilder()
                .setUsername(ciscoFinesseConfig.getUsername())
                .setPassword(new String(ciscoFinesseConfig.getPassword()))
                .build();
    }

    /**
     * A null extension throws AGENT_DOES_NOT_EXIST, but an extension whose number is not in the
     * map returns null, so callers must handle both outcomes.
     */
    public static Ccm.User getUserFromCache(Ccm.Extension extension, Map<String, Ccm.User> extensionCache) throws TccException {
        logger.debug("getUserFromCache(): retrieve user from cache for extension: {}", extension);
        if (extension != null) {
            return extensionCache.get(extension.getNumber());
        } else {
            throw new TccException("getUserFromCache(): failed to retrieve user from cache.",
                    TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
        }
    }

    /**
     * Failures are only logged: an unknown extension or any exception from the REST call ends the
     * method without throwing, so callers get no signal that the hangup did not happen.
     */
    public static void hangupCallRemotely(String extensionNr, FinesseCallEvent finesseCallEvent,
                                          Map<String, Ccm.User> conferenceUsers, CiscoFinesseConfig ciscoFinesseConfig) {
        CiscoFinesseCall callHandle = new CiscoFinesseCall(finesseCallEvent);
        Ccm.User cacheUser = conferenceUsers.get(extensionNr);
        if(cacheUser != null) {
            try {
                RestClient restClient = FinesseUtils.getRestClient(ciscoFinesseConfig);
                                restClient.hangupCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("hangupCallRemotely(): failed to hangup call: ", e);
            }
        } else {
            logger.error("hangupCallRemotely(): failed to hangup call. Reason: conferenceUser does not have this extension {}", extensionNr);
        }
    }

    /** This function performs a REST request to Cisco Finesse to check if the given agent is in the given state.*/
    public static boolean isAgentInGivenState(CiscoFinesseConfig ciscoFinesseConfig, Ccm.User cacheUser, CiscoFinesseStatuses.FinesseStatus status) throws ParserConfigurationException, IOException, SAXException {
        logger.info("isAgentInGivenState(): checking if {} is in status: {}",
                cacheUser.getUsername(), status);
        RestClient restClient = FinesseUtils.getRestClient(ciscoFinesseConfig);
        Ccm.User userToCheck = restClient.getUser(cacheUser, getAdminUser(ciscoFinesseConfig));
        // The status string returned by the server must match the enum entry's name exactly, since
        // the comparison is case-sensitive.
        boolean isAgentInGivenState = userToCheck.getStatus().getStatus().equals(status.getName());
        logger.info("isAgentInGivenState(): returning {}.", isAgentInGivenState);
        return isAgentInGivenState;
    }
}
