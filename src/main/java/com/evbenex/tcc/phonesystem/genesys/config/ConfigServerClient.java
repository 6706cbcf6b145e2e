/*
 * Connects to the Config Server once in open() and reads every person, place, agent group, place
 * group, campaign and application into in-memory collections. All later look-ups are linear scans
 * over those snapshots, so changes made on the server after open() are not seen until open() runs
 * again. DN look-ups go from DN to place, by the DN numbers a place holds, and then from place to
 * person, by the person's default place DBID. close() only ends the connection, and the
 * collections keep their contents.
 */
package com.evbenex.tcc.phonesystem.genesys.config;

import com.genesyslab.platform.applicationblocks.com.ConfServiceFactory;
import com.genesyslab.platform.applicationblocks.com.ConfigException;
import com.genesyslab.platform.applicationblocks.com.IConfService;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgApplication;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaign;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlaceGroup;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.ConfServerProtocol;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads agents (persons), places, agent and place groups, campaigns and the Outbound Contact Server
 * application from the Config Server when opened, and answers the adapter's and the outbound client's
 * look-ups from what it read.
 */
public class ConfigServerClient {

    private static final Logger logger = LoggerFactory.getLogger(ConfigServerClient.class);

    private final GenesysConfig config;
    /**
     * Null until open() runs, which is why close() checks it.
     */
    private ConfServerProtocol protocol;

    /**
     * These start empty so that look-ups made before open() find nothing instead of failing.
     * open() replaces each one with the collection it retrieves.
     */
    private Collection<CfgPerson> persons = new ArrayList<>();
    private Collection<CfgPlace> places = new ArrayList<>();
    private Collection<CfgAgentGroup> agentGroups = new ArrayList<>();
    private Collection<CfgPlaceGroup> placeGroups = new ArrayList<>();
    private Collection<CfgCampaign> campaigns = new ArrayList<>();
    private Collection<CfgApplication> applications = new ArrayList<>();

    public ConfigServerClient(GenesysConfig config) {
        this.config = config;
    }

    public void open() throws ProtocolException, ConfigException {
        protocol = new ConfServerProtocol(new Endpoint(config.getConfigServerName(), config.getConfigServerHost(),
                config.getConfigServerPort()));
        // The client name and credentials are set before protocol.open(), so the connection opens
        // with them.
        protocol.setClientName(config.getConfigServerClientName());
        protocol.setUserName(config.getConfigServerUsername());
        protocol.setUserPassword(config.getConfigServerPassword());
        protocol.open();

        // Each retrieveMultipleObjects call is given only a class and no query, so it fetches all
        // objects of that type.
        IConfService confService = ConfServiceFactory.createConfService(protocol);
        persons = confService.retrieveMultipleObjects(CfgPerson.class);
        places = confService.retrieveMultipleObjects(CfgPlace.class);
        agentGroups = confService.retrieveMultipleObjects(CfgAgentGroup.class);
        placeGroups = confService.retrieveMultipleObjects(CfgPlaceGroup.class);
        campaigns = confService.retrieveMultipleObjects(CfgCampaign.class);
        applications = confService.retrieveMultipleObjects(CfgApplication.class);
        logger.info("Read from Config Server: {} persons, {} places, {} agent groups, {} place groups, {} campaigns",
                persons.size(), places.size(), agentGroups.size(), placeGroups.size(), campaigns.size());
    }

    public void close() {
        if (protocol != null) {
            protocol.close();
        }
    }

    /**
     * Returns the stored collection itself, not a copy.
     */
    public Collection<CfgPerson> getPersons() {
        return persons;
    }

    public Collection<CfgPlace> getPlaces() {
        return places;
    }

    /**
     * Unlike getPersons and getPlaces, this returns a new list on each call, so callers may change
     * it without touching the stored campaigns.
     */
    public ArrayList<CfgCampaign> getCampaigns() {
        return new ArrayList<>(campaigns);
    }

    /**
     * The agent whose user name or employee id is the given login id, or null.
     */
    public GenesysAgent getAgentInfo(String loginID) {
        // A null loginID matches nobody, so it falls through to the warning and returns null. Each
        // person is tested on user name first and then on employee id, and the first match in
        // retrieval order wins. For example, login "1001" finds an earlier person whose employee
        // id is "1001" even if a later person has the user name "1001".
        for (CfgPerson person : persons) {
            if (loginID != null && (loginID.equals(person.getUserName()) || loginID.equals(person.getEmployeeID()))) {
                return new GenesysAgent(person.getUserName(), person.getDBID());
            }
        }
        logger.warn("getAgentInfo no agent for {}", loginID);
        return null;
    }

    /**
     * The agent whose default place holds the DN, or null.
     */
    public GenesysAgent getAgentInfoByDn(String dn) {
        // Only the first place that holds the DN is used. Among the persons whose default place
        // DBID equals that place's DBID, the first in retrieval order is returned. A DN on no
        // place, or a place that no person has as default, gives null.
        CfgPlace place = getPlaceByDn(dn);
        if (place != null) {
            for (CfgPerson person : persons) {
                if (place.getDBID().equals(person.getPlaceDBID())) {
                    return new GenesysAgent(person.getUserName(), person.getDBID());
                }
            }
        }
        return null;
    }

    /**
     * Compares with Integer.equals, so a null placeDBID never matches and the result is null.
     */
    public CfgPlace getPlace(Integer placeDBID) {
        for (CfgPlace place : places) {
            if (place.getDBID().equals(placeDBID)) {
                return place;
            }
        }
        return null;
    }

    /**
     * Scans every DN of every place. If two places hold the same number, the place retrieved first
     * is returned.
     */
    private CfgPlace getPlaceByDn(String dn) {
        for (CfgPlace place : places) {
            for (CfgDN cfgDN : place.getDNs()) {
                if (cfgDN.getNumber().equals(dn)) {
                    return place;
                }
            }
        }
        return null;
    }

    /**
     * The name of the place that holds the DN; the DN itself when no place holds it.
     */
    public String getPlaceIdByDn(String dn) {
        CfgPlace place = getPlaceByDn(dn);
        return place != null ? place.getName() : dn;
    }

    /**
     * The type chooses which list is searched. Any other CfgObjectType, or a DBID that is not in
     * the chosen list, falls through to an empty name.
     */
    public String getGroupName(Integer groupDBID, CfgObjectType groupType) {
        if (groupType == CfgObjectType.CFGAgentGroup) {
            for (CfgAgentGroup group : agentGroups) {
                if (group.getDBID().equals(groupDBID)) {
                    return group.getName();
                }
            }
        } else if (groupType == CfgObjectType.CFGPlaceGroup) {
            for (CfgPlaceGroup group : placeGroups) {
                if (group.getDBID().equals(groupDBID)) {
                    return group.getName();
                }
            }
        }
        return "";
    }

    /**
     * Resolves the DN to its place first. The result is false when the DN has no place, when no
     * place group has the given DBID, or when that group's place DBIDs lack the place.
     */
    public boolean isInPlaceGroup(String dn, Integer placeGroupDBID) {
        CfgPlace place = getPlaceByDn(dn);
        if (place == null) {
            return false;
        }
        for (CfgPlaceGroup group : placeGroups) {
            if (group.getDBID().equals(placeGroupDBID)) {
                return group.getPlaceDBIDs().contains(place.getDBID());
            }
        }
        return false;
    }

    /**
     * The first group whose DBID matches decides the answer, using its agent DBIDs as they were
     * retrieved at open().
     */
    public boolean isInAgentGroup(Integer agentDBID, Integer agentGroupDBID) {
        for (CfgAgentGroup group : agentGroups) {
            if (group.getDBID().equals(agentGroupDBID)) {
                return group.getAgentDBIDs().contains(agentDBID);
            }
        }
        return false;
    }

    /**
     * The DBID of the Outbound Contact Server application (named by genesys.outboundserver.name), or 0.
     */
    public int getOCSDBID() {
        // Compares names exactly, case included, against the configured outbound server name on
        // every call.
        for (CfgApplication application : applications) {
            if (application.getName().equals(config.getOutboundServerName())) {
                return application.getDBID();
            }
        }
        return 0;
    }
}
