// Stand-in of the Genesys Config Server: reads persons, places, agent groups, place groups, campaigns and
// applications from a JSON data file (system property genesys.standin.data, default
// stubs/data/genesys/config.json) when the first client connects, and answers reads from them.
package com.genesyslab.standin;

import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgApplication;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaign;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlaceGroup;
import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.ConfServerProtocol;
import com.google.gson.Gson;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServerStandIn implements StandInServer {
    private static final Logger logger = LoggerFactory.getLogger(ConfigServerStandIn.class);

    private volatile ConfigData data;

    @Override
    public synchronized void connect(ClientChannel client) throws ProtocolException {
        if (client instanceof ConfServerProtocol) {
            logger.info("Config Server stand-in: client {} connected as user {}", client.getClientName(),
                    ((ConfServerProtocol) client).getUserName());
        }
        if (data == null) {
            Path path = Paths.get(System.getProperty("genesys.standin.data", "stubs/data/genesys/config.json"));
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                data = new Gson().fromJson(reader, ConfigData.class);
                logger.info("Config Server stand-in loaded {}", path.toAbsolutePath());
            } catch (Exception e) {
                throw new ProtocolException("Config Server stand-in can't read " + path.toAbsolutePath() + ": " + e);
            }
        }
    }

    @Override
    public void disconnect(ClientChannel client) {
    }

    @Override
    public Message handle(ClientChannel client, Message request) throws ProtocolException {
        // Every request is refused here, while the real Config Server answers object reads over
        // this protocol.
        throw new ProtocolException("Unsupported request " + request.messageName());
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> retrieve(Class<T> type) {
        ConfigData current = data;
        List<?> list = null;
        if (current != null) {
            if (type == CfgPerson.class) {
                list = current.persons;
            } else if (type == CfgPlace.class) {
                list = current.places;
            } else if (type == CfgAgentGroup.class) {
                list = current.agentGroups;
            } else if (type == CfgPlaceGroup.class) {
                list = current.placeGroups;
            } else if (type == CfgCampaign.class) {
                list = current.campaigns;
            } else if (type == CfgApplication.class) {
                list = current.applications;
            }
        }
        return list == null ? new ArrayList<>() : new ArrayList<>((List<T>) list);
    }

    private static class ConfigData {
        List<CfgPerson> persons;
        List<CfgPlace> places;
        List<CfgAgentGroup> agentGroups;
        List<CfgPlaceGroup> placeGroups;
        List<CfgCampaign> campaigns;
        List<CfgApplication> applications;
    }
}
