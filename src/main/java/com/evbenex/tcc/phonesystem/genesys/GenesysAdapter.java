/*
 * Connects the server to Genesys through three clients created in initialize: a Config Server
 * client for persons, places and campaigns, and an Outbound server client and a T-Server client
 * that hold references to each other and share psEventListener. Directory queries go straight to
 * the Config Server client, and login asks the Outbound server client to send the agent's active
 * campaign status. initialize must succeed before these methods are used, because the clients
 * exist only after it runs. The connected flag, set at the end of a successful initialize and
 * cleared in shutdown, is what the status report shows.
 */
package com.evbenex.tcc.phonesystem.genesys;

import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.phonesystem.NoCallControlPhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemState;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.outboundserver.OutboundServerClient;
import com.evbenex.tcc.phonesystem.genesys.tserver.TServerClient;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Genesys: users and extensions from the Config Server, outbound campaigns through the Outbound Contact
 * Server, and the agents' campaign and preview user events through the T-Server. There is no Genesys call
 * control or agent state in this adapter: those operations throw NotImplementedException, and the
 * capabilities say they are not supported.
 */
public class GenesysAdapter extends NoCallControlPhoneSystem {

    private static final Logger logger = LoggerFactory.getLogger(GenesysAdapter.class);

    private static final String NOT_SUPPORTED = "Not supported for Genesys";

    private GenesysConfig config;
    private ConfigServerClient configServerClient;
    private TServerClient tserverClient;
    private OutboundServerClient outboundServerClient;
    private boolean connected;

    public GenesysAdapter() {
        super(PhoneSystem.PHONE_SYSTEM.GENESYS, NOT_SUPPORTED);
        // The state starts as CREATED and stays so until the base class moves it on.
        this.phoneSystemState = PhoneSystemState.CREATED;
    }

    @Override
    protected boolean initialize(Properties properties) {
        try {
            logger.info("Initializing Genesys adapter ....");
            // Bad numeric settings make GenesysConfig throw NumberFormatException, which the catch
            // below turns into a failed initialization.
            config = new GenesysConfig(properties);
            configServerClient = new ConfigServerClient(config);
            // The Config Server link opens first, because the T-Server client is built with it and
            // the campaign list is read from it below.
            configServerClient.open();

            // The clients are wired to each other before any of them opens, so each can reach the
            // other as soon as events start to arrive.
            tserverClient = new TServerClient(config, configServerClient, psEventListener);
            outboundServerClient = new OutboundServerClient(config, psEventListener);
            outboundServerClient.setConfigServerClient(configServerClient);
            outboundServerClient.setTserverClient(tserverClient);
            tserverClient.setOutboundServerClient(outboundServerClient);

            // The campaigns are registered before the T-Server link opens, so the user events it
            // carries find them.
            outboundServerClient.open();
            outboundServerClient.registerAllCampaign(configServerClient.getCampaigns());
            tserverClient.open();
            // The flag is set only after every open and the campaign registration have succeeded.
            connected = true;
            logger.info("Finished initializing Genesys adapter.");
            return true;
        } catch (Exception e) {
            logger.error("Failed to initialize Genesys adapter.", e);
            // shutdown closes whichever clients were already created; its null checks cover a
            // failure part-way through.
            shutdown(false);
            return false;
        }
    }

    @Override
    protected boolean reinitialize(Properties config) {
        throw new NotImplementedException("");
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * One user per Config Server person, with the DNs of the person's default place as extensions.
     */
    @Override
    protected Collection<Ccm.User> getUsers() {
        List<Ccm.User> users = new ArrayList<>();
        for (CfgPerson person : configServerClient.getPersons()) {
            // Both id and username are the person's user name. defaultString turns a missing name
            // or email into an empty string, since protobuf setters throw on null.
            Ccm.User.Builder user = Ccm.User.newBuilder()
                    .setId(person.getUserName())
                    .setUsername(person.getUserName())
                    .setFirstName(StringUtils.defaultString(person.getFirstName()))
                    .setLastName(StringUtils.defaultString(person.getLastName()))
                    .setEmail(StringUtils.defaultString(person.getEmailAddress()));
            // A person whose place lookup returns null gets no extensions, but is still listed.
            CfgPlace place = configServerClient.getPlace(person.getPlaceDBID());
            if (place != null) {
                user.addAllExtensions(toExtensions(place));
            }
            users.add(user.build());
        }
        return users;
    }

    /**
     * One extension per DN of a place; the "place" detail holds the place name, by which Genesys users are
     * mapped to organizations.
     */
    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        List<Ccm.Extension> extensions = new ArrayList<>();
        for (CfgPlace place : configServerClient.getPlaces()) {
            // DNs are gathered place by place without removing duplicates, so a DN on two places
            // yields two entries, each with its own place name.
            extensions.addAll(toExtensions(place));
        }
        return extensions;
    }

    private List<Ccm.Extension> toExtensions(CfgPlace place) {
        List<Ccm.Extension> extensions = new ArrayList<>();
        for (CfgDN dn : place.getDNs()) {
            // Both id and number are the DN's number.
            extensions.add(Ccm.Extension.newBuilder()
                    .setId(dn.getNumber())
                    .setNumber(dn.getNumber())
                    .putExtensionDetailMap("place", place.getName())
                    .build());
        }
        return extensions;
    }

    /**
     * Sends the user the status of each active campaign of the user's place or agent groups.
     */
    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) throws TccException {
        // getAnyExtension comes from the base class. Without any extension, login fails before the
        // Outbound server client is contacted.
        Ccm.Extension extension = getAnyExtension(user);
        if (extension == null) {
            throw new TccException("No extension for user " + user.getUsername(),
                    TccException.ErrorCode.EXTENSION_DOES_NOT_EXIST);
        }
        logger.info("Login user {} on DN {}", user.getUsername(), extension.getNumber());
        outboundServerClient.sendActiveCampaignStatus(extension.getNumber(), user.getUsername());
    }

    @Override
    protected void logoutUser(Ccm.User user) {
        // Logout only logs; Genesys is not contacted.
        logger.info("Logout user: {}", user.getUsername());
    }

    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("Start shutting down Genesys");
        // The flag is cleared first, so the status reports disconnected during and after shutdown
        // even if a close fails.
        connected = false;
        try {
            // Each client is closed only if it was created, and the Outbound server channel closes
            // before the T-Server and the Config Server links.
            if (outboundServerClient != null) {
                outboundServerClient.closeChannel();
            }
            if (tserverClient != null) {
                tserverClient.close();
            }
            if (configServerClient != null) {
                configServerClient.close();
            }
        } catch (Exception e) {
            logger.error("Something went wrong during shutdown {}", PhoneSystem.PHONE_SYSTEM.GENESYS, e);
        }
        logger.info("Shutting down Genesys was successful.");
        return true;
    }

    @Override
    public PsStatus getPhoneSystemStatus() {
        return new PsStatus(new ServerStatus("genesys.connection.status", connected));
    }
}
