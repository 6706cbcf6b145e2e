/*
 * Talks to the smsXML SystemManagementService on the AES server through a JAX-WS port built from a
 * bundled WSDL. The constructor resolves the CM and AES addresses, builds the port with
 * credentials and a session handler, then schedules a ping every 15 seconds. Every query builds a
 * model template, wraps it in a request with an operation and qualifier, sends it through one
 * synchronized method and unwraps the data only when the result code is 0. The list methods page
 * through CM with "count" qualifiers until a short page arrives. Failures at any step surface as
 * null or as an empty list.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml;

import com.evbenex.tcc.phonesystem.avaya.AvayaNameResolver;
import com.evbenex.tcc.phonesystem.avaya.AvayaSkillInfo;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.AgentType;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.ExtensionTypeType;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.HuntGroupType;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.ModelChoices;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.ObjectFactory;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.Result;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.ReturnType;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.SubmitRequestType;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.SystemManagementPort;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.SystemManagementService;
import com.evbenex.tcc.phonesystem.utils.CustomSSLSocketFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsXmlClient {

    private final static Logger logger = LoggerFactory.getLogger(SmsXmlClient.class);

    /**
     * Namespace of the service QName that must match the bundled WSDL.
     */
    private static final String WS_DEFAULT_NAMESPACE = "http://xml.avaya.com/ws/SystemManagementService/2008/07/01";
    /**
     * Request-context keys for a custom SSL socket factory, one for the standalone JAX-WS runtime
     * and one for the copy bundled in the JDK; both are set because which runtime is in use is not
     * known.
     */
    private static final String ORACLE_JAXWS_SSL_SOCKET_FACTORY = "com.sun.xml.ws.transport.https.client.SSLSocketFactory";
    private static final String ORACLE_JAXWS_INTERNAL_SSL_SOCKET_FACTORY = "com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory";

    private final String cmapiSecured;
    private SystemManagementService systemManagementService;
    private final ObjectFactory objectFactory = new ObjectFactory();
    /**
     * Page size for the "list" queries, from avayaaes.sms.display.count with 1000 as default; a
     * non-numeric value makes the constructor throw.
     */
    private final int displayMaxCount;
    private final String cmUserName;
    private final String cmPassword;
    private SystemManagementPort port;
    private ScheduledExecutorService pingExecutor;
    private final AvayaSkillInfo skillForPinging;
    /**
     * A ping is sent only when the last request is older than this, so with the 15-second schedule
     * an idle session gets a request about every 30 seconds.
     */
    private static final long MAX_DELAY_BETWEEN_REQUESTS = 20_000L;
    /**
     * Added to the port's handler chain; it supplies the time of the last request used by the
     * ping.
     */
    private final SessionIDHandler sessionIDHandler;

    public SmsXmlClient(Properties config, AvayaSkillInfo skillForPinging) {
        this.sessionIDHandler = new SessionIDHandler();
        this.skillForPinging = skillForPinging;
        //CM
        String cmIp = config.getProperty("avayaaes.callserver", "");
        cmIp = AvayaNameResolver.resolveIP(cmIp,cmIp);
        cmUserName = config.getProperty("avayaaes.callserver.username", "") + "@" +cmIp;
        cmPassword = config.getProperty("avayaaes.callserver.password", "");

        displayMaxCount = Integer.parseInt(config.getProperty("avayaaes.sms.display.count", "1000"));

        String aesIp = config.getProperty("avayaaes.cmapi.server.ip", "");
        // The host name defaults to the IP value, and both go to AvayaNameResolver.resolveIP.
        String aesHostname = config.getProperty("avayaaes.cmapi.server.host", aesIp);

        aesIp = AvayaNameResolver.resolveIP(aesIp, aesHostname);
        cmapiSecured = config.getProperty("avayaaes.cmapi.secure", "false");

        // Must run before the ping is scheduled, because the first ping fires with zero delay and
        // needs the port.
        this.connectToAes(aesIp);
        pingExecutor = Executors.newScheduledThreadPool(1);
        pingExecutor.scheduleAtFixedRate(this::pingSmsService, 0L, 15L, TimeUnit.SECONDS);
    }

    public void connectToAes(String aesIp) {
        String endpoint = String.format("https://%s/smsxml/SystemManagementService.php", aesIp);
        // Loaded from the classpath by the system class loader, so the WSDL must be packaged as a
        // resource.
        URL localWSDL = ClassLoader.getSystemResource("avaya/SystemManagementService.wsdl");

        final QName serviceName = new QName(WS_DEFAULT_NAMESPACE, "SystemManagementService");

        this.systemManagementService = new SystemManagementService(localWSDL, serviceName);

        try {
            // On failure port stays null, and every later request or release logs and returns
            // without sending.
            port = systemManagementService.getSystemManagementPort();
        } catch (Exception exception) {
            logger.error("Failed to get SystemManagementPort: {}", exception.getMessage());
            return;
        }

        BindingProvider bindingProvider = (BindingProvider) port;
        Map<String, Object> requestContext = bindingProvider.getRequestContext();
        requestContext.put(BindingProvider.USERNAME_PROPERTY, cmUserName);
        requestContext.put(BindingProvider.PASSWORD_PROPERTY, cmPassword);
        // Replaces the address from the WSDL, so requests go to the configured AES.
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        // Read timeout in milliseconds for the JAX-WS runtime.
        requestContext.put("com.sun.xml.ws.request.timeout", 30000);

        // Exact, case-sensitive comparison: only the string "false" installs the factory from
        // CustomSSLSocketFactory, and a failure to build it is only logged.
        if (cmapiSecured.equals("false")) {
            try {
                SSLSocketFactory sslSocketFactory = CustomSSLSocketFactory.makeNewSSlSocketFactory();
                requestContext.put(ORACLE_JAXWS_INTERNAL_SSL_SOCKET_FACTORY, sslSocketFactory);
                requestContext.put(ORACLE_JAXWS_SSL_SOCKET_FACTORY, sslSocketFactory);
            } catch (Exception e) {
                logger.error("Creating SSL socket factory failed", e);
            }
        }

        Binding binding = bindingProvider.getBinding();
        // The chain may come back null, so an empty list is used instead.
        List<Handler> handlerList = binding.getHandlerChain();

        if (handlerList == null) {
            handlerList = new ArrayList<>();
        }

        handlerList.add(this.sessionIDHandler);
        // The edited list takes effect only once it is passed back through setHandlerChain.
        binding.setHandlerChain(handlerList);

    }

    private void pingSmsService() {
        // Send a request to smsXML, if there was no other request made in last 20 seconds
        if (System.currentTimeMillis() - this.sessionIDHandler.getLastRequestTimestamp() > MAX_DELAY_BETWEEN_REQUESTS) {
            // Pings query the hunt group of the given skill; a skill without a group number
            // disables pinging.
            String groupnumber = this.skillForPinging.getGroupnumber();
            if (StringUtils.isEmpty(groupnumber)) {
                return;
            }
            // The reply is discarded; the request itself is the point.
            this.getHuntGroups("display", groupnumber);
        }
    }

    //CM
    public AgentType getAgentById(String agentId) {
        // "display" with the agent id as qualifier; the first returned agent is used, and both a
        // failed request and an empty reply give null.
        List<AgentType> agents = getAgents("display", agentId);
        if (agents != null && agents.size() > 0) {
            return agents.get(0);
        } else {
            logger.error("SmsXml returned empty list");
            return null;
        }
    }

    //CM
    public List<AgentType> getAllAgents() {
        // Pagination: the first page is "count N", and each later page starts from the last login
        // ID collected, e.g. "1234 count 1000".
        List<AgentType> allAgents = getAgentsWithLoginAndExtension("list", String.format("count %s", this.displayMaxCount));
        if (allAgents == null || allAgents.size() == 0) {
            logger.error("No agents found on this CM");
            return new ArrayList<>();
        }
        int lastIndex = allAgents.size() - 1;
        String currentLastAgentId = allAgents.get(lastIndex).getLoginID();
        while (true) {
            String qualifier = String.format("%s count %s", currentLastAgentId, this.displayMaxCount);
            List<AgentType> nextAgentsList = getAgentsWithLoginAndExtension("list", qualifier);
            if (nextAgentsList == null) {
                logger.error("Ending collecting all agents because getAgents returned null, when starting from agent {}", currentLastAgentId);
                // Returns what was gathered so far rather than failing the whole listing.
                return allAgents;
            }
            String finalCurrentLastAgentId = currentLastAgentId;
            Optional<AgentType> agentDuplicate = nextAgentsList.stream().filter(agent -> {
                return agent.getLoginID().equals(finalCurrentLastAgentId);
            }).findFirst();
            // A page that starts from an agent includes that agent again, so the copy is removed
            // before appending.
            agentDuplicate.ifPresent(nextAgentsList::remove);
            allAgents.addAll(nextAgentsList);
            // With N = 1000, a full page holds 1000 agents, 999 once the repeat is removed; fewer
            // than 999 new agents means the last page was reached.
            if (nextAgentsList.size() < this.displayMaxCount - 1) {
                break;
            }
            currentLastAgentId = allAgents.get(allAgents.size()-1).getLoginID();
        }
        return allAgents;
    }

    //CM
    private List<AgentType> getAgents(String operation, String qualifier) {
        logger.debug("Executing getAgents with: operation = {} and qualifier = {}", operation, qualifier);

        ModelChoices modelFields = this.objectFactory.createModelChoices();
        AgentType agentType = this.objectFactory.createAgentType();
        modelFields.getAgent().add(agentType);

        SubmitRequestType request = this.prepareRequest(modelFields, operation, qualifier);

        Result result = this.sendRequest(request);

        ModelChoices smsData = this.handleResponse(result);

        if (smsData != null) {
            return smsData.getAgent();
        } else {
            logger.error("SmsXml returned null");
            return null;
        }
    }

    private List<AgentType> getAgentsWithLoginAndExtension(String operation, String qualifier) {
        logger.debug("Executing getAgents with: operation = {} and qualifier = {}", operation, qualifier);

        ModelChoices modelFields = this.objectFactory.createModelChoices();
        AgentType agentType = this.objectFactory.createAgentType();
        // Unlike getAgents, the template sent has LoginID and Extension set to empty strings; the
        // pagination reads LoginID from each returned agent.
        agentType.setLoginID("");
        agentType.setExtension("");
        modelFields.getAgent().add(agentType);

        SubmitRequestType request = this.prepareRequest(modelFields, operation, qualifier);

        Result result = this.sendRequest(request);

        ModelChoices smsData = this.handleResponse(result);

        if (smsData != null) {
            return smsData.getAgent();
        } else {
            logger.error("SmsXml returned null");
            return null;
        }
    }

    //CM
    private List<HuntGroupType> getHuntGroups(String operation, String qualifier) {
        logger.debug("Executing getHuntGroups with: operation = {} and qualifier = {}", operation, qualifier);

        ModelChoices modelFields = this.objectFactory.createModelChoices();
        HuntGroupType huntGroupType = this.objectFactory.createHuntGroupType();
        // Empty hunt-group template; the qualifier selects which group is displayed.
        modelFields.getHuntGroup().add(huntGroupType);

        SubmitRequestType request = this.prepareRequest(modelFields, operation, qualifier);

        Result result = this.sendRequest(request);

        ModelChoices smsData = this.handleResponse(result);

        if (smsData != null) {
            return smsData.getHuntGroup();
        } else {
            logger.error("SmsXml returned null");
            return null;
        }
    }

    //CM
    public List<ExtensionTypeType> getAllExtensions() {
        List<ExtensionTypeType> allExtensions = getExtensions("list", String.format("count %s", this.displayMaxCount));
        if (allExtensions == null || allExtensions.size() == 0) {
            logger.error("No agents found on this CM");
            return new ArrayList<>();
        }
        // Same paging as getAllAgents, but no repeated entry is removed and a page shorter than N,
        // not N-1, ends the loop.
        String currentLastExtensionId = allExtensions.get(allExtensions.size() - 1).getExt();
        while (true) {
            List<ExtensionTypeType> nextExtensionsList = getExtensions("list", String.format("%s count %s", currentLastExtensionId, this.displayMaxCount));
            if (nextExtensionsList == null) {
                logger.error("Ending collecting all extensions because getExtensions returned null, when starting from extension {}", currentLastExtensionId);
                return allExtensions;
            }
            allExtensions.addAll(nextExtensionsList);
            if (nextExtensionsList.size() < this.displayMaxCount) {
                break;
            }
            currentLastExtensionId = allExtensions.get(allExtensions.size()-1).getExt();
        }
        return allExtensions;
    }

    //CM
    private List<ExtensionTypeType> getExtensions(String operation, String qualifier) {
        logger.debug("Executing getExtensions with: operation = {} and qualifier = {}", operation, qualifier);

        ModelChoices modelFields = this.objectFactory.createModelChoices();
        ExtensionTypeType extensionType = this.objectFactory.createExtensionTypeType();
        modelFields.getExtensionType().add(extensionType);

        SubmitRequestType request = this.prepareRequest(modelFields, operation, qualifier);

        Result result = this.sendRequest(request);

        ModelChoices smsData = this.handleResponse(result);

        if (smsData != null) {
            return smsData.getExtensionType();
        } else {
            logger.error("SmsXml returned null");
            return null;
        }
    }

    private SubmitRequestType prepareRequest(ModelChoices modelFields, String operation, String qualifier) {
        SubmitRequestType request = new SubmitRequestType();
        request.setModelFields(modelFields);
        request.setOperation(operation);
        // Object name is always empty; only the operation and qualifier pick what CM returns.
        request.setObjectname("");
        request.setQualifier(qualifier);
        return request;
    }

    /**
     * Synchronized so the ping thread and callers never use the single port at the same time; only
     * WebServiceException is caught, so other runtime exceptions reach the caller.
     */
    private synchronized Result sendRequest(SubmitRequestType request) {
        try {
            if (this.port == null) {
                logger.error("SystemManagementPort is not available, request not sent");
                return null;
            }
            logger.debug("Sending request to SmsXml");
            long start = System.currentTimeMillis();
            Result result = this.port.submitRequest(request.getModelFields(), request.getOperation(), request.getObjectname(), request.getQualifier());
            logger.debug("Received response from SmsXml after {} ms", System.currentTimeMillis() - start);
            return result;
        } catch (WebServiceException exception) {
            logger.error("SOAP exception was raised", exception);
            return null;
        }
    }

    private ModelChoices handleResponse(Result result) {
        if (result != null) {
            // Result code 0 means success; a null result and an error code both give null, so
            // callers cannot tell a transport failure from a CM error.
            if (result.getResultCode() == 0) {
                return result.getResultData();
            } else {
                logger.error("The request returned an error: {}", result.getMessageText());
            }
        }
        return null;
    }

    public void release() {
        try {
            if (this.port == null) {
                logger.error("SystemManagementPort is not available, nothing to release");
                return;
            }
            // Ends the smsXML session on the port; the ping schedule is not stopped here.
            ReturnType result = this.port.release(null);
            logger.debug("The SmsXml session was released, result code: {}", result.getReturn().getResultCode());
        } catch (WebServiceException exception) {
            logger.error("SOAP exception was raised during release", exception);
        }
    }
}
