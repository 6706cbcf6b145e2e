/*
 * Adapts the generic phone-system contract to a contact-center server: agent sessions and call
 * control go through a REST client, and live events arrive over one XMPP connection per extension.
 * initialize first reads system info (XMPP domain, environment and deployment type), then may
 * auto-log in agents listed in the properties. Each login stores the agent's credentials in
 * extensionCache, keyed by extension number. Most call-control methods find the acting agent
 * through that cache, so REST calls carry that agent's credentials. Consult, conference and
 * remote-hangup steps share public static maps, so they rely on earlier calls such as
 * originateCall and completeConferenceCall having run in the same process.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.mapper.callmapper.CiscoFinesseCallMapper;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSAgentDirectoryUtils;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.SystemInfo;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.Contact;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.PhoneBook;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppItemEventListener;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.XMPPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class CiscoFinesseAdapter extends PhoneSystem<CiscoFinesseCall> {

    /**
     * Registers the phone-system type and call mapper with the base class, then creates the
     * extension cache. The field initializer sets it to null, and the constructor body runs after
     * field initializers, so the map exists before any login.
     */
    public CiscoFinesseAdapter() {
        super(PHONE_SYSTEM.CISCO_FINESSE, new CiscoFinesseCallMapper());
        this.extensionCache = new HashMap<>();

    }

    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseAdapter.class);
    /**
     * Static, so it is shared by all instances and by every XMPP listener that loginUser creates;
     * entries expire 10000 ms (10 seconds) after they are written.
     */
    private static Cache<String, String> notificationsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10000, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Set in initialize and then updated by saveSysInfo with the XMPP domain, so every XmppClient
     * created later gets a config that already holds the domain.
     */
    private CiscoFinesseConfig config;
    /**
     * Passed to every XmppItemEventListener this adapter creates, so all agents' listeners share
     * one call map.
     */
    private HashMap<String, CiscoFinesseCall> callsCache = new HashMap<>();
    /**
     * Holds one XMPP client per extension number; loginUser reuses an existing entry, and
     * logoutUser disconnects and removes it.
     */
    private HashMap<String, XmppClient> xmppClientMap = new HashMap<String, XmppClient>();
    /**
     * Holds the users built from the properties by the last autologin pass; each pass replaces the
     * collection rather than adding to it.
     */
    private Collection<Ccm.User> autoUsers = new ArrayList<>();
    /**
     * Maps an extension number to the user, including password, who logged in on it through
     * loginUser. getUserFromCache reads it, and forceLogoutUser checks only this map to decide who
     * holds an extension.
     */
    private HashMap<String, Ccm.User> extensionCache = null;
    private String environmentType;
    private String deploymentType;
    /**
     * Outer key is the consulting agent's extension; inner keys are the consulted endpoint names,
     * kept in insertion order. Each value holds the two parties that were on the call before the
     * consult; conferenceCall fills it.
     */
    public static ConcurrentHashMap<String, LinkedHashMap<String,Collection<Participant>>> parentParticipants = new ConcurrentHashMap<>();
    /**
     * Maps a dialler's extension number to the number it last dialled through originateCall;
     * conferenceCall falls back to it when the call handle lists only the consulting agent.
     */
    public static ConcurrentHashMap<String, String> callInitialParticipants = new ConcurrentHashMap<>();
    /**
     * Replaced with a new empty map at the start of every conferenceCall, so counts held for
     * earlier consults are dropped.
     */
    public static ConcurrentHashMap<String, Integer> consultHeldCounter = new ConcurrentHashMap<>();
    /**
     * Maps an extension number to the cached user who completed a conference from it; it is static
     * so hangupCallRemotely can use it without an adapter instance.
     */
    public static HashMap<String, Ccm.User> conferenceUsers = new HashMap<>();
    /**
     * Stays empty until completeConferenceCall copies the primary host into it; hangupCallRemotely
     * builds its REST client from this value.
     */
    public static String configHost = "";

    /**
     * Built in initialize from a REST client and the admin credentials; only its reported version
     * is read, to decide whether environmentType is overwritten.
     */
    private FinesseVersionIdentifier finesseVersionIdentifier = null;

    @Override
    protected boolean initialize(Properties config) {
        try {
            logger.info("Initializing Connection to Cisco Finesse ...");

            // Sets a JVM-wide system property, so it affects all networking in the process, not
            // only this adapter.
            System.setProperty("java.net.preferIPv4Stack", "true");
            this.config = new CiscoFinesseConfig(config);

            RestClient rc = new RestClient(this.config.getPrimaryHost());

            //fetch system info once: xmpp domain, environment and deployment type
            if(saveSysInfo()) {
                logger.debug("SysInfo saved. Follow up on setting environment, when blindTransfer will be ready!");
            }else {
                logger.error("Getting system info from Rest api failed.");
            }

            // Reads version information through the REST client with admin credentials. It runs
            // after saveSysInfo so that its result can replace the environmentType stored there.
            this.finesseVersionIdentifier = new FinesseVersionIdentifier(rc, getAdminUser());

            // When the identifier reports the one version checked here, environmentType is
            // overwritten with that version's name, replacing the value saveSysInfo stored.
            if(finesseVersionIdentifier.getVersion() == FinesseVersionIdentifier.ver.UCCX_11_5) {
                environmentType = FinesseVersionIdentifier.ver.UCCX_11_5.getName();
            }

            // Autologin runs last, after environmentType is set and the XMPP domain is on the
            // config that loginUser hands to new XMPP clients. A null or empty setting skips it.
            if (this.config.getAutologin() != null && !this.config.getAutologin().isEmpty()) { //make sure to call this after environmentType is initialied
                autoLoginUsers(config);
            }

            return true;
        } catch (Exception e) {
            logger.error("Failed to initialize Cisco Finesse Adapter", e);
            return false;
        }
    }

    @Override
    protected boolean reinitialize(Properties config) {
        // Reinitialization always throws, so callers must create and initialize a new adapter
        // instead.
        throw new NotImplementedException();
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties properties) {
        return null;
    }


    /**
     * Two separate checks choose the mode. A setting of at least 4 characters is parsed as one
     * extension or a list; exactly "*" (case-insensitive, length 1) means every extension in the
     * properties. A shorter value such as "12" logs in nobody. loginUser throws on the first
     * failure, which ends the loop and leaves the later users logged out.
     */
    private void autoLoginUsers(Properties propsConfigSaved) throws TccException {

        logger.info("autologin list shows like this_1 :" + this.config.getAutologin());

        // Example: "110001,110002" has 13 characters, so it is parsed as a list; "*" fails this
        // length test and is handled only by the check below.
        if (this.config.getAutologin().length() >= 4) {

            String textExt = this.config.getAutologin();

            logger.info("autologin length bigger than 4 digits :" + textExt);
            autoUsers = getAutologinUsersFromProps(textExt, propsConfigSaved);

            for (Ccm.User crtUser : autoUsers) {
                logger.info("autologin with:" + getAnyExtension(crtUser).getNumber());
                loginUser(crtUser, false);
            }

        }
        if (this.config.getAutologin().equalsIgnoreCase("*")) {

            String textExt = this.config.getAutologin();
            logger.info("autologin is using the * character; all users from config.properties will be logged in: " + textExt);
            autoUsers = getAutologinUsersFromProps(textExt, propsConfigSaved);
            for (Ccm.User crtUser : autoUsers) {
                logger.info("autologin with:" + getAnyExtension(crtUser).getNumber());
                loginUser(crtUser, false);
            }

        }

    }

    /**
     * Fetches users with the admin credentials on every call. Any failure is logged and an empty
     * list is returned, so a caller cannot tell a failure from having no users.
     */
    @Override
    protected Collection<Ccm.User> getUsers() {
        try{
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            return rc.getUsers(getAdminUser());
        } catch (Exception e) {
            logger.error("Failed to get users: ", e);
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        try{
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            return rc.getExtensions(getAdminUser());
        } catch (Exception e) {
            logger.error("Failed to get extensions: ", e);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Builds a credentials-only user from the configured admin name and password. It is used for
     * system-wide REST reads such as users, extensions, reason codes, phonebooks and system info.
     */
    private Ccm.User getAdminUser() {
        return Ccm.User.newBuilder().setUsername(config.getUsername()).setPassword(new String(config.getPassword())).build();
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {


        return null;
    }

    @Override
    protected Collection<String> getGroups() {
        return null;
    }

    @Override
    protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
        return null;
    }

    @Override
    protected HashMap<Object, Object> getIvrData() {
        return null;
    }

    @Override
    protected byte[] getSnapshot() {
        //TODO snapshot or diff???
        logger.error("Need to be implemented. Not ready for sync");
        return new byte[0];
    }

    @Override
    protected void setSnapshot(Map<String, Object> data) {
        //TODO need to be implemented like getSnapshot
        logger.error("Need to be implemented. Not ready for sync");
    }

    /**
     * Only a user recorded in extensionCache for the extension is logged out. An agent who got
     * onto the extension without going through loginUser is not detected, and the method then only
     * logs that the extension is free.
     */
    protected void forceLogoutUser(Ccm.User user, String extensionNumber) {
        String username = user.getUsername();
        logger.info("User {} has requested force login. Checking to see if anyone is using extension {}. ", username, extensionNumber);
        Ccm.User otherUser = null;
        if (extensionCache.containsKey(extensionNumber)) {
            otherUser = extensionCache.get(extensionNumber);
            logoutUser(otherUser);
            extensionCache.remove(extensionNumber);
            logger.info("Force logging out User: {} Reason: User: {} requested force Login", otherUser.getUsername(), user.getUsername());
        } else {
            logger.info("forceLogin was set to true, but is not required. Extension {} is not in use.", extensionNumber);
        }
    }

    /**
     * Checks only that the user is non-null and has a non-empty password; nothing is sent to the
     * server.
     */
    public boolean isValidUser(Ccm.User u){

        if (u != null && StringUtils.isNotEmpty(u.getPassword())){
            logger.info("Valid user found.");
            return true;
        } else {
            logger.error("User is null or password is empty. {}", u);
        }
        //TODO need to be validated against Cisco Finesse
        return false;
    }

    /**
     * Steps, in order: validate the user, log out any session cached on the extension, get or
     * create that extension's XMPP client, log in over XMPP and then REST, send the login event,
     * and only then record the client and user in the maps. A user with no extensions is only
     * logged, and the method returns normally. The validation TccException reaches the caller
     * unchanged, because the catch lists other exception types.
     */
    @Override //TODO How to force logout?
    protected void loginUser(Ccm.User user, boolean forceLogin) throws TccException {

        XmppClient newXmppClient = null;
        try {
            String username = user.getUsername();
            Collection<Ccm.Extension> extensionsList = user.getExtensionsList();
            if (!extensionsList.isEmpty()) {
                RestClient rc = new RestClient(this.config.getPrimaryHost());
                Ccm.Extension extension = getAnyExtension(user);
                String number = extension.getNumber();
                if(!isValidUser(user)){
                    logger.error("Invalid user: {}", user.getUsername());
                    throw new TccException(String.format("Will not try to login user with invalid information: %s", user.getUsername()), TccException.ErrorCode.AGENT_LOGIN_FAILED);
                }
                // A cached user on this extension means a session is already open. logoutUser also
                // removes the extension's XMPP client, so the lookup below finds none and a new
                // client is created.
                if(getUserFromCache(user) != null) {
                    logger.warn("User already logged in to extension: {}. Will try to logout first.", number);
                    logoutUser(user); //TODO We can wait and check if/when the event is processed or try to login again
                }

                logger.info("CiscoFinesseAdapter: loginUser(): User: {} Extension: {} ", username, number);


                XmppClient xmppClient = xmppClientMap.get(number);
                if (xmppClient == null) {
                    logger.info("Creating new XMPP Client for user: {}", username);
                    // Each new listener shares the adapter's event listener, the static
                    // notification cache and the call cache, so events from every agent's
                    // connection feed the same state.
                    XmppItemEventListener listener = new XmppItemEventListener(psEventListener, notificationsCache, callsCache);
                    xmppClient = new XmppClient(config, listener);
                    // Remembered so the catch block disconnects only a client created in this
                    // call, never one already stored in xmppClientMap.
                    newXmppClient = xmppClient;
                    xmppClient.initialize();
                    logger.info("created xmppclient for user {}", number);
                }


                // The XMPP session is opened before the REST login; if the REST login throws, the
                // catch block disconnects the newly created client.
                xmppClient.loginUser(user);

                rc.loginUser(user);

                logger.info("Sending login event for user: {} in place: {}", user.getUsername(), number);
                //TODO what about subordinates, descendants?
                psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "success"));

                logger.debug("User {} with extension {} saved in xmppClientMap ", user.getUsername(), number);
                xmppClientMap.put(number, xmppClient);
                // Cleared once the map owns the client, so no later step treats it as a client to
                // disconnect.
                newXmppClient = null;

                logger.debug("User {} with extension {} saved in extensionCache ", user.getUsername(), number);
                // From here on, getUserFromCache returns this user, with its password, for any
                // call-control request that names the extension.
                extensionCache.put(number, user);

            } else {
                logger.error("Failed to login user. Reason: Primary extension is missing for user: {}", username);
            }
        } catch (XMPPException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | IOException e) {
            logger.error("Failed to login user: {}", user.getUsername(), e);
            if (newXmppClient != null) {
                newXmppClient.disconnect(user.getUsername());
            }
            throw new TccException(String.format("Failed to Login user: {}", e.getMessage(), user.getUsername()), TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
        }

    }



    /**
     * Prefers the cached user, which holds the password used at login, and falls back to the given
     * user when none is cached; the admin credentials go with either. The logout event is sent
     * after the try block, so it goes out even when the logout failed.
     */
    @Override
    protected void logoutUser(Ccm.User user) {
        try {
            String extension = getAnyExtension(user).getNumber();

            logger.info("CiscoFinesseAdapter: logoutUser(): user: {} ", user.getUsername());

            Ccm.User cacheUser = getUserFromCache(user);
            Ccm.User adminUser = Ccm.User.newBuilder().setUsername(config.getUsername()).setPassword(new String(config.getPassword())).build();
            RestClient rc = new RestClient(this.config.getPrimaryHost());

            if (cacheUser == null) {
                // The user is sent as given, without a cached password, together with the admin
                // credentials.
                rc.logoutUser(user, adminUser); // not in the cache, e.g. users logged in by auto-login
            } else {
                rc.logoutUser(cacheUser, adminUser);
            }

            XmppClient xmppClient = xmppClientMap.get(extension);
            if (xmppClient != null) {
                xmppClient.disconnect(user.getUsername());
            }

            // Both entries are removed whether or not a client existed, so the extension is
            // treated as free afterwards.
            xmppClientMap.remove(extension);
            extensionCache.remove(extension);

            logger.info("Sending logout event for user: {} in place: {}", user.getUsername(), extension);
            //TODO what about subordinates, descendants?
        } catch (Exception e) {
            logger.error("Failed to logout user: {} ", user.getUsername(), e);
        }

        //TODO waiting for psEventListener?
        psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
    }

    /**
     * Does the same REST logout and cache removal as logoutUser, with two differences. The
     * extension's XMPP client is dropped from the map without being disconnected, and the logout
     * event is sent only when every step succeeds.
     */
    public void logoutInvalidUser(Ccm.User user){
        try {
            String extension = getAnyExtension(user).getNumber();
            logger.info("CiscoFinesseAdapter: logoutInvalidUser(): user: {} ", user.getUsername());
            Ccm.User cacheUser = getUserFromCache(user);
            Ccm.User adminUser = Ccm.User.newBuilder().setUsername(config.getUsername()).setPassword(new String(config.getPassword())).build();
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            if (cacheUser == null) {
                rc.logoutUser(user, adminUser); // not in the cache, e.g. users logged in by auto-login
            } else {
                rc.logoutUser(cacheUser, adminUser);
            }

            xmppClientMap.remove(extension);
            extensionCache.remove(extension);

            logger.info("Sending logout event for user: {} in place: {}", user.getUsername(), extension);
            //TODO what about subordinates, descendants?
            psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
        } catch (Exception e) {
            logger.error("Failed to logout user: {} ", user.getUsername(), e);
        }

    }

    /**
     * Records the dialled number under the dialler's extension before the REST call. A later
     * conferenceCall from this extension can then name the far party even when the call handle
     * lists only the agent. The dialler is resolved through extensionCache, so the extension must
     * belong to a user logged in through loginUser.
     */
    @Override
    protected void originateCall(Ccm.Extension diallerExt, String dialledNum) {
        logger.info("CiscoFinesseAdapter: originateCall(): diallerExt: {}, dialledNum {}", diallerExt, dialledNum);
        try {
            //Use the cached user for the dialler extension
            Ccm.User cacheUser = getUserFromCache(Ccm.User.newBuilder().addExtensions(diallerExt).build());
            logger.debug("User retrieved from cache for originateCall is {} for extension {}", cacheUser.getUsername(), diallerExt.getNumber());
            callInitialParticipants.put(diallerExt.getNumber(), dialledNum);
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            rc.originateCall(cacheUser, dialledNum);
        } catch (Exception e) {
            logger.error("Failed to get extensions: ", e);
        }
    }

    /**
     * The device is only logged; dialling goes through the two-argument form.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        logger.warn("Making call using Cisco Finesse from {} to {} using device {}. Device is ignored.", extension.getNumber(), phoneToCall, device);
        originateCall(extension, phoneToCall);
    }

    /**
     * A null user is only logged, and REST failures are caught here. Callers such as hangupCall
     * therefore carry on after a failed answer.
     */
    @Override
    protected void answerCall(CiscoFinesseCall callHandle, Ccm.User user) {
        logger.info("CiscoFinesseAdapter: answerCall(): callHandle: {}, user {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());
        if (user != null) {
            try {
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient rc = new RestClient(this.config.getPrimaryHost());
                logger.debug("CiscoFinesseAdapter: answerCall");
                rc.answerCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("Failed to answer call: ", e);
            }
        } else {
            logger.error("Failed to answer call. Reason: empty user information received from Tenfold app");
        }
    }

    /**
     * The acting agent is resolved from extensionCache by extension; a null user or a REST failure
     * is only logged, never thrown.
     */
    @Override
    protected void holdCall(CiscoFinesseCall callHandle, Ccm.User user) {
        logger.info("CiscoFinesseAdapter: Hold Call(): callHandle: {}, user {}", callHandle, user == null ? null : user.getUsername());
        if(user != null) {
            try {
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient rc = new RestClient(this.config.getPrimaryHost());
                rc.holdCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("Failed to hold call: ", e);
            }
        } else {
            logger.error("Failed to hold call. Reason: empty user information received from Tenfold app");
        }
    }


    /**
     * Mirrors holdCall: the cached credentials are looked up by extension, and failures are only
     * logged.
     */
    @Override
    protected void retrieveCall(CiscoFinesseCall callHandle, Ccm.User user) {
        logger.info("CiscoFinesseAdapter: Retrieve: callHandle: {}, user {}", callHandle, user == null ? null : user.getUsername());
        if(user != null) {
            try {
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient rc = new RestClient(this.config.getPrimaryHost());
                rc.retrieveCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("Failed to retrieve call: ", e);
            }
        } else {
            logger.error("Failed to retrieve call. Reason: empty user information received from Tenfold app");
        }
    }

    /**
     * An inbound call that is still ringing is handled separately. Unless the hangup workaround
     * setting is on, a TccException with HANGUP_NOT_AVAILABLE is thrown; with it on, the call is
     * answered first and then hung up. Example: Inbound plus Ringing with the setting false
     * throws, while the same call in any other status goes straight to the REST hangup.
     */
    @Override
    protected void hangupCall(CiscoFinesseCall callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) throws TccException {

        logger.info("CiscoFinesseAdapter: hangupCall(): callHandle: {}, user {}", callHandle, user == null ? null : user.getUsername());
        logger.info("callHandle(): {},", new Gson().toJson(callHandle));
        if (user != null) {
            // This lookup sits outside the try, so its TccException (no extension found) reaches
            // the caller, while REST hangup failures below are only logged.
            Ccm.User cacheUser = getUserFromCache(user);
            RestClient rc = new RestClient(this.config.getPrimaryHost());

            if (callHandle.getDirection() == CallEvent.PSCallDirection.Inbound && callHandle.getStatus() == CallEvent.PSCallStatus.Ringing) {
                if (!config.getUseHangUpWorkaround()) {
                    throw new TccException("Hangup is not available. Set ciscofinesse.callcontrol.reject.call.force to true to use workaround for the issue", TccException.ErrorCode.HANGUP_NOT_AVAILABLE);
                }
                logger.info("Using workaround for hangup.");
                // answerCall catches its own failures, so the hangup below runs even when
                // answering failed.
                answerCall(callHandle, user);
            }


            try {
                rc.hangupCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("Failed to hangup call: ", e);
            }
        } else {
            logger.error("Failed to hangup call. Reason: empty user information received from Tenfold app");
        }
    }

    /**
     * Runs without an adapter instance and reads only the static conferenceUsers and configHost.
     * completeConferenceCall fills both, so until it has run for extensionA the lookup is null and
     * only an error is logged. The call handle is built from the event itself.
     */
    public static void hangupCallRemotely(String extensionA, FinesseCallEvent fce){
        CiscoFinesseCall callHandle = new CiscoFinesseCall(fce);
        //TODO: defensive coding of missing
        Ccm.User cacheUser = conferenceUsers.get(extensionA);

        if (cacheUser != null) {
            try {
                RestClient rc = new RestClient(configHost);
                rc.hangupCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("Failed to hangup call: ", e);
            }
        } else {
            logger.error("Failed to hangup call. Reason: conferenceUser does not have this extension {}", extensionA);
        }

    }

    @Override
    protected void muteCall(CiscoFinesseCall callHandle, Ccm.Extension extension) {
        //not implemented
    }

    @Override
    protected void unmuteCall(CiscoFinesseCall callHandle, Ccm.Extension extension) {
        //not implemented
    }

    //TODO add to phone system?
    @Override
    public void sendDTMF(CiscoFinesseCall call, Ccm.User user, String dtmfKey) {
        logger.warn("sendDTMF not implemented yet");
    }

    /**
     * The target endpoint's name is used as the destination extension number. The acting agent is
     * found in extensionCache through a user built with only the source extension.
     */
    @Override
    protected void transferCall(CiscoFinesseCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        Ccm.Extension extensionToTransfer = Ccm.Extension.newBuilder().setNumber(endpointToTransfer.getName()).build();
        logger.info("CiscoFinesseAdapter: transferCall(): callHandle: {}, extension {}, extensionToTransfer {} ", callHandle, extension, extensionToTransfer);
        Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();
        if (user != null) {
            try {
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient rc = new RestClient(this.config.getPrimaryHost());
                rc.blindTransfer(cacheUser, callHandle, extensionToTransfer);
            } catch (Exception e) {
                logger.error("Failed to transfer call: ", e);
            }
        } else {
            logger.error("Failed to Blind Transfer call. Reason: User may not be logged in.");
        }
    }

    /**
     * Requests the agent list for a team using the given user's credentials; failures are only
     * logged.
     */
    protected void getAgentsWithStatus(String teamId, Ccm.User user) {
        try {
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            rc.getAgentsWithStatusForTeamId(teamId, user);
        } catch (Exception e) {
            logger.error("Failed to get agents list: ", e);
        }
    }

    /**
     * Starts the consult half of a conference. It records the two parties on the call before the
     * consult, then asks the server to consult the target. The parents are the consulting
     * extension plus the first other participant in the call handle, or else the number stored in
     * callInitialParticipants. Example: agent 1001 dialled 2002 via originateCall, so
     * callInitialParticipants holds 1001→2002, and a handle listing only 1001 yields parents
     * [1001, 2002].
     */
    @Override
    protected void conferenceCall(CiscoFinesseCall callHandle, Ccm.Extension extensionFrom, Ccm.Endpoint endpointToConference) {
        Ccm.Extension extensionToConference = Ccm.Extension.newBuilder().setNumber(endpointToConference.getName()).build();
        logger.info("CiscoFinesseAdapter: conferenceCall(): callHandle: {}, extensionFrom {}, extensionToConference {} ", new Gson().toJson(callHandle), extensionFrom, extensionToConference);
        //Add full path to conference consult connect
        logger.debug("Resetting held events counter: consultHeldCounter");
        // Replaces the shared map object rather than clearing it, so any code still holding the
        // old map keeps its old counts.
        consultHeldCounter = new ConcurrentHashMap<String, Integer>();
        Participant par1 = new Participant();
        par1.setMediaAddress(extensionFrom.getNumber());
        // Picks the first participant whose media address differs from the consulting extension;
        // with three or more parties, the choice depends on the order in the call handle.
        Optional <Participant> par2 = callHandle.getParticipants().stream().filter(p -> !p.getMediaAddress().equals(par1.getMediaAddress())).findFirst();
        Collection<Participant> parentsParticip = new ArrayList<>();
        parentsParticip.add(par1);
        if (par2.isPresent() && !par2.equals(null)) {
            parentsParticip.add(par2.get());
        } else {
            // With neither another participant nor a stored dialled number, only the consulting
            // extension is stored as a parent, and an error is logged.
            if(callInitialParticipants.containsKey(par1.getMediaAddress())) {
                Participant p3 = new Participant();
                p3.setMediaAddress(callInitialParticipants.get(par1.getMediaAddress()));
                parentsParticip.add(p3);
                logger.debug("For consult in case A called C and A consult B");
            } else  {
                logger.error("Only one parent can't set parent Participants");
            }
        }
        logger.info("CiscoFinesseAdapter: callHandle.getParticipants(): {} ", new Gson().toJson(parentsParticip));
        // The combined key appears only in the debug log below; the map itself is keyed by the two
        // separate parts.
        String key = getParentParticipantsKey(extensionFrom, endpointToConference);

        // A second consult from the same extension to a different endpoint adds a new inner entry,
        // while consulting the same endpoint again overwrites its parents.
        if (parentParticipants.containsKey(extensionFrom.getNumber())) {
            parentParticipants.get(extensionFrom.getNumber()).put(endpointToConference.getName(), parentsParticip);
        } else {
            LinkedHashMap<String,Collection<Participant>> consultsForExtension = new LinkedHashMap<>();
            consultsForExtension.put(endpointToConference.getName(), parentsParticip);
            parentParticipants.put(extensionFrom.getNumber(), consultsForExtension);
        }
        logger.debug("Added key {} to parentParticipants cache.", key);
        try {

            // Only the consult is requested here; completeConferenceCall later joins the parties.
            Ccm.User cacheUser = getUserFromCache(extensionFrom);
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            rc.consultCallOnly(cacheUser, callHandle, extensionToConference.getNumber());
        } catch (Exception e) {
            logger.error("Failed to conference call: ", e);
        }
    }

    /**
     * Joins the two identifiers with an underscore; for example, extension 1001 and endpoint
     * "2002" give "1001_2002".
     */
    public String getParentParticipantsKey(Ccm.Extension extensionA, Ccm.Endpoint extensionB) { return extensionA.getNumber() + "_" + extensionB.getName(); }

    //for the 2 initial participants
    public String getInitialParticipantsKey(String extensionA, String extensionB) { return extensionA + "_" + extensionB;}

    public String getConferenceUsersKey(Ccm.Extension extensionA, Ccm.Extension extensionB) { return extensionA.getNumber() + "_" + extensionB.getNumber(); }

    /**
     * Stores the primary host and the consulting extension's cached user in static fields before
     * the REST call, which lets hangupCallRemotely act for this extension later. The entry is
     * written even when the cache returns null and even if the conference request then fails.
     */
    @Override
    protected void completeConferenceCall(CiscoFinesseCall callHandle, Ccm.Extension extensionFrom, Ccm.Extension extensionToConference) {
        logger.info("CiscoFinesseAdapter: completeConferenceCall(): callHandle: {}, extensionFrom {}, extensionToConference {} ", callHandle, extensionFrom, extensionToConference);
        logger.info("callHandle(): {},", new Gson().toJson(callHandle));
        String key = extensionFrom.getNumber();

        configHost = this.config.getPrimaryHost();
        try {
            Ccm.User cacheUser = getUserFromCache(extensionFrom);
            conferenceUsers.put(extensionFrom.getNumber(), cacheUser);
            logger.debug("Added key {} to conferenceUsers cache.", key);
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            rc.conferenceCallSetAfterConsult(cacheUser, callHandle, extensionToConference.getNumber());
        }
        catch (Exception e) {
            logger.error("Failed to conference call: ", e);
        }
    }

    @Override
    protected void cancelConferenceCall(CiscoFinesseCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        //TODO what we do on this event?
    }

    @Override
    protected void cancelTransferCall(CiscoFinesseCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        //TODO what we do on this event?
    }

    /**
     * Completes a consult transfer with the source extension's cached credentials; failures are
     * only logged.
     */
    @Override
    protected void completeTransferCall(CiscoFinesseCall callHandle, Ccm.Extension extensionFrom, Ccm.Extension extensionToTransfer) {
        logger.info("CiscoFinesseAdapter: completeTransferCall(): callHandle: {}, extensionFrom {}, extensionToTransfer {} ", callHandle, extensionFrom, extensionToTransfer);
        Ccm.User user = Ccm.User.newBuilder().addExtensions(extensionFrom).build();
        try {
            Ccm.User cacheUser = getUserFromCache(user);
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            rc.transferAfterConsultCall(cacheUser, callHandle, extensionToTransfer);
        } catch (Exception e) {
            logger.error("Failed to conference call: ", e);
        }
    }

    @Override
    protected TfCallUserData getUserToUserInfo(CiscoFinesseCall callHandle) {
        return null;
    }

    /**
     * Uses the given user as is, not the cached one; parse and I/O failures become a TccException
     * with STATUS_FAILED.
     */
    @Override
    protected String getUserStatus(Ccm.User user) throws TccException {

        try {
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            return rc.getUserStatus(user);
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | IOException e) {
            logger.error("Failed to Get User Status user: {}", user.getUsername(), e);
            throw new TccException(String.format("Failed to Get user Status user: %s", user.getUsername()), TccException.ErrorCode.STATUS_FAILED);
        }

    }

    /**
     * Builds a lookup user from one of the given user's extensions and changes the status with the
     * cached credentials. Every failure, including a TccException from the lookup, is only logged.
     */
    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) {
        logger.trace("Set status: {} {}", user.getUsername(), status);

        try {
            Ccm.User cacheUser = getUserFromCache(Ccm.User.newBuilder().addExtensions(getAnyExtension(user)).build());
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            rc.setUserStatus(cacheUser, status);
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | TccException | IOException e) {
            logger.error("Failed to Set User Status user: {}", user.getUsername(), e);
        }
    }

    /**
     * Each failure prints a stack trace and falls through to an empty list.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        try {
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            return rc.getUserWrapupReasons(getAdminUser());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    protected boolean validateConfigProperty(Properties properties, String value) {
        return false;
    }

    /**
     * Returns the deployment type stored by saveSysInfo, or null if that never succeeded.
     */
    @Override
    protected String getPhoneSystemDetails() {
        return deploymentType;
    }

    /**
     * Returns the value set by saveSysInfo or by the version override in initialize; this body
     * never throws the declared exceptions.
     */
    public String getEnvironmentType() throws ParserConfigurationException, SAXException, IOException {
        return environmentType;
    }

    /**
     * Fetches system info once, with admin credentials, and returns false when nothing comes back.
     * A deployment type the code flags as unsupported is only logged, and the values are still
     * stored.
     */
    private boolean saveSysInfo() throws ParserConfigurationException, SAXException, IOException, TransformerException {

        RestClient rc = new RestClient(this.config.getPrimaryHost());
        SystemInfo sysInfo = rc.getSysInfo(getAdminUser());

        if(sysInfo != null) {
            if (sysInfo.getDeploymentType().equals("UCCE")) {
                logger.error("Deployed Cisco Finesse is UCCE. TCC does not support that currently.");
            }
            // The XMPP domain is written into the adapter's config object, which XmppClient
            // instances created later in loginUser receive.
            this.config.setXmppDomain(sysInfo.getXmppDomain());
            environmentType = sysInfo.getEnvironmentType();
            deploymentType = sysInfo.getDeploymentType();

            logger.info("Saved this.environmentType value: {} and also this.config.xmppDomain is: {} ", environmentType, config.getXmppDomain());
            return true;
        }

        logger.info("Failed to retrieve system info. Please check configuration.");
        return false;
    }

    //TODO later implementation if user is needed in more than 1 place
    public Collection<Ccm.User> getAutologinUsersFromProps(String extList, Properties prop) {
        logger.info("CiscoFinesseAdapter: getAutologinUsersFromProps(): extList {} ", extList);

        //get string with extension numbers
        Collection<Ccm.User> autologinusers = new ArrayList<Ccm.User> ();

        try {

            if (!extList.equalsIgnoreCase("*")) {

                if (!extList.contains(",")) {
                    // For a single entry, everything from the last dot on is dropped: "110001.3"
                    // becomes "110001", while "110001.3.5" becomes "110001.3".
                    String ext = String.valueOf(extList);
                    //drop anything after the last dot, e.g. 110001.3 becomes 110001
                    if (ext.contains(".")){
                        ext = ext.substring(0, ext.lastIndexOf("."));
                    }
                    logger.info("autologin list has 1 item: {}", ext);
                    String username = "";
                    String password = "";
                    String userid = "";

                    // In the single and list forms, an extension without a username property is
                    // skipped. A missing password or userid is only logged, and the user is still
                    // built with an empty password or no id; isValidUser later rejects an empty
                    // password.
                    if (null != prop.getProperty("cisco.extension." + ext + ".username")) {
                        username = prop.getProperty("cisco.extension." + ext + ".username");

                        if (null != prop.getProperty("cisco.extension." + ext + ".password")) {
                            password = prop.getProperty("cisco.extension." + ext + ".password");
                        } else {
                            logger.error("autologin parameter in config.properties files contains 1 entry {}, but config.properties is missing password for this extension", ext);
                        }

                        if (null != prop.getProperty("cisco.extension." + ext + ".userid")) {
                            userid = prop.getProperty("cisco.extension." + ext + ".userid");
                        } else {
                            logger.error("autologin parameter in config.properties files contains 1 entry {}, but config.properties is missing userid property for this extension", ext);
                        }

                        Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(ext).build();
                        Ccm.User.Builder builder = Ccm.User.newBuilder();

                        builder.setUsername(username);
                        builder.setPassword(password);
                        if(!userid.isEmpty()){
                            builder.setId(userid);
                        }
                        builder.addExtensions(extension);
                        Ccm.User user = builder.build();

                        autologinusers.add(user);
                    } else {
                        logger.error("autologin parameter in config.properties files contains 1 entry {}, but config.properties is missing username for this extension", ext);
                    }
                } else {

                    // List entries are used exactly as split, with no trimming or dot removal. For
                    // example, "110001, 110002" looks up properties for " 110002", leading space
                    // included.
                    String[] exts = extList.split(",");

                    for (String ext : exts) {
                        ext  = String.valueOf(ext);
                        String username = "";
                        String password = "";
                        String userid = "";

                        if (null != prop.getProperty("cisco.extension." + ext + ".username")) {
                            username = prop.getProperty("cisco.extension." + ext + ".username");

                            if (null != prop.getProperty("cisco.extension." + ext + ".password")) {
                                password = prop.getProperty("cisco.extension." + ext + ".password");
                            } else {
                                logger.error("autologin parameter in config.properties files contains entry {}, but config.properties is missing password for this extension", ext);
                            }

                            if (null != prop.getProperty("cisco.extension." + ext + ".userid")) {
                                userid = prop.getProperty("cisco.extension." + ext + ".userid");
                            } else {
                                logger.error("autologin parameter in config.properties files contains entry {}, but config.properties is missing userid for this extension", ext);
                            }

                            Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(ext).build();
                            Ccm.User.Builder builder = Ccm.User.newBuilder();

                            builder.setUsername(username);
                            builder.setPassword(password);
                            if(!userid.isEmpty()){
                                builder.setId(userid);
                            }
                            builder.addExtensions(extension);
                            Ccm.User user = builder.build();
                            autologinusers.add(user);
                        } else {
                            logger.error("autologin parameter in config.properties files contains entry {}, but config.properties is missing username for this extension", ext);
                        }
                    }
                }
            } else {
                logger.info("Login all users if '*' is set for autologin");

                Set<String> keys = prop.stringPropertyNames();
                for (String key : keys) {
                    // Matches any key that contains both substrings and takes its third
                    // dot-separated segment as the extension; "cisco.extension.110001.userid"
                    // splits into four parts, giving "110001".
                    if (key.contains("cisco.extension") && key.contains("userid")){
                        String[] segments = key.split("\\.");
                        String ext = segments[2];
                        String username = "";
                        String password = "";
                        String userid = "";

                        // Unlike the other forms, a user is added here even without a username
                        // property, with an empty username and password.
                        if (null != prop.getProperty("cisco.extension." + ext + ".username")) {
                            username = prop.getProperty("cisco.extension." + ext + ".username");
                            if (null != prop.getProperty("cisco.extension." + ext + ".password")) {
                                password = prop.getProperty("cisco.extension." + ext + ".password");
                            }
                            if (null != prop.getProperty("cisco.extension." + ext + ".userid")) {
                                userid = prop.getProperty("cisco.extension." + ext + ".userid");
                            }
                        }
                        Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(ext).build();
                        Ccm.User.Builder builder = Ccm.User.newBuilder();

                        builder.setUsername(username);
                        builder.setPassword(password);
                        if(!userid.isEmpty()){
                            builder.setId(userid);
                        }
                        builder.addExtensions(extension);
                        Ccm.User user = builder.build();

                        autologinusers.add(user);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Error in handling the props file " + ex);
        }
        return autologinusers;
    }

    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.warn("Not implemented yet");
        return true;
    }

    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        logger.warn("Not implemented yet");
        return null;
    }

    /**
     * Builds the capability description reported to callers: the call-control set nested under
     * CALL_CONTROLS, then agent features, with the agent leg marked not supported and carrying
     * allowDisconnect=false.
     */
    @Override
    protected JsonObject getCapabilities() {
        CapabilitiesBuilder callControls = new CapabilitiesBuilder();
        callControls.addSupported(CallSupportedCapability.ANSWER);
        callControls.addSupported(CallSupportedCapability.DIAL);
        callControls.addSupported(CallSupportedCapability.HOLD);
        callControls.addSupported(CallSupportedCapability.BLIND_TRANSFER);
        callControls.addSupported(CallSupportedCapability.WARM_TRANSFER);
        callControls.addSupported(CallSupportedCapability.HANGUP);
        callControls.addNotSupported(CallSupportedCapability.SWITCH);
        callControls.addNotSupported(CallSupportedCapability.SEND_DTMF);
        callControls.addNotSupported(CallSupportedCapability.MUTE);
        callControls.addNotSupported(CallSupportedCapability.CONFERENCE);
        callControls.addNotSupported(CallSupportedCapability.CALL_RECORDING);

        CapabilitiesBuilder builder = new CapabilitiesBuilder();
        builder.add(CallSupportedCapability.CALL_CONTROLS, true, callControls.getCapabilities());
        builder.add(AgentSupportedCapability.AGENT_LEG, false, Collections.singletonMap("allowDisconnect", false));
        builder.addSupported(AgentSupportedCapability.AGENT_SESSION);
        builder.addSupported(AgentSupportedCapability.AGENT_DIRECTORY);
        builder.addSupported(AgentSupportedCapability.AGENT_STATUS);
        builder.addNotSupported(AgentSupportedCapability.AGENT_REPORTS);
        builder.addNotSupported(AgentSupportedCapability.TEST_CALL);
        return builder.toJson();
    }

    /**
     * Standalone check that loads config.properties from the classpath and prints the users the
     * "*" autologin form would produce, plus the configured XMPP port; it logs nobody in.
     */
    public static void main(String[] args) {
        try {
            CiscoFinesseAdapter cfa = new CiscoFinesseAdapter();
            ClassLoader cl = CiscoFinesseAdapter.class.getClassLoader();
            URL appURL = cl.getResource("config.properties");
            Properties config = new Properties();
            config.load(appURL.openStream());

            //Extensions separated by a comma, or * for all
            String listA = "*";
            System.out.println("List of users: " + cfa.getAutologinUsersFromProps(listA, config));

            System.out.println("port: " + config.getProperty("ciscofinesse.server.xmppPort"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public CiscoFinesseConfig getConfig() {
        return config;
    }

    public void setConfig(CiscoFinesseConfig config) {
        this.config = config;
    }

    public Collection<Ccm.User> getAutoUsers() {
        return autoUsers;
    }

    /**
     * Delegates through one of the user's extensions, so only the extension, never the username,
     * decides which cached user is returned.
     */
    private Ccm.User getUserFromCache(Ccm.User user) throws TccException {
        return getUserFromCache(getAnyExtension(user));
    }

    /**
     * Returns null when no user is cached for the number; it throws AGENT_DOES_NOT_EXIST only when
     * the extension itself is null. Callers pass the result to the REST client without a further
     * check.
     */
    private Ccm.User getUserFromCache(Ccm.Extension extension) throws TccException {
        logger.debug("Retrieve user from Cache for Extension: {}", extension);
        if (extension != null) {
            return extensionCache.get(extension.getNumber());
        }
        throw new TccException("Failed to retrieve User From Cache.", TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
    }

    /**
     * Reason codes for the not-ready state, read with admin credentials; failures give an empty
     * list.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        try {
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            return rc.getUserReasonCodesForStatus(getAdminUser(), CiscoFinesseStatuses.Status.NOT_READY.toString());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("Failed to retrieve Not Ready Status. Reason: ", e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Built locally rather than fetched from the server: a single entry whose status and reason
     * code are both "Available".
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        Collection<Ccm.UserStatus> agentReadyStatuses = new ArrayList<>();
        String label = "Available";
        String status = "Available";
        agentReadyStatuses.add(Ccm.UserStatus.newBuilder().setStatus(status).setReasonCode(label).build());
        logger.info("getUserReadyStatuses: Reason code {}, status {} ", label, status);
        return agentReadyStatuses;
    }


    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        try {
            RestClient rc = new RestClient(this.config.getPrimaryHost());
            return rc.getUserReasonCodesForStatus(getAdminUser(), CiscoFinesseStatuses.Status.LOGOUT.toString());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("Failed to retrieve Logout Statuses. Reason: ", e);
            return Collections.EMPTY_LIST;
        }
    }

    //This method sets the directories for the first level
    private Collection<Ccm.AgentDirectoryEntry> getRootDirectories() {
        logger.debug("getRootDirectories(): started");
        Ccm.AgentDirectoryEntry phonebook = Ccm.AgentDirectoryEntry.newBuilder().setLabel("Phonebook").setChildrenpath("phonebook").setType("directory").build();
        logger.debug("CFA: getRootDirectories() called.");

        Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();
        dirs.add(phonebook);

        logger.debug("getRootDirectories(): returns: {}", dirs);

        return dirs;
    }

    //This method gets the phonebook information for the second level
    private Collection<Ccm.AgentDirectoryEntry> getSecondLevelDirectories() throws ParserConfigurationException, SAXException, IOException {
        //get list of phonebooks from Finesse

        RestClient rc = new RestClient(this.config.getPrimaryHost());
        Collection<PhoneBook> phonebook = rc.getPhonebooksList(getAdminUser());
        Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

        for (PhoneBook phBook : phonebook) {
            Ccm.AgentDirectoryEntry contact = Ccm.AgentDirectoryEntry.newBuilder()
                    .setLabel(phBook.getPhonebookName())
                    .setChildrenpath(phBook.getPhonebookName()).setType("directory")
                    .build();
            dirs.add(contact);
        }

        logger.debug("getSecondLevelDirectories(): returning: {}", new Gson().toJson(dirs));
        return dirs;
    }

    //This method gets the phonebook information for the third level
    private Collection<Ccm.AgentDirectoryEntry> getThirdLevelDirectories(PhoneBook phonebookSelected) throws ParserConfigurationException, SAXException, IOException {

        HashMap<String, Ccm.User> users = new HashMap<>();

        RestClient rc = new RestClient(this.config.getPrimaryHost());
        try {
            users = rc.getUsersHashMap(getAdminUser());
        } catch (Exception e) {
            logger.error("getAgentDirectories(): Couldn't get the list of users.");
        }
        Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

        String uri = phonebookSelected.getPhonebookUri();
        ArrayList<Contact> contactsList = rc.getContactsListForPhonebook(getAdminUser(), uri);

        for (Contact contact : contactsList) {
            //look up the user by the contact's phone number and add it as a directory labelled with the user id
            String contactExtension = contact.getPhoneNumber();
            Ccm.User user = users.get(contactExtension);


            Ccm.AgentDirectoryEntry agent = Ccm.AgentDirectoryEntry.newBuilder()
                    .setLabel(user.getId())
                    .setChildrenpath(user.getId())
                    .setType("directory")
                    .build();

            dirs.add(agent);
        }


        return dirs;
    }

    //This method filters the information from the directories based on the query parameters
    private Collection<Ccm.AgentDirectoryEntry> filterAgentsExtension(Collection<Ccm.AgentDirectoryEntry> dirs, Collection<String> querySearchParams) {
        logger.debug("filterDirectories(): started for dirs: {}", new Gson().toJson(dirs));

        List<Ccm.AgentDirectoryEntry> multipleQueryResultsList = new ArrayList<>();

        for (String queryString: querySearchParams)
        {
            logger.debug("queryString is: {}", queryString);
            //for the label we can directly apply the filter
           List<Ccm.AgentDirectoryEntry> labelFiltered = dirs.stream()
                    .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
                    .collect(Collectors.toList());
            logger.debug("labelFiltered: {}", new Gson().toJson(labelFiltered));

            //we check now if the endpoint name is ok
            List<Ccm.AgentDirectoryEntry> endpointNameFiltered = dirs.stream()
                    .filter(directory -> directory.getEndpointsList()
                            .stream()
                            .allMatch(endpoint -> endpoint.getName().toLowerCase().contains(queryString.toLowerCase())))
                    .collect(Collectors.toList());
            logger.debug("endpointNameFiltered: {}", endpointNameFiltered);

            List<Ccm.AgentDirectoryEntry> mergedLists = Stream.concat(labelFiltered.stream(), endpointNameFiltered.stream()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
            multipleQueryResultsList.addAll(mergedLists);

        }

        logger.debug("filterDirectories(): returns: {}", new Gson().toJson(multipleQueryResultsList));

        return multipleQueryResultsList;

    }

    /**
     * The level is chosen from the request. An empty query with non-empty query strings returns
     * the root. Type "agent-directory" with an empty query, or type "phonebook", returns the
     * phonebook list. Any other non-empty type lists every contact of every phonebook as an agent,
     * filtered when query strings are given, and "agentskill" also adds queue entries. An empty
     * type gives an empty response, and REST or parse failures give an empty builder.
     */
    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {

        try {

            logger.debug("agentDirectoryParams contains: {}", new Gson().toJson(agentDirectoryParams));
            if (StringUtils.isEmpty(agentDirectoryParams.getQuery()) && !agentDirectoryParams.getQueryStrings().isEmpty()) {
                logger.debug("agentDirectoryParams has empty query. Caling getRootDirectories()");
                return Ccm.CcmResponse.newBuilder().addAllAgentDirectories(getRootDirectories());
            }

            String dirType = agentDirectoryParams.getType();


            //TODO Need to be updated after the second level of Ccm API methods will be ready for use
            String queryIDType = "agentGroupID"; // teamId
            String queryIDValue = null;

            Collection<String> queryStrings  = agentDirectoryParams.getQueryStrings();

            logger.debug("queryStrings: {}", new Gson().toJson(queryStrings));

            Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

            // If you add a new directory on first leve, you need to add the treatment of the respective directory below
            RestClient rc = new RestClient(this.config.getPrimaryHost());

            if (!StringUtils.isEmpty(dirType)) {

                //TODO route based on the directory type - Or better let the CCM API handle it?
                //TODO remove the hard coded lines
                if (dirType.equalsIgnoreCase("agent-directory") && StringUtils.isEmpty(agentDirectoryParams.getQuery())) {
                    logger.debug("dirType is 'agent-directory'. Returning second level directories.");
                    dirs = getSecondLevelDirectories();
                    return  Ccm.CcmResponse.newBuilder().addAllAgentDirectories(dirs);
                }

                if (dirType.equalsIgnoreCase("phonebook")) {
                    logger.debug("dirType is 'phonebook'. Returning second level directories.");
                    dirs = getSecondLevelDirectories();
                    return  Ccm.CcmResponse.newBuilder().addAllAgentDirectories(dirs);
                }

                Collection<PhoneBook> phonebook = rc.getPhonebooksList(getAdminUser());



                // Entries pile up across phonebooks, and the filter runs after each phonebook over
                // everything gathered so far, so entries from earlier phonebooks are filtered
                // again on every pass.
                for(PhoneBook phBook: phonebook)
                {
                         logger.trace("CiscoFinesseAdapter: getAgentDirectories(): checking phonebook: {}", phBook.toString());
                        //contactsList
                        String uri = phBook.getPhonebookUri();
                        ArrayList<Contact> contactsList = rc.getContactsListForPhonebook(getAdminUser(), uri);
                        logger.trace("contactsList: {}", new Gson().toJson(contactsList));
                        for (Contact contact : contactsList) {
                            logger.trace("CiscoFinesseAdapter: getAgentDirectories(): checking contact: {}", new Gson().toJson(contact));
                            String contactExtension = contact.getPhoneNumber();
                            logger.trace("CFA: contactExtension {}, dirType: {}, phBookName: {}",
                                    contactExtension, dirType, phBook.getPhonebookName());

                            List<Ccm.Endpoint> phoneNumberList = new ArrayList<>();
                            phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(contactExtension).build());
                            // Example: first name A, last name B and number 2002 give the label "A
                            // B (2002)", with 2002 as the entry's only endpoint.
                            String label = String.format("%s %s (%s)", contact.getFirstName(), contact.getLastName(), contactExtension);
                            Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry.newBuilder().setLabel(label).addAllEndpoints(phoneNumberList).setType("agent").build();
                            dirs.add(entry);

                            logger.trace("Agent Directory unfiltered: {}", new Gson().toJson(dirs));


                        }
                        if(!queryStrings.isEmpty()){
                            dirs = PSAgentDirectoryUtils.filterDirectories(dirs, queryStrings);
                        }


                        logger.trace("List of agents in DirectoryEntry: {}", new Gson().toJson(dirs));

                        //TODO check for queryStrings(filter?)
                }

                // Queue entries are added after the contact filtering, so they are returned
                // whatever the query strings are; each carries one skill endpoint named after its
                // queue.
                if (dirType.equalsIgnoreCase("agentskill"))
                {
                Collection<Ccm.UserQueue> queues = getAllQueues();
                for (Ccm.UserQueue queue : queues)
                {
                    List<Ccm.Endpoint> phoneNumberList = new ArrayList<>();
                    phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(queue.getName()).setType(Ccm.Endpoint.Type.AgentSkill).build());
                    Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry.newBuilder().setLabel(queue.getName()).addAllEndpoints(phoneNumberList).setType("skill").build();
                    dirs.add(entry);
                }
                }

                return  Ccm.CcmResponse.newBuilder().addAllAgentDirectories(dirs);
            }
            return  Ccm.CcmResponse.newBuilder().addAllAgentDirectories(dirs);
        } catch (IOException | SAXException | ParserConfigurationException e) {
                logger.error("Failed to retrieve Not Ready Status. Reason: ", e);
        }
        // Reached only after one of the caught failures; it returns a builder with no directories.
        return Ccm.CcmResponse.newBuilder();
    }

    @Override
    protected void setCallData(CiscoFinesseCall callHandle, Ccm.User user, List<Ccm.QueryParam> queryParams) {

    }
}
