/*
 * Turns one Finesse agent update into phone-system events, returning either an empty list or a
 * list with exactly one event. createAgentEvents checks the agent and maps its raw state with
 * getTccStatus, then picks one of three paths: a logout action, a status event whose reason is
 * looked up on the Finesse server, or a plain status event. Every path builds the CCM user through
 * createCcmUser, which takes its ID from userLoginMapper and its status from getUserStatus. The
 * two state mappings differ: getUserStatus folds TALKING, RESERVED, HOLD and NOT_READY into BUSY,
 * while getTccStatus keeps the first three apart.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.FinesseStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.Other;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.ReasonCode;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.ResultStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.TccStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseAgent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseModelsUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.RestClientProvider;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CiscoFinesseAgentEvHandler {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseAgentEvHandler.class);

    private final UserLoginMapper userLoginMapper;
    private final CiscoFinesseConfig ciscoFinesseConfig;
    /**
     * Built in the constructor rather than passed in, and asked for a client each time a
     * reason-code event is handled.
     */
    private final RestClientProvider restClientProvider;

    public CiscoFinesseAgentEvHandler(final UserLoginMapper userLoginMapper, final CiscoFinesseConfig ciscoFinesseConfig) {
        this.userLoginMapper = userLoginMapper;
        this.ciscoFinesseConfig = ciscoFinesseConfig;
        this.restClientProvider = new RestClientProvider();
    }

    /**
     * A null or invalid agent yields an empty list; IOException, ParserConfigurationException and
     * SAXException can only come from the reason-code path's REST lookup.
     */
    public Collection<PSEvent> createAgentEvents(final FinesseAgentEvent agentEvent) throws IOException, ParserConfigurationException, SAXException {
        Collection<PSEvent> agentEventsList = new ArrayList<>();

        FinesseAgent finesseAgent = agentEvent.getUser();
        if (finesseAgent != null && FinesseModelsUtils.isAgentValid(finesseAgent)) {
            String tccUserStatus = getTccStatus(finesseAgent);
            String reasonCodeId = finesseAgent.reasonCodeId();

            // The logout test comes first, so a logging-out agent that still carries a reason code
            // gets a logout action rather than a status event.
            if (tccUserStatus.equals(FinesseStatus.LOGOUT.getName())) {
                createAgentLogoutEvent(agentEventsList, finesseAgent);

                // check if reason code ID is neither empty nor minus one
            } else if (StringUtils.isNotEmpty(reasonCodeId) && !reasonCodeId.equalsIgnoreCase("-1")) {
                // A reason code ID of "-1", or an empty one, counts as no reason code and falls
                // through to the plain status path.
                createAgentStatusEventWithReasonCode(agentEventsList, finesseAgent);

            } else {
                createAgentStatusEvent(agentEventsList, finesseAgent);
            }
        }

        return agentEventsList;
    }

    /**
     * A logout is sent as an action event with a SUCCESS result; unlike the status paths, it
     * carries no extension.
     */
    private void createAgentLogoutEvent(final Collection<PSEvent> agentEventsList, final FinesseAgent finesseAgent) {
        User ccmUser = createCcmUser(finesseAgent);

        logger.info("Creating logout event for user: {} with user login data value: {}, agent action event: {}.",
                ccmUser.getUsername(), ccmUser.getId(), Other.AGENT_LOGOUT.getName());

        AgentActionEvent agentActionEvent = new AgentActionEvent(ccmUser, Other.AGENT_LOGOUT.getName(),
                ResultStatus.SUCCESS.getName());
        agentEventsList.add(agentActionEvent);
    }

    private void createAgentStatusEventWithReasonCode(final Collection<PSEvent> agentEventsList, final FinesseAgent finesseAgent)
            throws IOException, ParserConfigurationException, SAXException {
        // The proxy settings and admin credentials are read from the config on every call, and the
        // client is fetched for the config's current host.
        ProxyData proxyData = new ProxyData(ciscoFinesseConfig.getProxyHost(), ciscoFinesseConfig.getProxyUsername(),
                ciscoFinesseConfig.getProxyPassword(), ciscoFinesseConfig.isProxyEnabled());
        RestClient restClient = restClientProvider.getRestClient(ciscoFinesseConfig.getCurrentHost(), proxyData);
        User adminUser = User.newBuilder()
                .setUsername(ciscoFinesseConfig.getUsername())
                .setPassword(new String(ciscoFinesseConfig.getPassword()))
                .build();

        // The map is keyed by reason code ID and requested for the agent's raw Finesse state, such
        // as "NOT_READY". It is fetched again for each event, with no caching here.
        Map<String, String> reasonCodes = restClient.getReasonCodeMap(adminUser, finesseAgent.state());

        User ccmUser = createCcmUser(finesseAgent);
        Extension extension = Extension.newBuilder().setNumber(finesseAgent.extension()).build();

        // This recomputes the value the caller already derived; both come from the same state, so
        // they agree.
        String tccUserStatus = getTccStatus(finesseAgent);
        String reasonCodeId = finesseAgent.reasonCodeId();

        logger.info("Creating agent status event with reason code (ID: {}) for user: {} with user login data value: {}, " +
                            "extension: {} and TCC user status: {}.", reasonCodeId, ccmUser.getUsername(), ccmUser.getId(),
                    extension.getNumber(), tccUserStatus);

        // The event status is the fine-grained TCC status, while ccmUser's own status is the
        // folded one from getUserStatus.
        AgentStatusEvent agentStatusEvent = new AgentStatusEvent(ccmUser, tccUserStatus, extension);
        agentEventsList.add(setReasonInEventWithGivenId(tccUserStatus, agentStatusEvent, reasonCodes, reasonCodeId));
    }

    private void createAgentStatusEvent(final Collection<PSEvent> agentEventsList, final FinesseAgent finesseAgent) {
        User ccmUser = createCcmUser(finesseAgent);
        Extension extension = Extension.newBuilder().setNumber(finesseAgent.extension()).build();
        String tccUserStatus = getTccStatus(finesseAgent);

        // For example, state "TALKING" gives TALKING, so the else branch runs; state "READY" gives
        // AVAILABLE, so the event is sent with no reason.
        if (!tccUserStatus.equalsIgnoreCase(TccStatus.RESERVED.getName()) &&
                !tccUserStatus.equalsIgnoreCase(TccStatus.TALKING.getName()) &&
                !tccUserStatus.equalsIgnoreCase(TccStatus.HOLD.getName())) {
            createAgentStatusEventWithoutReasonCode(agentEventsList, ccmUser, extension, tccUserStatus);

        } else {
            createAgentStatusEventToMapNotExistingFinesseStatus(agentEventsList, ccmUser, extension, tccUserStatus,
                    finesseAgent);
        }
    }

    /**
     * The event status is the folded user status, for example BUSY. The finer TCC status, for
     * example HOLD, survives only as the reason set by setReasonInEventWithoutId.
     */
    private void createAgentStatusEventToMapNotExistingFinesseStatus(Collection<PSEvent> agentEventsList, User ccmUser,
                                                                     Extension extension, String tccUserStatus, FinesseAgent finesseAgent) {
        String finesseUserStatus = getUserStatus(finesseAgent).getStatus();
        logger.info("Creating agent status event for queue for user: {} with user login data value: {}, " +
                            "extension: {}, Finesse user status: {} and TCC user status: {}.", ccmUser.getUsername(),
                    ccmUser.getId(), extension.getNumber(), finesseUserStatus, tccUserStatus);

        AgentStatusEvent agentStatusEvent = new AgentStatusEvent(ccmUser, finesseUserStatus, extension);
        agentEventsList.add(setReasonInEventWithoutId(tccUserStatus, agentStatusEvent));
    }

    /**
     * No reason is set here, even for AVAILABLE or BUSY, so the event reaches its consumer with
     * whatever default reason AgentStatusEvent has.
     */
    private void createAgentStatusEventWithoutReasonCode(Collection<PSEvent> agentEventsList, User ccmUser,
                                                         Extension extension, String tccUserStatus) {
        logger.info("Creating agent status event without reason code for user: {} with user login data value: {}, " +
                            "extension: {} and TCC user status: {}.", ccmUser.getUsername(),
                    ccmUser.getId(), extension.getNumber(), tccUserStatus);

        AgentStatusEvent agentStatusEvent = new AgentStatusEvent(ccmUser, tccUserStatus, extension);
        agentEventsList.add(agentStatusEvent);
    }

    /**
     * Calls getUserStatus for the status, so an empty or unknown Finesse state still gives the
     * user an AVAILABLE status rather than none.
     */
    private User createCcmUser(FinesseAgent finesseAgent) {
        UserStatus finesseUserStatus = getUserStatus(finesseAgent);
        String userLoginData = userLoginMapper.getUserLoginData(finesseAgent.loginId());
        logger.info("User login data value: {} has been retrieved with login ID value: {}.", userLoginData,
                finesseAgent.loginId());

        return User.newBuilder()
                .setId(userLoginData)
                .setUsername(finesseAgent.loginName())
                .setStatus(finesseUserStatus)
                .build();
    }

    /**
     * An empty or null state falls back to AVAILABLE and logs an error; an unknown state also
     * falls back to AVAILABLE but logs only at debug. LOGIN and LOGOUT keep their Finesse status
     * names.
     */
    private UserStatus getUserStatus(final FinesseAgent user) {
        String state = user.state();
        if (StringUtils.isEmpty(state)) {
            logger.error("Failed to find agent state. Returning Ready (Available) state for user: {} as default.",
                    user.loginName());
            return UserStatus.newBuilder()
                    .setStatus(TccStatus.AVAILABLE.getName())
                    .build();
        }
        switch (state) {
            case "NOT_READY":
            case "TALKING":
            case "RESERVED":
            case "HOLD":
                return createUserStatus(TccStatus.BUSY.getName());
            case "READY": return createUserStatus(TccStatus.AVAILABLE.getName());
            case "WORK": return createUserStatus(TccStatus.WRAP_UP.getName());
            case "LOGIN": return createUserStatus(FinesseStatus.LOGIN.getName());
            case "LOGOUT": return createUserStatus(FinesseStatus.LOGOUT.getName());
            default:
                logger.debug("Unexpected status received: {}. Setting default Available status for user: {}.",
                        state, user.loginName());
                return createUserStatus(TccStatus.AVAILABLE.getName());
        }
    }

    private UserStatus createUserStatus(String status) {
        return UserStatus.newBuilder().setStatus(status).build();
    }

    /**
     * Mirrors getUserStatus but keeps TALKING, RESERVED and HOLD distinct. An unknown state is
     * logged at error level here, not at debug.
     */
    private String getTccStatus(final FinesseAgent user) {
        String state = user.state();
        if (StringUtils.isEmpty(state)) {
            logger.error("Failed to find agent state. Returning Ready (Available) state for user: {} as default.",
                    user.loginName());
            return TccStatus.AVAILABLE.getName();
        }
        switch (state) {
            case "NOT_READY": return TccStatus.BUSY.getName();
            case "TALKING": return TccStatus.TALKING.getName();
            case "RESERVED": return TccStatus.RESERVED.getName();
            case "HOLD": return TccStatus.HOLD.getName();
            case "READY": return TccStatus.AVAILABLE.getName();
            case "WORK": return TccStatus.WRAP_UP.getName();
            case "LOGIN": return FinesseStatus.LOGIN.getName();
            case "LOGOUT": return FinesseStatus.LOGOUT.getName();
            default:
                logger.error("Failed to find TCC status mapping for Finesse status: {} for user: {}.",
                        state, user.loginName());
                return TccStatus.AVAILABLE.getName();
        }
    }

    /**
     * The reason is the map's value for reasonCodeId when the map has that ID. Otherwise the
     * default reason derived from the status is used: an ID "5" missing from the map with status
     * BUSY gets the UNAVAILABLE reason.
     */
    private AgentStatusEvent setReasonInEventWithGivenId(final String tfStatus,
                                                         final AgentStatusEvent agentStatusEvent,
                                                         final Map<String, String> reasonCodes,
                                                         final String reasonCodeId) {
        String username = agentStatusEvent.getUser().getUsername();
        if (reasonCodes.containsKey(reasonCodeId)) {
            logger.info("Setting reason: {} with its ID: {} for status {} for user: {}.",
                    reasonCodes.get(reasonCodeId), reasonCodeId, tfStatus, username);
            agentStatusEvent.setReason(reasonCodes.get(reasonCodeId));

        } else {
            logger.info("There is no provided reason code (ID: {}) in list -  setting default reason for status: {} " +
                    "for user: {}.", reasonCodeId, tfStatus, username);
            setReasonInEventWithoutId(tfStatus, agentStatusEvent);
        }

        return agentStatusEvent;
    }

    /**
     * Compares the status case-insensitively against five TCC statuses. Other statuses, such as
     * WRAP_UP, LOGIN or LOGOUT, leave the event's reason unchanged, so a wrap-up agent with an
     * unknown reason code ID gets no reason.
     */
    public AgentStatusEvent setReasonInEventWithoutId(final String userStatus, final AgentStatusEvent agentStatusEvent) {
        if (userStatus.equalsIgnoreCase(TccStatus.AVAILABLE.getName())) {
            agentStatusEvent.setReason(ReasonCode.AVAILABLE.getName());
        }
        if (userStatus.equalsIgnoreCase(TccStatus.BUSY.getName())) {
            agentStatusEvent.setReason(ReasonCode.UNAVAILABLE.getName());
        }
        if (userStatus.equalsIgnoreCase(TccStatus.RESERVED.getName())) {
            agentStatusEvent.setReason(ReasonCode.RESERVED.getName());
        }
        if (userStatus.equalsIgnoreCase(TccStatus.TALKING.getName())) {
            agentStatusEvent.setReason(ReasonCode.TALKING.getName());
        }
        if (userStatus.equalsIgnoreCase(TccStatus.HOLD.getName())) {
            agentStatusEvent.setReason(ReasonCode.HOLD.getName());
        }

        return agentStatusEvent;
    }
}
