package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.ucce;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.XmlUtilities;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * CiscoUcceAdapter class is responsible for corresponding customized implementation of UCCE Cisco environment
 */
public class CiscoUcceAdapter extends CiscoFinesseAdapter {


    private static final Logger logger = LoggerFactory.getLogger(CiscoUcceAdapter.class);
    /**
     * Polling bounds: at most 5 reads of the agent, with a 1000 ms sleep after each miss. Worst
     * case is about 5 s of sleeping, since the last miss also sleeps before the loop ends. A match
     * adds one more 1000 ms pause before the promise completes.
     */
    private final int retrieveReasonCodeTriesAmount = 5;
    private final int waitTime = 1000;

    /**
     * Returns UcceRestClient.
     *
     * @return UcceRestClient.
     */
    @Override
    protected UcceRestClient getRestClient() {
        return new UcceRestClient(super.getCiscoFinesseConfig().getPrimaryHost());
    }

    /**
     * Receive call from PhoneSystem, get the user and replace agentID with correct value from API
     *
     * @param user the user we are going to update
     * @return the updated user
     */
    @Override
    protected Ccm.User getUpdateUser(Ccm.User user) {
        // Returns null, not the input user, when the lookup fails on parsing or IO. The debug line
        // then logs an empty id.
        Ccm.User updatedUser = null;
        String userID = "";
        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            userID = restClient.getUser(user, adminUser).getId();
            updatedUser = Ccm.User.newBuilder(user).setId(userID).build();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logger.error("getUpdateUser(): there is a problem to receive userId from API.", e);
        }
        logger.debug("getUpdateUser(): UCCE userId information updated into user object: " + userID);
        return updatedUser;
    }

    /**
     * Originates new call from diallerExt to dialledNum.
     *
     * @param diallerExt Extension
     * @param dialledNum String
     */
    @Override
    protected void originateCall(Ccm.Extension diallerExt, String dialledNum) {
        logger.info("originateCall(): diallerExt: {}, dialledNum: {}", diallerExt, dialledNum);
        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            Ccm.User cacheUser = getUserFromCache(Ccm.User.newBuilder().addExtensions(diallerExt).build());
            // Only UCCE environments with the agent in READY go through the status change first.
            // Every other case originates straight away with the agent's current state.
            if (environmentVersion.startsWith("UCCE") &&
                    FinesseHandlerUtils.isAgentInGivenState(primaryHost,
                            cacheUser,
                            CiscoFinesseStatuses.FinesseStatus.READY,
                            adminUser)) {
                logger.debug("originateCall(): environment type is UCCE and caller is in status READY - changing status to NOT_READY to make him possible to originate call.");
                originateCallForAgentInAvailableStatus(restClient, cacheUser, diallerExt, dialledNum);
            } else {
                proceedWithOriginatingCall(restClient, cacheUser, diallerExt, dialledNum);
            }
        } catch (Exception e) {
            logger.error("originateCall(): failed to get extensions: ", e);
        }

    }

    /**
     * Sets the agent's status to BUSY with the OFFHOOK reason code.
     *
     * @param cacheUser agent object from cache
     * @return future completed once the status has been requested
     */
    private Future<Void> setOffhookStatusForAgent(Ccm.User cacheUser) {
        // The handler runs immediately. The promise completes as soon as setUserStatus returns,
        // whatever Finesse does with it. Only the reason-code poll that follows confirms the
        // change took effect.
        return Future.future(promise -> {
            Ccm.UserStatus notReadyStatus = Ccm.UserStatus.newBuilder().setStatus(CiscoFinesseStatuses.TccStatus.BUSY.getName()).setReasonCode(CiscoFinesseStatuses.ReasonCode.OFFHOOK.getName()).build();
            setUserStatus(cacheUser, notReadyStatus);
            promise.complete();
        });
    }

    private Future<Void> doesAgentHaveGivenReasonCode(Ccm.User cacheUser, CiscoFinesseStatuses.ReasonCode reasonCode) {
        return Future.future(promise -> {
            // The check runs on executorService so the sleeps between tries do not block the
            // thread that built the chain.
            Runnable waitForAgentsReasonCodeRunnable = () -> createRunnableForCheckingAgentReasonCode(cacheUser, reasonCode, promise);
            executorService.submitRunnable(waitForAgentsReasonCodeRunnable);
        });

    }

    /**
     * Completes the promise only once the agent's label equals reasonCode's name. Exhausted tries,
     * an interrupt or any read error fail it instead.
     */
    private void createRunnableForCheckingAgentReasonCode(Ccm.User cacheUser, CiscoFinesseStatuses.ReasonCode reasonCode, Promise<Void> promise) {
        boolean doesAgentHaveGivenReasonCode = false;
        int triesCounter = 0;
        try {
            while ((triesCounter < retrieveReasonCodeTriesAmount) && !doesAgentHaveGivenReasonCode) {
                logger.info("doesAgentHaveGivenReasonCode(): checking if {} has reason code: {}", cacheUser.getUsername(), reasonCode);
                NodeList nodeList = getUserDataFromFinesse(cacheUser);
                // An empty label, returned when no User element is found or the label cannot be
                // read, counts as a miss and leads to another try.
                String userReasonCodeLabelFromFinesse = getReasonCodeLabel(nodeList, cacheUser);
                doesAgentHaveGivenReasonCode = userReasonCodeLabelFromFinesse.equals(reasonCode.getName());
                triesCounter++;
                if (!doesAgentHaveGivenReasonCode) {
                    logger.info("doesAgentHaveGivenReasonCode(): agent: {} does not have proper reason code: {}. Retrying ({}).", cacheUser.getUsername(), reasonCode.getName(), triesCounter);
                    TimeUnit.MILLISECONDS.sleep(waitTime);
                }
            }
            if (doesAgentHaveGivenReasonCode) {
                logger.info("doesAgentHaveGivenReasonCode(): agent: {} has reason code: {} set.", cacheUser.getUsername(), reasonCode);
                TimeUnit.MILLISECONDS.sleep(waitTime);
                promise.complete();
            } else {
                promise.fail("doesAgentHaveGivenReasonCode(): agent does not have proper reason code. Cannot proceed.");
            }
        } catch (InterruptedException e) {
            logger.error("doesAgentHaveGivenReasonCode(): thread has been interrupted: ", e);
            promise.fail("");
        } catch (Exception e) {
            logger.error("doesAgentHaveGivenReasonCode(): failed to get user object from Finesse: ", e);
            promise.fail("");
        }

    }

    /**
     * Proceeds with all needed steps to originate call for agents in available status
     *
     * @param restClient Rest Client used to make a call
     * @param cacheUser  agent object from cache
     * @param diallerExt caller's extension
     * @param dialledNum number to dial
     */
    protected void originateCallForAgentInAvailableStatus(RestClient restClient, Ccm.User cacheUser, Ccm.Extension diallerExt, String dialledNum) {
        // Steps run strictly in order: request BUSY/OFFHOOK, wait until Finesse reports the
        // OFFHOOK label, then originate. If the label check fails, the chain stops and no call is
        // placed. The composed future is not returned, so callers of originateCall never learn the
        // outcome.
        setOffhookStatusForAgent(cacheUser).compose(promise -> doesAgentHaveGivenReasonCode(cacheUser, CiscoFinesseStatuses.ReasonCode.OFFHOOK)).compose(promise -> proceedWithOriginatingCall(restClient, cacheUser, diallerExt, dialledNum));
    }

    /**
     * Gets user's information from API.
     *
     * @param user user object
     * @return NodeList of user's data
     */
    protected NodeList getUserDataFromFinesse(Ccm.User user) {
        RestClient restClient = FinesseUtils.getRestClient(primaryHost);
        final Document document;
        NodeList nodeList = null;
        try {
            // Reads the agent from the "User/<id>" resource. Any failure is logged and yields null
            // rather than an exception.
            document = restClient.executeGetRequest(adminUser, "User/" + restClient.getUserID(user));
            nodeList = document.getElementsByTagName("User");
        } catch (Exception e) {
            logger.error("getUserDataFromFinesse(): cannot retrieve data of user: {} from API:", user.getUsername(), e);
        }
        return nodeList;
    }

    /**
     * Get the label of reasonCode of given user
     *
     * @param nodeList list of user's data
     * @param user     user object
     * @return String with the name of label
     */
    protected String getReasonCodeLabel(NodeList nodeList, Ccm.User user) {
        String userReasonCodeLabelFromFinesse = "";
        // If several User elements are present, the last readable label wins. A failed read keeps
        // the previous value.
        for (Element element : XmlUtilities.iterable(nodeList)) {
            try {
                userReasonCodeLabelFromFinesse = XmlUtilities.getValue(element, "label");
            } catch (Exception e) {
                logger.info("getReasonCodeLabel(): cannot retrieve reasonCode label of user: {} from API:", user.getUsername(), e);
            }
        }
        return userReasonCodeLabelFromFinesse;
    }

    /**
     * Originates new call from diallerExt to dialledNum
     *
     * @param diallerExt Extension
     * @param restClient Rest Client
     * @param dialledNum Number to dial
     * @param cacheUser  cached user object
     */
    protected Future<Void> proceedWithOriginatingCall(RestClient restClient, Ccm.User cacheUser, Ccm.Extension diallerExt, String dialledNum) {
        // Completes on success and fails on any exception. The error itself is only logged; the
        // failure message is empty.
        return Future.future(promise -> {
            try {
                logger.debug("proceedWithOriginatingCall(): user retrieved from cache for originateCall is {} for extension {}", cacheUser.getUsername(), diallerExt.getNumber());
                restClient.originateCall(cacheUser, dialledNum);
                promise.complete();
            } catch (Exception e) {
                logger.error("proceedWithOriginatingCall(): failed to originate call: ", e);
                promise.fail("");
            }
        });

    }

    /**
     * Shutdown Cisco UCCE
     *
     * @param beforeRefresh if refresh
     * @return if shutting down succeeded
     */
    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("shutdown(): start shutting down Cisco UCCE.");
        // Always reports success.
        executorService.shutdown();
        logger.info("shutdown(): shutting down Cisco UCCE was successful.");
        return true;
    }
}
