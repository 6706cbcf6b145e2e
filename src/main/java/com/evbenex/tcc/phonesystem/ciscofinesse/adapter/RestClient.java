/*
 * Wraps the phone server's REST API for one base URL. It reads users, dialogs, participants,
 * reason codes and phonebooks, and sends PUT and POST requests that control calls and agent state.
 * Every read goes through executeGetRequest, which builds the URL, authenticates with the given
 * user's username and password, and parses the XML reply into a DOM Document that the callers walk
 * with XmlUtilities. Call-control methods first work out which dialog ID to target, either from
 * the call handle ID or by matching participant sets, and some of them try a list of candidate IDs
 * in turn. The instances share the global Unirest configuration: the constructor may install a
 * proxy, and each GET and PUT sets SSL verification. Reason codes are read through a shared cache.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.FinesseStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatusesConverter;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseCache;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseDialogProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseContact;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinessePhoneBook;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseSystemInfo;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.PayloadBuilder;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.SystemInfoParser;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.XmlUtilities;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppXmlParser;
import com.evbenex.tcc.phonesystem.utils.StringExtractUtils;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import kong.unirest.HttpResponse;
import kong.unirest.HttpStatus;
import kong.unirest.Unirest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.EndpointUrlHelper.concat;

/**
 * Each instance holds only the base URL and an optional admin user. Everything else it touches,
 * such as the Unirest settings and the reason-code cache, is static and shared with every other
 * instance.
 */
public class RestClient {
    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

    /**
     * The first placeholder takes the base URL and the second takes the endpoint path. For
     * example, base "B" with endpoint "User/alice/Dialogs" gives
     * "B/finesse/api/User/alice/Dialogs". executePutRequest and executePostRequest use the same
     * format.
     */
    private final String FINESSE_API_URL = "%s/finesse/api/%s";

    /**
     * isDialogNotFound compares the text of an ApiError's ErrorType element with this value using
     * equals, so the match is exact and case-sensitive.
     */
    private final String DIALOG_NOT_FOUND_TYPE = "Not Found";

    /**
     * "Dialog" and "User" serve both as path segments and as XML tag names passed to
     * getElementsByTagName, so changing one of these values changes the URLs and the parsing
     * together.
     */
    private final String DIALOG_ENDPOINT = "Dialog";
    private final String DIALOGS_ENDPOINT = "Dialogs";
    private final String USER_ENDPOINT = "User";
    private final String USERS_ENDPOINT = "Users";

    private final String PHONEBOOK_ENDPOINT = "PhoneBook";
    private final String PHONEBOOKS_ENDPOINT = "PhoneBooks";
    private final String CONTACTS_ENDPOINT = "Contacts";

    private final String WRAP_UP_REASONS_ENDPOINT = "WrapUpReasons";
    /**
     * This ends in a query parameter instead of a path segment. Callers pass the status as the
     * next piece to concat, so the category value follows it.
     */
    private final String REASON_CODES_CATEGORY_ENDPOINT = "ReasonCodes?category=";

    private final String SYSTEM_INFO_ENDPOINT = "SystemInfo";

    // Operations.
    private final String LOGIN_OPERATION = "LOGIN";
    /**
     * These operation names are passed to executePutRequest and executePostRequest, which use them
     * only in log lines. LOGIN_OPERATION is the exception: it also becomes the state element of
     * the inline login payload.
     */
    private final String LOGOUT_OPERATION = "LOGOUT";
    private final String ORIGINATE_CALL_OPERATION = "ORIGINATE_CALL";
    private final String ANSWER_CALL_OPERATION = "ANSWER_CALL";
    private final String HOLD_CALL_OPERATION = "HOLD_CALL";
    private final String RETRIEVE_CALL_OPERATION = "RETRIEVE_CALL";
    private final String HANGUP_CALL_OPERATION = "HANGUP_CALL";
    private final String CONSULT_CALL_OPERATION = "CONSULT_CALL";
    private final String WARM_TRANSFER_CALL_OPERATION = "WARM_TRANSFER_CALL";
    private final String BLIND_TRANSFER_CALL_OPERATION = "BLIND_TRANSFER_CALL";
    private final String MERGE_CALLS_OPERATION = "MERGE_CALLS";
    private final String SEND_DTMF_OPERATION = "SEND_DTMF";
    private final String SET_AGENT_STATE_OPERATION = "SET_AGENT_STATE";

    // Finesse actions.
    private final String HOLD_COMMAND = "HOLD";
    /**
     * These values become the requestedAction element in getPayload, which answer, hold, retrieve
     * and hangup all send.
     */
    private final String RETRIEVE_COMMAND = "RETRIEVE";
    private final String ANSWER_COMMAND = "ANSWER";
    private final String DROP_COMMAND = "DROP";

    /**
     * setUserStatus uses these as switch case labels and compares them with the converted status
     * by String equality, so the match is case-sensitive.
     */
    private final String READY_STATUS = "READY";
    private final String NOT_READY_STATUS = "NOT_READY";
    private final String LOGOUT_STATUS = "LOGOUT";

    /**
     * Read once per instance from the application config and true when the key is absent. It is
     * pushed into the global Unirest configuration before every GET and PUT.
     */
    private final boolean verifySsl = MainVerticle.appConfig.getBoolean("ciscofinesse.security.ssl.verify", true);

    private final String url;
    /**
     * Not final, and left null by the two-argument constructor. getUserData, getDialogId and
     * getParentCallDialogIdBasedOnChildCall read this field. When it is null, getDialogId skips
     * participant matching and returns the latest dialog ID.
     */
    private User adminUser;

    public RestClient(String url, ProxyData proxyData) {
        this.url = url;
        // The proxy set here goes into the global Unirest configuration, so it applies to every
        // RestClient in the process, not just this one.
        initializeProxy(proxyData);
    }

    /**
     * With an admin user, getDialogId can look up the call handle's dialog and match participants
     * across dialogs, and getUserData can fetch other users' data.
     */
    public RestClient(final String url, final User adminUser, ProxyData proxyData) {
        this.url = url;
        this.adminUser = adminUser;
        initializeProxy(proxyData);
    }

    /**
     * The ID is simply the username, so every "User/<id>" path built through this method uses the
     * login name. logoutUser and setAgentStateWithReasonCode read user.getId() directly instead
     * and fall back to the username only when it is empty.
     */
    public String getUserID(final User user) {
        return getUserName(user);
    }

    public String getUserName(final User user) {
        return user.getUsername();
    }

    /**
     * The parsed Document is turned back into an XML string because SystemInfoParser takes text,
     * not a DOM. The request uses the given user's credentials.
     */
    public FinesseSystemInfo getSystemInfo(final User user) throws IOException, SAXException,
            ParserConfigurationException, TransformerException {
        final Document document = executeGetRequest(user, SYSTEM_INFO_ENDPOINT);
        SystemInfoParser systemInfoParser = new SystemInfoParser();

        return systemInfoParser.parseSystemInfoXml(XmlUtilities.convertDocumentToXML(document));
    }

    /**
     * Fetches the User resource of the given agent with the admin's credentials. Any exception,
     * including one from a null document on a failed GET or from a null admin user, is logged and
     * turns into a null return.
     */
    public NodeList getUserData(User user) {
        NodeList nodeList = null;
        try {
            String requestEndpoint = concat(USER_ENDPOINT, getUserID(user));

            final Document document = executeGetRequest(adminUser, requestEndpoint);
            nodeList = document.getElementsByTagName(USER_ENDPOINT);
        } catch (Exception e) {
            logger.error("Cannot retrieve data of user: {} from API:", getUserName(user), e);
        }
        return nodeList;
    }

    /**
     * The adminUser parameter hides the field of the same name, so the caller chooses whose
     * credentials are used. Each User element is turned into a User in turn, so with several
     * elements the last one wins, and with none the method returns null.
     */
    public User getUser(final User user, final User adminUser) throws ParserConfigurationException, SAXException, IOException {
        String requestEndpoint = concat(USER_ENDPOINT, getUserName(user));
        final Document document = executeGetRequest(adminUser, requestEndpoint);
        User userUpdated = null;

        NodeList nodeList = document.getElementsByTagName(USER_ENDPOINT);
        for (Element element : XmlUtilities.iterable(nodeList)) {
            User.Builder builder = User.newBuilder();

            builder.setId(XmlUtilities.getValue(element, "loginId"));
            builder.setUsername(XmlUtilities.getValue(element, "loginName"));

            // Set status from Cisco API.
            UserStatus.Builder statusBuilder = UserStatus.newBuilder();
            // The raw state text from the response becomes the status unconverted, for example
            // "NOT_READY".
            statusBuilder.setStatus(XmlUtilities.getValue(element, "state"));
            builder.setStatus(statusBuilder.build());

            Extension.Builder extensionBuilder = Extension.newBuilder();

            // The user gets exactly one extension, built from this value even when it is empty.
            String extensionNr = XmlUtilities.getValue(element, "extension");

            extensionBuilder.setNumber(extensionNr);

            builder.addExtensions(extensionBuilder.build());
            setUserTeamIdAndName(builder, element);

            setUserSkillId(builder, element);

            // The response carries no password, so the caller's password is copied in. Later PUTs
            // authenticate with user.getPassword() of the rebuilt user.
            String password = user.getPassword();
            builder.setPassword(password);

            userUpdated = builder.build();
        }

        return userUpdated;
    }

    /**
     * Fills a Dialog body from the action and the target address. For example, ("HOLD", "1001")
     * gives a Dialog with requestedAction HOLD and targetMediaAddress 1001, keeping the spaces
     * from the literal between the elements.
     */
    private String getPayload(final String command, final String number) {
        return String.format("<Dialog>"
                + "   <requestedAction>%s</requestedAction>"
                + "   <targetMediaAddress>%s</targetMediaAddress>"
                + "</Dialog>", command, number);
    }

    /**
     * The action is always MAKE_CALL. fromAddress is the agent's own extension and toAddress is
     * the dialled number.
     */
    private String getOriginatePayload(final String extension, final String number) {
        return String.format("<Dialog>"
                + "   <requestedAction>MAKE_CALL</requestedAction>"
                + "   <fromAddress>%s</fromAddress>"
                + "   <toAddress>%s</toAddress>"
                + "</Dialog>", extension, number);
    }

    /**
     * Returns -1 only when the GET fails with a status other than OK or NOT_FOUND, so a caller can
     * tell "could not ask" apart from 0 dialogs. Every Dialog element counts, including ones
     * without an id.
     */
    public int getDialogCount(User user) throws ParserConfigurationException, IOException, SAXException {
        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document document = executeGetRequest(user, requestEndpoint);
        if (document == null) {
            logger.error("Cannot retrieve dialogs for agent: {}, cannot proceed with counting dialogs.", getUserName(user));
            return -1;
        }

        NodeList nodeList = document.getElementsByTagName("Dialog");
        int dialogCount = nodeList.getLength();

        logger.debug("Agent: {} is participating in {} dialogs at this moment.", getUserName(user), dialogCount);
        return dialogCount;
    }

    /**
     * "Latest" means the last non-empty id in document order. The result is "" when there are no
     * dialogs or none has an id.
     */
    public String getLatestDialogId(User user) throws IOException, SAXException, ParserConfigurationException {
        String id = "";

        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document document = executeGetRequest(user, requestEndpoint);

        NodeList nodeList = document.getElementsByTagName("Dialog");
        for (Element element : XmlUtilities.iterable(nodeList)) {
            final String dialogId = XmlUtilities.getValue(element, "id");

            if (StringUtils.isEmpty(dialogId)) {
                continue;
            }

            id = dialogId;
        }

        logger.info("Found latest dialog ID: {} for agent: {}.", id, getUserName(user));
        return id;
    }

    /**
     * Resolves which of the user's dialogs belongs to the call handle. It lists the user's dialog
     * IDs, loads the handle's dialog with the admin user, collects that dialog's participant
     * addresses, and returns the first dialog of the user whose participant set is the same. "" is
     * returned only when the user has no dialogs. Every later failure falls back to the last
     * dialog ID instead.
     */
    public String getDialogId(final User user, final FinesseCall callHandle) throws IOException, SAXException, ParserConfigurationException {
        String dialogIdToReturn = "";

        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document dialogsDocument = executeGetRequest(user, requestEndpoint);

        NodeList dialogsNodeList = dialogsDocument.getElementsByTagName(DIALOG_ENDPOINT);
        List<String> dialogIdList = createDialogIdList(dialogsNodeList);

        if (CollectionUtils.isEmpty(dialogIdList)) {
            logger.error("There are no dialogs for provided user: {}, cannot proceed with finding correct dialog ID.", getUserName(user));
            return dialogIdToReturn;
        }

        // This fallback is the last ID in document order, the same one getLatestDialogId would
        // pick. Every early return below uses it.
        String latestDialogId = dialogIdList.get(dialogIdList.size() - 1);

        if (adminUser == null) {
            logger.error("Admin user object is null, cannot proceed with finding correct dialog ID for user: {}.", getUserName(user));
            return latestDialogId;
        }

        if (callHandle == null || StringUtils.isEmpty(callHandle.getId())) {
            logger.error("Call handle object is null or there is no call ID value, cannot proceed with finding correct " +
                    "dialog ID for user: {}.", getUserName(user));
            return latestDialogId;
        }

        String callHandleCallId = callHandle.getId();

        // The call handle ID is used as a dialog ID here and fetched with the admin's credentials,
        // not the agent's. getDialog returns null when the dialog has no usable participants or
        // lacks from and to addresses.
        FinesseCall dialogBasedOnCallHandleCallId = getDialog(adminUser, callHandleCallId);
        if (dialogBasedOnCallHandleCallId == null) {
            logger.error("Cannot retrieve dialog properties using call ID from call handle and admin user. Cannot " +
                    "proceed with finding correct dialog ID for user: {}.", getUserName(user));
            return latestDialogId;
        }

        Set<String> partsAddressesFromDialogBasedOnCallHandleCallId = getPartsAddressesBasedOnCallHandleCallId(dialogBasedOnCallHandleCallId);
        if (CollectionUtils.isEmpty(partsAddressesFromDialogBasedOnCallHandleCallId)) {
            logger.error("Cannot retrieve participants from dialog based on call handle call ID. Cannot proceed with " +
                    "finding correct dialog ID for user: {}.", getUserName(user));
            return latestDialogId;
        }

        dialogIdToReturn = findDialogIdByMatchingPartsLists(user, dialogIdList, partsAddressesFromDialogBasedOnCallHandleCallId);
        // Reaching this line means no dialog of the user had exactly the same participant set, so
        // the last dialog ID is returned instead of "".
        if (CollectionUtils.isNotEmpty(dialogIdList) && StringUtils.isEmpty((dialogIdToReturn))) {
            logger.debug("As correct dialog ID value has not been found for user: {} assigning last ID from list: {}.", getUserName(user), latestDialogId);
            return latestDialogId;
        }

        logger.debug("Returning dialog ID: {} for user: {}.", dialogIdToReturn, getUserName(user));
        return dialogIdToReturn;
    }

    /**
     * Makes one GET per dialog ID, in list order, and stops at the first exact match. Dialogs
     * whose participants cannot be read are skipped. The result is "" when nothing matches.
     */
    public String findDialogIdByMatchingPartsLists(User user, List<String> dialogIdList,
            Set<String> partsAddressesFromDialogBasedOnCallHandleCallId)
            throws ParserConfigurationException, IOException, SAXException {
        String dialogIdToBeReturned = "";
        for (String dialogId: dialogIdList) {
            Set<String> partsAddressesBasedOnDialogApi = getPartsAddressesBasedOnDialogApi(user, dialogId);
            if (CollectionUtils.isEmpty(partsAddressesBasedOnDialogApi)) {
                logger.debug("Cannot retrieve participant addresses for user: {} using following dialog ID: {}. " +
                                "Moving to the next one.", getUserName(user), dialogId);
                continue;
            }

            logger.debug("Comparing participant addresses based on Dialog API: [{}] with participants from dialog " +
                            "based on call handle call ID: [{}] for user: {}.", String.join(", ",
                    partsAddressesBasedOnDialogApi), String.join(", ", partsAddressesFromDialogBasedOnCallHandleCallId),
                    getUserName(user));
            // Set equality ignores order: {1001, 2002} equals {2002, 1001}, but {1001, 2002} does
            // not equal {1001, 2002, 3003}, so a dialog with an extra participant never matches.
            boolean doParticipantListsMatch = partsAddressesBasedOnDialogApi.equals(partsAddressesFromDialogBasedOnCallHandleCallId);

            if (doParticipantListsMatch) {
                dialogIdToBeReturned = dialogId;
                logger.debug("Returning dialog ID: {} for user: {}, because participant addresses retrieved " +
                        "by call handle call ID are same as participant addresses retrieved from Dialog API.",
                        dialogIdToBeReturned, getUserName(user));
                break;
            }
        }
        return dialogIdToBeReturned;
    }

    /**
     * Only non-empty mediaAddress values are kept, and the HashSet merges duplicates. A failed GET
     * leaves the document null, and the first getElementsByTagName call then throws.
     */
    protected Set<String> getPartsAddressesBasedOnDialogApi(User user, String dialogId) throws ParserConfigurationException, IOException, SAXException {
        Set<String> participantAddressesBasedOnDialogApi = new HashSet<>();
        String requestEndpoint = concat(DIALOG_ENDPOINT, dialogId);
        Document dialogDocument = executeGetRequest(user, requestEndpoint);

        NodeList participantNodeList = dialogDocument.getElementsByTagName("Participant");
        for (Element element : XmlUtilities.iterable(participantNodeList)) {
            String mediaAddress = XmlUtilities.getValue(element, "mediaAddress");

            if (StringUtils.isNotEmpty(mediaAddress)) {
                logger.info("Participant with address: {} has been found in dialog: {} for user: {}.", mediaAddress, dialogId, getUserName(user));
                participantAddressesBasedOnDialogApi.add(mediaAddress);
            }
        }

        return participantAddressesBasedOnDialogApi;
    }

    /**
     * Returns an immutable empty list when there are no dialogs, so callers must not add to it.
     * Otherwise the list holds the IDs in document order.
     */
    public List<String> getDialogIdsList(final User user)
            throws IOException, SAXException, ParserConfigurationException {
        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document dialogsDocument = executeGetRequest(user, requestEndpoint);

        NodeList dialogsNodeList = dialogsDocument.getElementsByTagName(DIALOG_ENDPOINT);
        List<String> dialogIdList = createDialogIdList(dialogsNodeList);

        if (CollectionUtils.isEmpty(dialogIdList)) {
            logger.error("There are no dialogs for user: {}, cannot proceed with finding correct dialog ID.", getUserName(user));
            return Collections.emptyList();
        }

        return dialogIdList;
    }

    /**
     * A participant is kept only when both its mediaAddress and its state are non-empty.
     * State.valueOf throws IllegalArgumentException for a state text that is not exactly an enum
     * constant name. Other methods count the returned participants, so skipped entries change
     * those counts.
     */
    public Collection<FinesseParticipant> getParticipantsBasedOnDialogApi(User user, String dialogId)
            throws ParserConfigurationException, IOException, SAXException {
        Collection<FinesseParticipant> participantsBasedOnDialogApi = new ArrayList<>();
        String requestEndpoint = concat(DIALOG_ENDPOINT, dialogId);
        Document dialogDocument = executeGetRequest(user, requestEndpoint);

        NodeList participantNodeList = dialogDocument.getElementsByTagName("Participant");
        for (Element element : XmlUtilities.iterable(participantNodeList)) {
            String mediaAddress = XmlUtilities.getValue(element, "mediaAddress");
            String mediaAddressType = XmlUtilities.getValue(element, "mediaAddressType");
            String state = XmlUtilities.getValue(element, "state");
            String stateCause = XmlUtilities.getValue(element, "stateCause");

            if (StringUtils.isNotEmpty(mediaAddress) && StringUtils.isNotEmpty(state)) {
                FinesseParticipant participant = new FinesseParticipant.ParticipantBuilder(mediaAddress)
                        .mediaAddressType(mediaAddressType)
                        .state(FinesseParticipant.State.valueOf(state))
                        .stateCause(stateCause)
                        .build();
                logger.info("Retrieved participant with properties: [media address: {}, media address type: {}, " +
                        "state: {}, state cause: {}] for dialog: {} and user: {}.", mediaAddress, mediaAddressType,
                        state, stateCause, dialogId, getUserName(user));
                participantsBasedOnDialogApi.add(participant);
            }
        }

        return participantsBasedOnDialogApi;
    }

    /**
     * Uses two GETs of the same dialog: one here for the addresses and one inside
     * getParticipantsBasedOnDialogApi. It returns null when there are no participants or when any
     * Dialog element lacks a from or to address. With several Dialog elements, the last one
     * becomes the returned call.
     */
    protected FinesseCall getDialog(User user, String dialogId) throws ParserConfigurationException, IOException, SAXException {

        String requestEndpoint = concat(DIALOG_ENDPOINT, dialogId);
        Document dialogDocument = executeGetRequest(user, requestEndpoint);

        NodeList dialogPropertiesNodeList = dialogDocument.getElementsByTagName(DIALOG_ENDPOINT);

        Collection<FinesseParticipant> dialogParticipants = getParticipantsBasedOnDialogApi(user, dialogId);
        if (CollectionUtils.isEmpty(dialogParticipants)) {
            logger.error("There are no participants retrieved from dialog: {} - cannot proceed with creating CiscoFinesseCall " +
                    "object. Returning null.", dialogId);
            return null;
        }

        FinesseCall finesseCall = null;

        for (Element element : XmlUtilities.iterable(dialogPropertiesNodeList)) {
            String fromAddressNumber = XmlUtilities.getValue(element, "fromAddress");
            String toAddressNumber = XmlUtilities.getValue(element, "toAddress");

            if (StringUtils.isEmpty(fromAddressNumber) || StringUtils.isEmpty(toAddressNumber)) {
                logger.error("FromAddress number and/or toAddress number properties is/are empty - cannot proceed " +
                        "with creating CiscoFinesseCall object of dialog: {}. Returning null.", dialogId);
                return null;
            }

            finesseCall = new FinesseCall(fromAddressNumber, toAddressNumber, dialogParticipants);
            logger.info("Created CiscoFinesseCall object of dialog: {} using retrieved dialog properties: fromAddress number: {}, toAddress number: {}, " +
                            "dialog participants: [{}].", dialogId, fromAddressNumber, toAddressNumber,
                    dialogParticipants.stream().map(FinesseParticipant::getMediaAddress).collect(Collectors.joining(", ")));
        }

        return finesseCall;
    }

    /**
     * Builds one flat list in which positions 0–4 come from the Dialog element (id, secondaryId,
     * fromAddress, toAddress, state) and 5–7 from mediaProperties (DNIS, dialedNumber, callType).
     * The fixed indexes assume exactly one element of each kind contributes. If either helper
     * returns an empty list, get throws IndexOutOfBoundsException. CallState.valueOf and
     * CallType.valueOf throw on unknown text.
     */
    public FinesseDialogProperties getDialogProperties(User user, String dialogId)
            throws ParserConfigurationException, IOException, SAXException {

        String requestEndpoint = concat(DIALOG_ENDPOINT, dialogId);
        Document dialogDocument = executeGetRequest(user, requestEndpoint);

        NodeList dialogPropertiesNodeList = dialogDocument.getElementsByTagName(DIALOG_ENDPOINT);
        NodeList mediaPropertiesNodeList = dialogDocument.getElementsByTagName("mediaProperties");

        List<String> dialogPropertiesList = new ArrayList<>();

        dialogPropertiesList.addAll(addBasicDialogPropertiesToList(dialogPropertiesNodeList));
        dialogPropertiesList.addAll(addMediaPropertiesToList(mediaPropertiesNodeList));

        return new FinesseDialogProperties.FinesseDialogPropertiesBuilder()
                .buildDialogId(dialogPropertiesList.get(0))
                .buildSecondaryId(dialogPropertiesList.get(1))
                .buildFromAddressNumber(dialogPropertiesList.get(2))
                .buildToAddressNumber(dialogPropertiesList.get(3))
                .buildCallState(FinesseCallEvent.CallState.valueOf(dialogPropertiesList.get(4)))
                .buildDnisNumber(dialogPropertiesList.get(5))
                .buildDialedNumber(dialogPropertiesList.get(6))
                .buildCallType(FinesseMediaProperties.CallType.valueOf(dialogPropertiesList.get(7)))
                .build();
    }

    /**
     * Returns [DNIS, dialedNumber, callType] for each mediaProperties element.
     * getChildCallDialogIdBasedOnConfCtrlData reads index 2 as the call type. A missing dialed
     * number or call type on any element returns an empty list, while DNIS may be empty.
     */
    public List<String> getMediaPropertiesList(User user, String dialogId)
            throws ParserConfigurationException, IOException, SAXException {

        String requestEndpoint = concat(DIALOG_ENDPOINT, dialogId);
        Document dialogDocument = executeGetRequest(user, requestEndpoint);

        NodeList mediaPropertiesNodeList = dialogDocument.getElementsByTagName("mediaProperties");
        if (mediaPropertiesNodeList == null) {
            logger.debug("Cannot retrieve media properties of dialog: {} - cannot proceed with creating media " +
                    "properties list.", dialogId);
            return Collections.emptyList();
        }

        List<String> mediaPropertiesList = new ArrayList<>();

        for (Element element : XmlUtilities.iterable(mediaPropertiesNodeList)) {
            String dnisNumber = XmlUtilities.getValue(element, "DNIS");
            String dialedNumber = XmlUtilities.getValue(element, "dialedNumber");
            String callType = XmlUtilities.getValue(element, "callType");

            if (StringUtils.isEmpty(dialedNumber)) {
                logger.error("Dialed number property of dialog: {} is empty - cannot proceed with creating media " +
                        "properties list.", dialogId);
                return Collections.emptyList();
            }

            if (StringUtils.isEmpty(callType)) {
                logger.error("Call type property of dialog: {} is empty - cannot proceed with creating media " +
                        "properties list.", dialogId);
                return Collections.emptyList();
            }

            mediaPropertiesList.add(dnisNumber);
            mediaPropertiesList.add(dialedNumber);
            mediaPropertiesList.add(callType);

            logger.info("Returning media properties list of dialog: {} - DNIS number: {}, dialed number: {}, callType: {}."
                    , dialogId, dnisNumber, dialedNumber, callType);
        }

        return mediaPropertiesList;
    }

    /**
     * Checks the same rules as getMediaPropertiesList but works on an already parsed node list. A
     * bad element discards everything collected so far by returning an empty list.
     */
    private List<String> addMediaPropertiesToList(NodeList mediaPropertiesNodeList) {
        List<String> mediaProperties = new ArrayList<>();

        for (Element element : XmlUtilities.iterable(mediaPropertiesNodeList)) {
            String dnisNumber = XmlUtilities.getValue(element, "DNIS");
            String dialedNumber = XmlUtilities.getValue(element, "dialedNumber");
            String callType = XmlUtilities.getValue(element, "callType");

            if (StringUtils.isEmpty(dialedNumber)) {
                logger.error("Dialed number property is empty - cannot proceed with creating media " +
                        "properties list.");
                return Collections.emptyList();
            }

            if (StringUtils.isEmpty(callType)) {
                logger.error("Call type property is empty - cannot proceed with creating media " +
                        "properties list.");
                return Collections.emptyList();
            }

            mediaProperties.add(dnisNumber);
            mediaProperties.add(dialedNumber);
            mediaProperties.add(callType);

            logger.info("Created media properties list with following dialog properties: " +
                    "DNIS number: {}, dialed number: {}, callType: {}.", dnisNumber, dialedNumber, callType);
        }

        return mediaProperties;
    }

    /**
     * Adds five entries per Dialog element, in the order getDialogProperties indexes them. The
     * call state is read with getLastValue, not getValue, because the Dialog element also holds
     * participant state elements.
     */
    private List<String> addBasicDialogPropertiesToList(NodeList dialogPropertiesNodeList) {
        List<String> dialogProperties = new ArrayList<>();

        for (Element element : XmlUtilities.iterable(dialogPropertiesNodeList)) {
            String dialogId = XmlUtilities.getValue(element, "id");
            String secondaryId = XmlUtilities.getValue(element, "secondaryId");
            String fromAddressNumber = XmlUtilities.getValue(element, "fromAddress");
            String toAddressNumber = XmlUtilities.getValue(element, "toAddress");
            String callState = XmlUtilities.getLastValue(element, "state");

            if (StringUtils.isEmpty(dialogId) || StringUtils.isEmpty(fromAddressNumber) ||
                    StringUtils.isEmpty(toAddressNumber) || StringUtils.isEmpty(callState)) {
                logger.error("Dialog ID, fromAddress number, toAddress number and/or call state properties " +
                        "is/are empty - cannot proceed with creating basic dialog properties list.");
                return Collections.emptyList();
            }

            // Replacing null with "" keeps position 1 filled, so the fixed indexes 2–4 that
            // getDialogProperties reads stay aligned.
            if (secondaryId == null) {
                logger.debug("There is no secondary ID property. Setting it's value to empty string in " +
                        "basic dialog properties list.");
                secondaryId = "";
            }

            dialogProperties.add(dialogId);
            dialogProperties.add(secondaryId);
            dialogProperties.add(fromAddressNumber);
            dialogProperties.add(toAddressNumber);
            dialogProperties.add(callState);

            logger.info("Created basic dialog properties list: dialog ID: {}, secondary dialog ID: {}, fromAddress number: {}, " +
                            "toAddress number: {}, call state: {}.", dialogId, secondaryId, fromAddressNumber,
                    toAddressNumber, callState);
        }

        return dialogProperties;
    }

    /**
     * Searches the given agent's dialogs, using the admin's credentials, for a conference whose
     * secondary ID is the child dialog. null means the search could not run or hit an unreadable
     * dialog, and "" means it ran and found no parent. Each candidate costs three GETs: two for
     * participants and one for properties.
     */
    public String getParentCallDialogIdBasedOnChildCall(String childCallDialogId, String agentUsername)
            throws ParserConfigurationException, IOException, SAXException {
        String parentCallDialogId = "";

        String requestEndpoint = concat(USER_ENDPOINT, agentUsername, DIALOGS_ENDPOINT);
        Document dialogDocument = executeGetRequest(adminUser, requestEndpoint);

        if (dialogDocument == null) {
            logger.debug("Dialog document is empty. Cannot proceed with retrieving parent call dialog ID based " +
                    "on child call dialog ID: {}.", childCallDialogId);
            return null;
        }

        NodeList dialogsNodeList = dialogDocument.getElementsByTagName(DIALOG_ENDPOINT);
        if (dialogsNodeList == null) {
            logger.debug("Dialog node list is empty. Cannot proceed with retrieving parent call dialog ID based " +
                    "on child call dialog ID: {}.", childCallDialogId);
            return null;
        }

        List<String> dialogIdsList = createDialogIdList(dialogsNodeList);

        for (String dialogId : dialogIdsList) {
            Collection<FinesseParticipant> fetchedDialogParts = getParticipantsBasedOnDialogApi(adminUser, dialogId);
            FinesseDialogProperties fetchedDialogProperties = getDialogProperties(adminUser, dialogId);

            // A dialog with no readable participants ends the whole search with null instead of
            // moving on to the next dialog.
            if (CollectionUtils.isEmpty(fetchedDialogParts)) {
                logger.debug("Cannot retrieve participants of dialog with ID: {}. Cannot proceed with retrieving " +
                        "parent call dialog ID based on child call dialog ID: {}.", dialogId, childCallDialogId);
                return null;
            }
            if (fetchedDialogProperties == null) {
                logger.debug("Cannot retrieve dialog properties of dialog with ID: {}. Cannot proceed with retrieving " +
                        "parent call dialog ID based on child call dialog ID: {}.", dialogId, childCallDialogId);
                return null;
            }

            String secondaryDialogId = fetchedDialogProperties.getSecondaryDialogId();
            FinesseMediaProperties.CallType fetchedDialogCallType = fetchedDialogProperties.getCallType();

            // the scenario when parent call dialog ID needs to be returned.
            if (fetchedDialogParts.size() == 3 && secondaryDialogId.equals(childCallDialogId)
                    && fetchedDialogCallType.equals(FinesseMediaProperties.CallType.CONFERENCE)) {
                parentCallDialogId = fetchedDialogProperties.getDialogId();
                logger.debug("Parent conference dialog with ID: {}, with child dialog ID: {}, has been found.",
                        dialogId, secondaryDialogId);
                break;
            }
        }

        return parentCallDialogId;
    }

    /**
     * Searches the controller's own dialogs, with the controller's credentials, for the original
     * call that a consult leg came from. The dialog must have two participants and be ACTIVE, must
     * not be of type CONSULT, must have the controller HELD and the other party ACTIVE or HELD,
     * and must not contain the consult target. It returns null on unreadable data and "" when
     * nothing matches.
     */
    public String getParentCallDialogIdBasedOnDialogProps(User conferenceController, String consultCallTargetAddress)
            throws ParserConfigurationException, IOException, SAXException {
        String parentCallDialogId = "";

        String requestEndpoint = concat(USER_ENDPOINT, getUserID(conferenceController), DIALOGS_ENDPOINT);
        Document dialogDocument = executeGetRequest(conferenceController, requestEndpoint);

        if (dialogDocument == null) {
            logger.debug("Dialog document is empty. Cannot proceed with retrieving parent call dialog ID based " +
                    "on dialog properties.");
            return null;
        }

        NodeList dialogsNodeList = dialogDocument.getElementsByTagName(DIALOG_ENDPOINT);
        if (dialogsNodeList == null) {
            logger.debug("Dialog node list is empty. Cannot proceed with retrieving parent call dialog ID based " +
                    "on dialog properties.");
            return null;
        }

        List<String> dialogIdsList = createDialogIdList(dialogsNodeList);

        for (String dialogId : dialogIdsList) {
            Collection<FinesseParticipant> fetchedDialogParts = getParticipantsBasedOnDialogApi(conferenceController, dialogId);
            FinesseDialogProperties fetchedDialogProperties = getDialogProperties(conferenceController, dialogId);

            if (CollectionUtils.isEmpty(fetchedDialogParts)) {
                logger.debug("Cannot retrieve participants of dialog with ID: {}. Cannot proceed with retrieving " +
                        "parent call dialog ID based on dialog properties.", dialogId);
                return null;
            }
            if (fetchedDialogProperties == null) {
                logger.debug("Cannot retrieve dialog properties of dialog with ID: {}. Cannot proceed with retrieving " +
                        "parent call dialog ID based on dialog properties.", dialogId);
                return null;
            }

            FinesseMediaProperties.CallType fetchedDialogCallType = fetchedDialogProperties.getCallType();
            if (fetchedDialogCallType == null) {
                logger.debug("Cannot retrieve dialog call type of dialog with ID: {}. Cannot proceed with retrieving " +
                        "parent call dialog ID based on dialog properties.", dialogId);
                return null;
            }

            FinesseCallEvent.CallState fetchedDialogCallState = fetchedDialogProperties.getCallState();
            if (fetchedDialogCallState == null) {
                logger.debug("Cannot retrieve dialog call state of dialog with ID: {}. Cannot proceed with retrieving " +
                        "parent call dialog ID based on dialog properties.", dialogId);
                return null;
            }

            // the scenario when parent call dialog ID needs to be returned.
            String conferenceControllerAddress = conferenceController.getExtensions(0).getNumber();
            // allMatch is true on an empty stream, so this check also passes when the controller's
            // address is not among the participants at all.
            boolean isConferenceControllerInHeldState = fetchedDialogParts.stream()
                    .filter(p -> p.getMediaAddress().equals(conferenceControllerAddress))
                    .map(FinesseParticipant::getState)
                    .allMatch(s -> s.equals(FinesseParticipant.State.HELD));
            boolean isThirdPartyInActiveOrHeldState = fetchedDialogParts.stream()
                    .filter(p -> !p.getMediaAddress().equals(conferenceControllerAddress))
                    .map(FinesseParticipant::getState)
                    .allMatch(s -> s.equals(FinesseParticipant.State.ACTIVE) || s.equals(FinesseParticipant.State.HELD));
            boolean isConsultCallTargetNotPresentInDialog = fetchedDialogParts.stream()
                    .map(FinesseParticipant::getMediaAddress)
                    .noneMatch(a -> a.equals(consultCallTargetAddress));
            // Example: participants 1001 (controller, HELD) and 2002 (ACTIVE), dialog state
            // ACTIVE, type not CONSULT, and consult target 3003 absent. All conditions hold, so
            // this dialog's ID is returned.
            if (fetchedDialogParts.size() == 2 && fetchedDialogCallState.equals(FinesseCallEvent.CallState.ACTIVE)
                    && !fetchedDialogCallType.equals(FinesseMediaProperties.CallType.CONSULT)
                    && isConferenceControllerInHeldState && isThirdPartyInActiveOrHeldState
                    && isConsultCallTargetNotPresentInDialog) {
                parentCallDialogId = fetchedDialogProperties.getDialogId();
                logger.debug("Parent conference dialog with ID: {} has been found.", dialogId);
                break;
            }
        }

        return parentCallDialogId;
    }

    /**
     * Returns an empty, mutable set for a null call or one without participants. Otherwise the
     * addresses are collected into a set, so duplicates merge and order is lost, which matches the
     * set comparison in findDialogIdByMatchingPartsLists.
     */
    protected Set<String> getPartsAddressesBasedOnCallHandleCallId(FinesseCall dialogBasedOnCallHandleCallId) {
        Set<String> participantAddresses = new HashSet<>();

        if (dialogBasedOnCallHandleCallId == null) {
            logger.error("Dialog object based on call handle call ID is null - cannot proceed with retrieving " +
                    "participant addresses based on call handle call ID.");
            return participantAddresses;
        }

        Collection<FinesseParticipant> participants = dialogBasedOnCallHandleCallId.getParticipants();
        if (CollectionUtils.isEmpty(participants)) {
            logger.error("There are no participants in provided dialog object - cannot proceed with retrieving " +
                    "participant addresses based on call handle call ID.");
            return participantAddresses;
        }

        participantAddresses = participants.stream()
                .map(FinesseParticipant::getMediaAddress)
                .collect(Collectors.toSet());

        return participantAddresses;
    }

    /**
     * Keeps document order and duplicates, and skips elements with an empty id. Several callers
     * read the last entry as the "latest" dialog.
     */
    protected List<String> createDialogIdList(NodeList dialogsNodeList) {
        List<String> dialogIdsList = new ArrayList<>();

        for (Element element : XmlUtilities.iterable(dialogsNodeList)) {
            String nodeDialogId = XmlUtilities.getValue(element, "id");

            if (StringUtils.isEmpty(nodeDialogId)) {
                continue;
            }
            dialogIdsList.add(nodeDialogId);
        }

        logger.info("Returning list with following dialog IDs: {}.", String.join(", ", dialogIdsList));
        return dialogIdsList;
    }

    /**
     * The call handle is dereferenced before any check, so it must not be null. When its ID is one
     * of the user's current dialog IDs it is used as is. Otherwise getDialogId's result is used,
     * which may be "" when the user has no dialogs.
     */
    protected String getCallIdForRequest(final User user, final FinesseCall callHandle) throws IOException, ParserConfigurationException, SAXException {
        String callId = callHandle.getId();

        if (!isUsersDialog(user, callId)) {
            callId = getDialogId(user, callHandle);
            logger.debug("Call ID from call handle ({}) is not equal to dialog ID ({}), overwriting call ID value by dialog ID.",
                    callHandle.getId(), callId);
        } else {
            logger.debug("Call ID from call handle ({}) exists for user: {} - using this call ID.",
                    callHandle.getId(), getUserName(user));
        }

        logger.debug("Returning call ID: {}.", callId);
        return callId;
    }

    /**
     * Exact string match against each of the user's dialog IDs. A null or unknown ID, or a user
     * with no dialogs, gives false. For example, "7" against ["5", "7"] is true.
     */
    protected boolean isUsersDialog(User user, String callIdFromCallHandle) throws ParserConfigurationException, IOException, SAXException {
        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document document = executeGetRequest(user, requestEndpoint);
        NodeList dialogsNodeList = document.getElementsByTagName(DIALOG_ENDPOINT);

        List<String> dialogIdList = createDialogIdList(dialogsNodeList);

        if (CollectionUtils.isEmpty(dialogIdList)) {
            logger.error("There are no dialogs for provided user: {}, cannot proceed with checking if user is participant of dialog: {}.",
                    getUserName(user), callIdFromCallHandle);
            return false;
        }

        boolean doDialogIdsMatch = false;

        for (String dialogIdFromList: dialogIdList) {
            doDialogIdsMatch = dialogIdFromList.equals(callIdFromCallHandle);

            if (doDialogIdsMatch) {
                logger.debug("Returning true, because call ID: {} retrieved from call handle matches one of dialog IDs for user: {}."
                        , callIdFromCallHandle, getUserName(user));
                break;
            }
        }
        return doDialogIdsMatch;
    }

    /**
     * Picks the first non-empty id in document order, unlike getLatestDialogId, which keeps the
     * last. If no element has an id, it returns the last element's empty value, and "" when there
     * are no dialogs.
     */
    public String getDialogIdForWarmTransferAndConference(User user) throws IOException, SAXException, ParserConfigurationException {
        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document document = executeGetRequest(user, requestEndpoint);

        NodeList nodeList = document.getElementsByTagName(DIALOG_ENDPOINT);
        int dialogCount = nodeList.getLength();

        String dialogId = "";
        for (Element element : XmlUtilities.iterable(nodeList)) {
            dialogId = XmlUtilities.getValue(element, "id");

            if (StringUtils.isNotEmpty(dialogId)) {
              break;
            }
        }

        logger.debug("Returning dialog ID: {} as first of {} dialogs for user: {}.", dialogId, dialogCount, getUserName(user));

        return dialogId;
    }

    /**
     * A dialog is the child when the last path segment of its associatedDialogUri equals the
     * parent ID. For example, ".../Dialog/123" gives "123".
     */
    public String getChildCallDialogIdBasedOnParentCallDialogId(User user, String parentCallDialogId)
            throws IOException, SAXException, ParserConfigurationException {
        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document document = executeGetRequest(user, requestEndpoint);

        NodeList nodeList = document.getElementsByTagName(DIALOG_ENDPOINT);

        String childCallDialogId = "";
        for (Element element : XmlUtilities.iterable(nodeList)) {
            String dialogId = XmlUtilities.getValue(element, "id");
            String associatedDialogUri = XmlUtilities.getValue(element, "associatedDialogUri");

            if (StringUtils.isEmpty(associatedDialogUri)) {
                continue;
            }

            String associatedDialogId = associatedDialogUri.substring(associatedDialogUri.lastIndexOf("/") + 1);

            // A non-numeric segment, including "" from a URI ending in "/", stops the whole
            // search, and "" is returned without checking the remaining dialogs.
            if (!StringUtils.isNumeric(associatedDialogId)) {
                logger.debug("Associated dialog ID value is incorrect. Cannot proceed with retrieving child " +
                        "call dialog ID based on parent call dialog ID: {}.", parentCallDialogId);
                break;
            } else if (associatedDialogId.equals(parentCallDialogId)) {
                childCallDialogId = dialogId;
                logger.debug("Child call dialog ID: {} has been found as it has parent call: {} " +
                        "as associated dialog.", childCallDialogId, parentCallDialogId);
                break;
            }
        }

        return childCallDialogId;
    }

    /**
     * The child leg is the first of the user's dialogs that has exactly two participants, both
     * ACTIVE, and call type CONSULT. Each candidate costs two extra GETs. Only participants with
     * an address and a state are counted, as filtered in getParticipantsBasedOnDialogApi.
     */
    public String getChildCallDialogIdBasedOnConfCtrlData(User user)
            throws IOException, SAXException, ParserConfigurationException {
        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document document = executeGetRequest(user, requestEndpoint);

        NodeList dialogNodeList = document.getElementsByTagName(DIALOG_ENDPOINT);

        String childCallDialogId = "";
        if (dialogNodeList == null) {
            logger.debug("Dialog node list object is null. Cannot proceed with retrieving child call dialog ID " +
                    "based on conference controller data for user: {}.", getUserName(user));
            return childCallDialogId;
        }

        for (Element element : XmlUtilities.iterable(dialogNodeList)) {
            String dialogId = XmlUtilities.getValue(element, "id");

            if (StringUtils.isEmpty(dialogId)) {
                logger.debug("There is no dialog ID value. Cannot proceed with retrieving child call dialog ID " +
                        "based on conference controller data for user: {}.", getUserName(user));
                continue;
            }

            Collection<FinesseParticipant> participants = getParticipantsBasedOnDialogApi(user, dialogId);
            if (participants.size() != 2) {
                logger.debug("In dialog with ID: {} there are no two active participants. Participants count: {}. " +
                        "Checking next dialog.", dialogId, participants.size());
                continue;
            }

            boolean areBothParticipantsActive = participants.stream()
                    .map(FinesseParticipant::getState)
                    .allMatch(s -> s.equals(FinesseParticipant.State.ACTIVE));
            if (!areBothParticipantsActive) {
                logger.debug("In dialog with ID: {} at least one of participants is in state other than ACTIVE. " +
                        "Checking next dialog.", dialogId);
                continue;
            }

            List<String> mediaPropertiesList = getMediaPropertiesList(user, dialogId);
            if (CollectionUtils.isEmpty(mediaPropertiesList)) {
                logger.debug("Media properties list is empty. Cannot proceed with retrieving child call dialog ID " +
                        "based on conference controller data for user: {}.", getUserName(user));
                continue;
            }

            // Index 2 is the callType of the first mediaProperties element, because
            // getMediaPropertiesList appends DNIS, dialedNumber and callType in that order.
            String callType = mediaPropertiesList.get(2);
            if (StringUtils.isEmpty(callType)) {
                logger.debug("There is no call type value. Cannot proceed with retrieving child call dialog ID " +
                        "based on conference controller data for user: {}.", getUserName(user));
                continue;
            }

            if (callType.equals(FinesseMediaProperties.CallType.CONSULT.toString())) {
                childCallDialogId = dialogId;
                logger.debug("Child call dialog ID: {} has been estimated as dialog has two active participants " +
                        "and call type is CONSULT.", childCallDialogId);
                break;
            } else {
                logger.debug("In dialog with ID: {} call type is other than CONSULT - call type: {}. Checking next dialog.",
                        dialogId, callType);
            }
        }

        logger.debug("Returning child call dialog ID: {} for user: {}.", childCallDialogId, getUserName(user));
        return childCallDialogId;
    }

    /**
     * Returns the last non-empty secondaryId in document order, or "" when no dialog has one. An
     * exception while reading an element's secondaryId is logged, and the loop moves on.
     */
    public String getSecondaryDialogId(User user) throws IOException, SAXException, ParserConfigurationException {
        String id = "";
        String secondaryDialogId = "";

        String requestEndpoint = concat(USER_ENDPOINT, getUserID(user), DIALOGS_ENDPOINT);
        final Document document = executeGetRequest(user, requestEndpoint);

        NodeList nodeList = document.getElementsByTagName(DIALOG_ENDPOINT);
        for (Element element : XmlUtilities.iterable(nodeList)) {
            try {
                secondaryDialogId = XmlUtilities.getValue(element, "secondaryId");
            } catch (Exception e) {
                logger.debug("There is no secondary ID property. Returning empty string for user: {}.", getUserName(user));
            }

            if (StringUtils.isEmpty(secondaryDialogId)) {
                continue;
            }

            id = secondaryDialogId;
        }

        logger.debug("Returning secondary dialog ID: {} for user: {}.", id, getUserName(user));
        return id;
    }

    /**
     * Candidate order is the handle's ID first, then the dialog ID that getCallIdForRequest
     * resolves, then the secondary ID. Duplicates and empty values are dropped. For example,
     * handle "7", resolved "7" and secondary "9" give ["7", "9"]. The handle must not be null,
     * because getCallIdForRequest reads its ID.
     */
    private Collection<String> fillDefaultCallIdList(User user, FinesseCall callHandle) throws IOException, ParserConfigurationException, SAXException {
        Collection<String> callIdList = new ArrayList<>();

        addCallHandleCallId(callHandle, callIdList);

        addDefaultDialogCallId(user, callHandle, callIdList);

        addDialogSecondaryCallId(user, callIdList);

        return callIdList;
    }

    /**
     * Here the first dialog ID comes ahead of the handle's ID, and the secondary ID comes last.
     * Each is added only if it is non-empty and not already present.
     */
    private Collection<String> fillCallIdListForWarmTransferAndConference(User user, FinesseCall callHandle) throws IOException, ParserConfigurationException, SAXException {
        Collection<String> callIdList = new ArrayList<>();

        addDialogCallIdForWarmTransferAndConference(user, callIdList);

        addCallHandleCallId(callHandle, callIdList);

        addDialogSecondaryCallId(user, callIdList);

        return callIdList;
    }

    /**
     * A null handle adds nothing. The contains check keeps each ID in the list only once.
     */
    private void addCallHandleCallId(FinesseCall callHandle, Collection<String> callIdList) {
        String callHandleCallId = "";
        if (callHandle != null) {
            callHandleCallId = callHandle.getId();
        }

        if (!callIdList.contains(callHandleCallId) && StringUtils.isNotEmpty(callHandleCallId)) {
            callIdList.add(callHandleCallId);
        }
    }

    /**
     * Resolving the ID here may make several GETs through getCallIdForRequest and getDialogId,
     * which may end in participant matching.
     */
    private void addDefaultDialogCallId(User user, FinesseCall callHandle, Collection<String> callIdList) throws IOException, SAXException, ParserConfigurationException {
        String dialogCallId = getCallIdForRequest(user, callHandle);

        if (!callIdList.contains(dialogCallId) && StringUtils.isNotEmpty(dialogCallId)) {
            callIdList.add(dialogCallId);
        }
    }

    private void addDialogCallIdForWarmTransferAndConference(User user, Collection<String> callIdList) throws IOException, SAXException, ParserConfigurationException {
        String dialogCallId = getDialogIdForWarmTransferAndConference(user);

        if (!callIdList.contains(dialogCallId) && StringUtils.isNotEmpty(dialogCallId)) {
            callIdList.add(dialogCallId);
        }
    }

    private void addDialogSecondaryCallId(User user, Collection<String> callIdList) throws IOException, SAXException, ParserConfigurationException {
        String dialogSecondaryCallId = getSecondaryDialogId(user);

        if (!callIdList.contains(dialogSecondaryCallId) && StringUtils.isNotEmpty(dialogSecondaryCallId)) {
            callIdList.add(dialogSecondaryCallId);
        }
    }

    /**
     * Lists all users with the given (admin) user's credentials. The users built here carry no
     * password or extension. The log line for this endpoint leaves out the response body.
     */
    public Collection<User> getUsers(final User adminUser) throws Exception {
        Collection<User> users = new ArrayList<>();

        final Document document = executeGetRequest(adminUser, USERS_ENDPOINT);

        NodeList nodeList = document.getElementsByTagName(USER_ENDPOINT);
        for (Element element : XmlUtilities.iterable(nodeList)) {
            User.Builder builder = User.newBuilder();

            builder.setUsername(XmlUtilities.getValue(element, "loginName"));
            builder.setFirstName(XmlUtilities.getValue(element, "firstName"));
            builder.setLastName(XmlUtilities.getValue(element, "lastName"));
            builder.setId(XmlUtilities.getValue(element, "loginId"));

            setUserTeamIdAndName(builder, element);

            setUserSkillId(builder, element);

            UserStatus.Builder statusBuilder = UserStatus.newBuilder();
            statusBuilder.setStatus(XmlUtilities.getValue(element, "state"));
            builder.setStatus(statusBuilder.build());

            User user = builder.build();
            users.add(user);
        }

        return users;
    }

    /**
     * Collects the extension of every user in the Users list, not only the given user's. Users
     * without an extension are skipped, and duplicate numbers are kept.
     */
    public Collection<Extension> getExtensions(User user) throws Exception {
        Collection<Extension> extensions = new ArrayList<>();

        final Document document = executeGetRequest(user, USERS_ENDPOINT);

        NodeList nodeList = document.getElementsByTagName(USER_ENDPOINT);
        for (Element element : XmlUtilities.iterable(nodeList)) {
            String extensionNr = XmlUtilities.getValue(element, "extension");

            if (StringUtils.isEmpty(extensionNr)) {
                continue;
            }

            Extension.Builder extensionBuilder = Extension.newBuilder();
            extensionBuilder.setNumber(extensionNr);

            logger.info("Adding extension: {} to extension list for user: {}.", extensionNr, getUserName(user));

            extensions.add(extensionBuilder.build());
        }

        return extensions;
    }

    /**
     * The path uses the username directly. If executePutRequest rejects the response, it throws
     * WebApplicationException, so the success line is logged only after an ACCEPTED reply.
     */
    public void loginUser(final String username, final String password, final String number) throws Exception {
        logger.info("Logging in agent with username: {} and extension: {}.", username, number);
        String payload = "<User>"
                + "   <state>" + LOGIN_OPERATION + "</state>"
                + "   <extension>" + number + "</extension>"
                + "</User>";

        String requestEndpoint = concat(USER_ENDPOINT, username);

        executePutRequest(requestEndpoint, LOGIN_OPERATION, payload, username, password);
        logger.info("Successfully logged in agent with username: {} and extension: {}.", username, number);
    }

    /**
     * The user must have at least one extension, because index 0 is read. The path uses the
     * username through getUserID, and the payload comes from PayloadBuilder instead of the inline
     * template.
     */
    public void loginUser(final User user) {
        String userId = getUserID(user);
        String username = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();

        logger.info("Logging in agent with user ID: {}, username: {} and extension: {}.", userId, username, extensionNr);
        String requestEndpoint = concat(USER_ENDPOINT, userId);

        executePutRequest(requestEndpoint, LOGIN_OPERATION,
                PayloadBuilder.getLoginPayload(extensionNr), username, user.getPassword());

        logger.info("Successfully logged in agent with user ID: {}, username: {} and extension: {}.", userId, username, extensionNr);
    }

    /**
     * Targets the user's id and falls back to the username when the id is empty. Without the
     * agent's password, it authenticates as the admin but still logs out the agent's path.
     */
    public void logoutUser(final User user, final User adminUser) throws ParserConfigurationException, SAXException, IOException {
        String userName = getUserName(user);
        String userId = user.getId();
        String password = user.getPassword();
        String extensionNr = user.getExtensions(0).getNumber();

        if (StringUtils.isEmpty(userId)) {
            userId = userName;
        }

        String authUserId = userId;
        if (StringUtils.isEmpty(password)) {
            // Without the agent's password the logout is sent with the admin's credentials.
            password = adminUser.getPassword();
            authUserId = getUserID(adminUser);
        }

        logger.info("Logging out agent with user ID: {}, username: {} and extension: {}.", userId, userName, extensionNr);
        // A rejected logout, whether UNAUTHORIZED or BAD_REQUEST, is logged as a warning and
        // swallowed, so the caller cannot tell it failed. Other exceptions still propagate.
        try {
            String requestEndpoint = concat(USER_ENDPOINT, userId);
            executePutRequest(requestEndpoint, LOGOUT_OPERATION, PayloadBuilder.getLogoutPayload(), authUserId, password);
        } catch (WebApplicationException exception) {
            logger.warn("Ignoring WebApplicationException for logout.");
        }
    }

    /**
     * Creates a dialog by POSTing to the user's Dialogs collection. Any reply other than ACCEPTED
     * throws PRECONDITION_FAILED.
     */
    public void originateCall(final User user, final String dialledNum) throws IOException, SAXException, ParserConfigurationException {
        String extensionNr = user.getExtensions(0).getNumber();
        String username = getUserID(user);

        logger.info("[ORIGINATE_CALL] Initiating call as: {} with extension: {}, target: {}.", getUserName(user),
                extensionNr, dialledNum);

        String requestEndpoint = concat(USER_ENDPOINT, username, DIALOGS_ENDPOINT);

        executePostRequest(user, ORIGINATE_CALL_OPERATION, requestEndpoint, getOriginatePayload(extensionNr, dialledNum));
    }

    /**
     * Makes a single attempt with the resolved dialog ID, and exceptions from resolution or from
     * the PUT reach the caller. The agent's own extension is the target address.
     */
    public void answerCall(final User user, final FinesseCall callHandle) throws ParserConfigurationException, SAXException, IOException {
        String userName = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();
        String callId = getCallIdForRequest(user, callHandle);

        logger.info("[ANSWER_CALL]: Answering dialog: {} as: {} with extension: {}."
                , callId, userName, extensionNr);
        String requestEndpoint = concat(DIALOG_ENDPOINT, callId);

        executePutRequest(requestEndpoint, ANSWER_CALL_OPERATION, getPayload(ANSWER_COMMAND, extensionNr),
                userName, user.getPassword());
    }

    /**
     * Same one-shot pattern as answerCall, with HOLD as the requested action.
     */
    public void holdCall(final User user, final FinesseCall callHandle) throws ParserConfigurationException, SAXException, IOException {
        String userName = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();
        String callId = getCallIdForRequest(user, callHandle);

        logger.info("[HOLD_CALL] Holding dialog: {} as: {} with extension: {}."
                , callId, userName, extensionNr);
        String requestEndpoint = concat(DIALOG_ENDPOINT, callId);

        executePutRequest(requestEndpoint, HOLD_CALL_OPERATION, getPayload(HOLD_COMMAND, extensionNr),
                userName, user.getPassword());
    }

    /**
     * Same one-shot pattern as answerCall, with RETRIEVE as the requested action.
     */
    public void retrieveCall(final User user, final FinesseCall callHandle) throws ParserConfigurationException, SAXException, IOException {

        String userName = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();
        String callId = getCallIdForRequest(user, callHandle);

        logger.info("[RETRIEVE_CALL] Retrieving dialog: {} as: {} with extension: {}."
                , callId, userName, extensionNr);
        String requestEndpoint = concat(DIALOG_ENDPOINT, callId);

        executePutRequest(requestEndpoint, RETRIEVE_CALL_OPERATION, getPayload(RETRIEVE_COMMAND, extensionNr),
                userName, user.getPassword());
    }

    public void hangupCall(final User user, final FinesseCall callHandle) throws IOException, ParserConfigurationException, SAXException {

        // the call handle's call ID may be invalid, so the dialog ID and the secondary call ID are tried as well
        Collection<String> callIdList = fillDefaultCallIdList(user, callHandle);

        // Tried in the order fillDefaultCallIdList produced. This method returns normally even
        // when every ID fails.
        hangupCallWithGivenCallIds(user, callIdList);
    }

    /**
     * For each ID it sends DROP, then checks with a GET whether the dialog is gone, and returns on
     * the first ID whose dialog is reported as not found. Any Throwable, such as a rejected PUT,
     * is logged and the next ID is tried. Example: for ["7", "9"], if dialog 7 still exists after
     * its DROP, 9 is dropped, and the method returns once Dialog/9 reports Not Found.
     */
    private void hangupCallWithGivenCallIds(final User user, Collection<String> callIdList) {
        String userName = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();

        for (String callId : callIdList) {
            try {
                logger.info("[HANGUP_CALL] Hanging up dialog: {} as: {} with extension: {}."
                        , callId, userName, extensionNr);
                String requestEndpoint = concat(DIALOG_ENDPOINT, callId);

                executePutRequest(requestEndpoint, HANGUP_CALL_OPERATION, getPayload(DROP_COMMAND, extensionNr),
                        userName, user.getPassword());
                // stop only once the dialog is gone, otherwise the next call ID is tried

                boolean isDialogNotFound = isDialogNotFound(user, callId);
                // If the dialog still exists after an accepted DROP, the loop moves on and sends
                // DROP for the next candidate ID as well.
                if (!isDialogNotFound) {
                    continue;
                }

                logger.debug("[HANGUP_CALL] Call has been ended using call ID: {}."
                        , callId);
                return;
            } catch (Throwable e) {
                logger.debug("Hanging up call process failed because of invalid call ID: {}. Retrying using next available dialog ID.", callId);
            }
        }
    }

    /**
     * Depends on executeGetRequest parsing the NOT_FOUND body, which holds the ApiError. When the
     * dialog still exists there is no ApiError, the value is "", and the method returns false. Any
     * other failed GET yields a null document and throws, which hangupCallWithGivenCallIds
     * catches.
     */
    private boolean isDialogNotFound(final User user, String callId) throws IOException, ParserConfigurationException, SAXException {
        String requestEndpoint = concat(DIALOG_ENDPOINT, callId);
        final Document document = executeGetRequest(user, requestEndpoint);

        NodeList errorNodeList = document.getElementsByTagName("ApiError");
        String errorMessage = getElementFromNodeList(errorNodeList, "ErrorType");

        return errorMessage.equals(DIALOG_NOT_FOUND_TYPE);
    }

    public void consultCallOnly(final User user, final FinesseCall callHandle, final String extensionTo) throws ParserConfigurationException, SAXException, IOException {

        Collection<String> callIdList = fillDefaultCallIdList(user, callHandle);

        consultCallWithGivenCallIds(user, callIdList, extensionTo);
    }

    /**
     * Unlike hangup, the loop does not stop after an accepted request: a consult PUT is sent for
     * every ID in the list. Each failure is logged and swallowed, so nothing reaches the caller.
     */
    private void consultCallWithGivenCallIds(User user, Collection<String> callIdList, final String extensionTo) {
        String username = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();

        for (String callId : callIdList) {
            try {
                logger.info("[CONSULT_CALL] Creating consult call for dialog: {} as: {} with extension: {}.", callId,
                        username, extensionNr);
                String requestEndpoint = concat(DIALOG_ENDPOINT, callId);
                executePutRequest(requestEndpoint, CONSULT_CALL_OPERATION,
                        PayloadBuilder.getConsultCallPayload(extensionNr, extensionTo),
                        username, user.getPassword());
            } catch (Throwable e) {
                logger.debug("Creating consult call process failed because of invalid call ID: {}. Retrying using next available dialog ID.", callId);
            }
        }
    }

    public void transferAfterConsultCall(final User user, final FinesseCall callHandle, final Extension targetExtension) throws ParserConfigurationException, SAXException, IOException {
        // the call handle's call ID may be invalid, so the dialog ID and the secondary call ID are tried as well
        Collection<String> callIdList = fillCallIdListForWarmTransferAndConference(user, callHandle);

        warmTransferCallWithGivenCallIds(user, targetExtension, callIdList);
    }

    /**
     * Sends a transfer PUT for every candidate ID, without stopping after an accepted one.
     * Failures are logged and swallowed. The user's first extension and the target's number go
     * into the payload.
     */
    public void warmTransferCallWithGivenCallIds(final User user, final Extension targetExtension, final Collection<String> callIdList) {
        String username = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();
        String targetExtensionNr = targetExtension.getNumber();

        for (String callId : callIdList) {
            try {
                logger.info("[WARM_TRANSFER] Creating warm transfer for dialog: {} as: {} with extension: {}, target extension: {}.",
                        callId, username, extensionNr, targetExtensionNr);
                String requestEndpoint = concat(DIALOG_ENDPOINT, callId);
                executePutRequest(requestEndpoint, WARM_TRANSFER_CALL_OPERATION,
                        PayloadBuilder.getTransferPayload(extensionNr, targetExtensionNr),
                        username, user.getPassword());
            } catch (Throwable e) {
                logger.debug("Creating warm transfer process failed because of invalid call ID: {}. Retrying using next available dialogID.", callId);
            }
        }
    }

    /**
     * Makes a single attempt with the dialog ID resolved by getCallIdForRequest. Exceptions
     * propagate to the caller.
     */
    public  void blindTransfer(final User user, final FinesseCall callHandle, final Extension targetExtension) throws ParserConfigurationException, SAXException, IOException {
        String username = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();
        String callId = getCallIdForRequest(user, callHandle);

        logger.info("[BLIND_TRANSFER] Blind transferring dialog: {} as: {} with extension: {}, target extension: {}."
                , callId, username, extensionNr, targetExtension);
        String requestEndpoint = concat(DIALOG_ENDPOINT, callId);
        executePutRequest(requestEndpoint, BLIND_TRANSFER_CALL_OPERATION,
                PayloadBuilder.getBlindTransferPayload(extensionNr, targetExtension.getNumber()),
                username, user.getPassword());
    }

    public void conferenceCallSetAfterConsult(final User user, final FinesseCall callHandle, final String extensionTo) throws ParserConfigurationException, SAXException, IOException {
        // the call handle's call ID may be invalid, so the dialog ID and the secondary call ID are tried as well
        Collection<String> callIdList = fillCallIdListForWarmTransferAndConference(user, callHandle);

        conferenceCallWithGivenCallIds(user, extensionTo, callIdList);
    }

    /**
     * Sends a merge PUT for every candidate ID. Failures are only logged, and the loop continues
     * to the end of the list.
     */
    private void conferenceCallWithGivenCallIds(final User user, final String extensionTo, final Collection<String> callIdList) {
        String username = getUserName(user);
        String extensionNr = user.getExtensions(0).getNumber();

        for (String callId : callIdList) {
            try {
                logger.info("[MERGE_CALLS] Merging dialog: {} as: {} with extension: {}.", callId, username, extensionNr);
                String requestEndpoint = concat(DIALOG_ENDPOINT, callId);
                executePutRequest(requestEndpoint, MERGE_CALLS_OPERATION,
                        PayloadBuilder.getConferenceCallPayload(extensionNr, extensionTo),
                        username, user.getPassword());
            } catch (Throwable e) {
                logger.debug("Merging calls process failed because of invalid call ID: {}. Retrying using next available dialog ID.", callId);
            }
        }
    }

    /**
     * The call ID is resolved outside the try, so errors while resolving it propagate. A failed
     * DTMF PUT is only logged.
     */
    public void sendDtmf(final FinesseCall callHandle, final User user, final String dtmfKey) throws IOException, ParserConfigurationException, SAXException {
        String userExtension = user.getExtensions(0).getNumber();
        String username = getUserName(user);
        String userPassword = user.getPassword();
        String callId = getCallIdForRequest(user, callHandle);

        try {
            logger.info("[SEND_DTMF] Sending DTMF for dialog: {} as: {} with extension: {}, DTMFString: {}."
                    , callId, getUserName(user), userExtension, dtmfKey);
            String payload = generateDtmfPayload(userExtension, dtmfKey);
            String requestEndpoint = concat(DIALOG_ENDPOINT, callId);
            executePutRequest(requestEndpoint, SEND_DTMF_OPERATION, payload,
                    username, userPassword);
        } catch (Exception e) {
            logger.error("Sending DTMF for dialog: {} as: {} with extension: {} failed: "
                    , callId, username, userExtension);
        }
    }

    /**
     * The key is sent as the value of an ActionParam named dtmfString. For example, "5#" gives a
     * value of 5# inside actionParams. The line endings mix \r\n and \n as written.
     */
    private String generateDtmfPayload(String userExtension, String dtmfKey) {
        return "<Dialog>\r\n" +
                "   <requestedAction>SEND_DTMF</requestedAction>\r\n" +
                "\t<targetMediaAddress>" + userExtension + "</targetMediaAddress>\r\n" +
                "\t<actionParams>\n" +
                "\t\t<ActionParam>\n" +
                "\t\t\t<name>dtmfString</name>\n" +
                "\t\t\t<value>" + dtmfKey + "</value>\n" +
                "\t\t</ActionParam>\n" +
                "\t</actionParams>\n" +
                "</Dialog>";
    }

    /**
     * Looks up reason codes for the given status and converts each to a TCC status. When none are
     * found, it returns one status with the converter's default reason code. The list is a mutable
     * ArrayList, which the add relies on.
     */
    public Collection<UserStatus> getUserStatusesForGivenStatus(final User user, final String finesseStatus) throws ParserConfigurationException, IOException, SAXException {
        logger.info("Retrieving user: {} statuses with Finesse status: {}.", getUserName(user), finesseStatus);

        CiscoFinesseStatusesConverter ciscoFinesseStatusesConverter = new CiscoFinesseStatusesConverter();
        String tccStatus = ciscoFinesseStatusesConverter.convertFinesseStatusToTccStatus(finesseStatus);
        List<UserStatus> agentStatuses = retrieveReasonCodesFromFinesseApi(user, finesseStatus, tccStatus);

        if (agentStatuses.isEmpty()) {
            logger.info("Reason codes are not set for user: {} for Finesse status: {}. Setting default reason code: {} for Tenfold status: {}."
                    , getUserName(user), finesseStatus, ciscoFinesseStatusesConverter.convertStatusToDefaultReason(finesseStatus), tccStatus);
            agentStatuses.add(UserStatus.newBuilder()
                    .setStatus(tccStatus)
                    .setReasonCode(ciscoFinesseStatusesConverter.convertStatusToDefaultReason(finesseStatus))
                    .build());
        }

        return agentStatuses;
    }

    /**
     * Each reason code becomes a UserStatus, marked custom unless its systemCode text parses as
     * true. Boolean.parseBoolean returns false for null or any text other than "true"
     * (case-insensitive), so a missing systemCode makes the code custom.
     */
    private List<UserStatus> retrieveReasonCodesFromFinesseApi(final User user, final String finesseStatus, final String tccStatus)
            throws ParserConfigurationException, IOException, SAXException {
        logger.info("Retrieving reason codes from Finesse API for user: {} with Finesse status: {} and TCC status: {}."
                , getUserName(user), finesseStatus, tccStatus);

        List<UserStatus> agentStatuses = new ArrayList<>();
        NodeList nodeList = getNodeListWithReasonCodes(user, finesseStatus);
        if (nodeList == null) {
            logger.debug("Reason codes node list is empty. Cannot proceed with retrieving reason codes from Finesse for user: {} with Finesse status: {} and TCC status: {}.",
                    getUserName(user), finesseStatus, tccStatus);
            return agentStatuses;
        }

        for (Element element : XmlUtilities.iterable(nodeList)) {

            boolean systemCode = false;
            try {
                systemCode = Boolean.parseBoolean(XmlUtilities.getValue(element, "systemCode"));
            } catch (Exception e) {
                logger.info("System code is not provided for NOT_READY status reason codes. " +
                        "Considering this environment as UCCX_11.5, so only custom reason codes are being returned for user: {}.", getUserName(user));
            }

            String reasonCodeLabel = XmlUtilities.getValue(element, "label");
            String uri = XmlUtilities.getValue(element, "uri");
            // The ID is the last segment of the uri. For example, ".../ReasonCode/17" gives "17".
            // A null uri throws NullPointerException. The ID is used only in log lines.
            String reasonCodeId = Objects.requireNonNull(uri).substring(uri.lastIndexOf("/") + 1);

            if (!systemCode) {
                agentStatuses.add(UserStatus.newBuilder()
                        .setCustom(true)
                        .setStatus(tccStatus)
                        .setReasonCode(reasonCodeLabel)
                        .build());
                logger.info("Custom reason code: {} (ID: {}) for TCC status: {} has been added to reason code list for user: {}.",
                        reasonCodeLabel, reasonCodeId, tccStatus, getUserName(user));
                continue;
            }

            agentStatuses.add(UserStatus.newBuilder()
                    .setCustom(false)
                    .setStatus(tccStatus)
                    .setReasonCode(reasonCodeLabel)
                    .build());
            logger.info("System reason code: {} (ID: {}) for TCC status: {} has been added to list for user: {}.",
                    reasonCodeLabel, reasonCodeId, tccStatus, getUserName(user));
        }
        return agentStatuses;
    }

    /**
     * WRAP_UP, compared case-insensitively, reads the WrapUpReasons resource. Every other status
     * is sent as the reason-code category. A failed GET leaves the document null, the
     * NullPointerException is caught below, and null is returned, which leads the caller to the
     * default reason code.
     */
    private NodeList getNodeListWithReasonCodes(final User user, String finesseStatus)
            throws ParserConfigurationException, IOException, SAXException {
        logger.info("Retrieving node list with reason codes for user: {} and Finesse status: {}."
                , getUserName(user), finesseStatus);
        Document document;

        if (finesseStatus.equalsIgnoreCase(FinesseStatus.WRAP_UP.getName())) {
            // get systemCode and customCode labels.
            document = executeGetRequest(user, WRAP_UP_REASONS_ENDPOINT);
        } else {
            // get systemCode and customCode labels.
            String requestEndpoint = concat(REASON_CODES_CATEGORY_ENDPOINT, finesseStatus);
            document = executeGetRequest(user, requestEndpoint);
        }

        NodeList nodeList = null;

        try {
            // custom and system codes for wrap-up status
            if (finesseStatus.equalsIgnoreCase(FinesseStatus.WRAP_UP.getName())) {
                nodeList = document.getElementsByTagName("WrapUpReason");
            } else {
                nodeList = document.getElementsByTagName("ReasonCode");
            }
        } catch (Exception e) {
            logger.info("There are no reason codes for status: {} set for user: {}."
                    , finesseStatus, getUserName(user));
        }

        return nodeList;
    }

    /**
     * Builds an ID-to-label map. A failed GET yields a null document, and the exception is caught
     * here, so it ends as an empty map.
     */
    public Map<String, String> getReasonCodeMap(final User user, String userStatus)
            throws IOException, SAXException, ParserConfigurationException {
        logger.info("Retrieving reason codes for status: {} for user: {}."
                , userStatus, getUserName(user));
        Map<String, String> reasonCodes = new HashMap<>();

        // Get systemCode and customCode labels.
        String requestEndpoint = concat(REASON_CODES_CATEGORY_ENDPOINT, userStatus);
        Document document = executeGetRequest(user, requestEndpoint);

        boolean shouldCheckForReasonCodes = true;
        NodeList nodeList = null;

        try {
            nodeList = document.getElementsByTagName("ReasonCode");
        } catch (Exception e) {
            logger.info("There are no reason codes for status: {} set for user {}.", userStatus, getUserName(user));
            shouldCheckForReasonCodes = false;

        }

        if (shouldCheckForReasonCodes) {
            for (Element element : XmlUtilities.iterable(nodeList)) {
                String label = XmlUtilities.getValue(element, "label");
                String uri = XmlUtilities.getValue(element, "uri");
                // The map key is the last uri segment. For example, ".../ReasonCode/17" with label
                // "Lunch" stores 17 → Lunch. A duplicate ID overwrites the earlier label.
                String reasonCodeId = Objects.requireNonNull(uri).substring(uri.lastIndexOf("/") + 1);

                reasonCodes.put(reasonCodeId, label);

                logger.info("Reason code: {} (ID: {}) has been added to reason codes map for status: {} for user: {}."
                        , label, reasonCodeId, userStatus, getUserName(user));
            }
        }

        // Fall back to the cached reason codes when none were retrieved, otherwise refresh the cache.
        if (reasonCodes.isEmpty()) {
            // The cache holds a single map with no status key, so an empty result for any status
            // returns whatever map was stored last, for whichever status filled it.
            reasonCodes = FinesseCache.getUserReasonCodesCache();
            logger.info("Reason codes map from API for status: {} for user: {} is empty. Returning Reason codes map from cache: {} "
                    , userStatus, getUserName(user), reasonCodes);
        } else {
            FinesseCache.setUserReasonCodesCache(reasonCodes);
        }

        return reasonCodes;
    }

    /**
     * Each PhoneBook element becomes one FinessePhoneBook. The contacts value is passed on as the
     * raw text of that element.
     */
    public Collection<FinessePhoneBook> getPhonebooksList(User user) throws IOException, SAXException, ParserConfigurationException {
        List<FinessePhoneBook> phonebooks = new ArrayList<>();

        // Get phonebooks.
        Document document = executeGetRequest(user, PHONEBOOKS_ENDPOINT);
        NodeList nodeList = document.getElementsByTagName(PHONEBOOK_ENDPOINT);

        for (Element element : XmlUtilities.iterable(nodeList)) {
            String phonebookName = XmlUtilities.getValue(element, "name");
            String phonebookContacts = XmlUtilities.getValue(element, "contacts");
            String phonebookUri = XmlUtilities.getValue(element, "uri");
            String phonebookType = XmlUtilities.getValue(element, "type");

            phonebooks.add(new FinessePhoneBook(phonebookName, phonebookContacts, phonebookUri, phonebookType));
        }

        return phonebooks;
    }

    public List<FinesseContact> getContactsListForPhonebook(User user, String uri) throws IOException, SAXException, ParserConfigurationException {
        List<FinesseContact> contactsInPhonebook = new ArrayList<>();

        // Get contacts from phonebook.
        String contactId = uri.substring(uri.lastIndexOf("/") + 1);
        String requestEndpoint = concat(PHONEBOOK_ENDPOINT, contactId, CONTACTS_ENDPOINT);
        Document document = executeGetRequest(user, requestEndpoint);
        NodeList nodeList = document.getElementsByTagName("Contact");

        for (Element element : XmlUtilities.iterable(nodeList)) {
            String contactFirstName = XmlUtilities.getValue(element, "firstName");
            String contactLastName = XmlUtilities.getValue(element, "lastName");
            String contactPhoneNumber = XmlUtilities.getValue(element, "phoneNumber");
            String contactURI = XmlUtilities.getValue(element, "uri");

            contactsInPhonebook.add(new FinesseContact(contactFirstName, contactLastName, contactPhoneNumber, contactURI));
        }

        return contactsInPhonebook;
    }

    /**
     * Reads the user's own record with the user's own credentials and returns the last User
     * element's state, or "" when there is none.
     */
    public String getUserStatus(final User user) throws IOException, SAXException, ParserConfigurationException {
        String state = "";

        String requestEndpoint = concat(USER_ENDPOINT, getUserName(user));
        final Document document = executeGetRequest(user, requestEndpoint);

        NodeList nodeList = document.getElementsByTagName(USER_ENDPOINT);
        for (Element element : XmlUtilities.iterable(nodeList)) {
            state = XmlUtilities.getValue(element, "state");
        }

        logger.info("User: {} is in: {} state.", getUserName(user), state);
        return state;
    }

    /**
     * The result holds at most one entry, state → reason label, and the label may be empty. The
     * map is empty when no state was found. The request uses the admin's credentials.
     */
    public Map<String, String> getUserStatusWithReasonCode(final User user, final User adminUser) throws IOException, SAXException, ParserConfigurationException {
        Map<String, String> userStatusWithReasonCode = new HashMap<>();

        String requestEndpoint = concat(USER_ENDPOINT, getUserName(user));
        final Document document = executeGetRequest(adminUser, requestEndpoint);

        NodeList userNodeList = document.getElementsByTagName(USER_ENDPOINT);
        String state = getElementFromNodeList(userNodeList, "state");

        NodeList reasonCodeNodeList = document.getElementsByTagName("reasonCode");
        String reasonCodeLabel = getElementFromNodeList(reasonCodeNodeList, "label");

        if (StringUtils.isNotEmpty(reasonCodeLabel)) {
            logger.info("User: {} has status: {} and reason code label: {}.", getUserName(user), state, reasonCodeLabel);
        } else {
            logger.info("User: {} has status: {}.", getUserName(user), state);
        }

        if (StringUtils.isNotEmpty(state)) {
            userStatusWithReasonCode.put(state, reasonCodeLabel);
        } else {
            logger.error("User state has not been found for user: {}.", getUserName(user));
        }

        return  userStatusWithReasonCode;
    }

    /**
     * Returns the first non-empty value of the key across the elements. If none is non-empty, it
     * returns the last element's value, and "" for an empty list.
     */
    private String getElementFromNodeList(NodeList nodeList, String key) {
        String elementToReturn = "";
        for (Element element : XmlUtilities.iterable(nodeList)) {
            elementToReturn = XmlUtilities.getValue(element, key);

            if (StringUtils.isNotEmpty(elementToReturn)) {
                break;
            }
        }
        return elementToReturn;
    }

    /**
     * With a reason label, LOGOUT and NOT_READY are set with that code, while READY is set and the
     * label ignored. Without a label, LOGOUT and NOT_READY only log a warning and send nothing.
     * Any other converted status is logged as an error.
     */
    protected void setUserStatus(final User user, final UserStatus status, final User adminUser)
            throws ParserConfigurationException, SAXException, IOException {
        logger.debug("Setting status: {} for user: {}.", status.getStatus(), getUserName(user));

        String reasonCodeLabel = status.getReasonCode();
        CiscoFinesseStatusesConverter ciscoFinesseStatusesConverter = new CiscoFinesseStatusesConverter();
        String finesseStatus = ciscoFinesseStatusesConverter.convertTccStatusToFinesseStatus(status.getStatus());

        if (StringUtils.isNotEmpty(reasonCodeLabel)) {
            // We set status with reason code.
            switch (finesseStatus) {
                case LOGOUT_STATUS:
                case NOT_READY_STATUS:
                    setUserStatusWithReasonCode(user, finesseStatus, reasonCodeLabel, adminUser);
                    break;
                case READY_STATUS:
                    setAgentStateWithoutReasonCode(user, CiscoFinesseStatuses.FinesseStatus.READY.getName());
                    break;
                default:
                    logger.error("Failed to set status: {} for user: {}. Status should be one of 'NOT_READY' OR 'LOGOUT' or 'READY'."
                            , status, getUserName(user));
                    break;
            }

        } else {
            // We set status without reason code.
            switch (finesseStatus) {
                case LOGOUT_STATUS:
                case NOT_READY_STATUS:
                    logger.warn("User: {} has reason codes set in Finesse for status {}. In this case the API does not allow setting status without reason code. Reason code needs to be provided from TCC in form 'status:label' as for example 'NOT_READY:lunch'.", getUserName(user), finesseStatus);
                    break;
                case READY_STATUS:
                    setAgentStateWithoutReasonCode(user, CiscoFinesseStatuses.FinesseStatus.READY.getName());
                    break;
                default:
                    logger.error("Failed to set status: {} for user: {}. There is no reason code, but status should be one of 'READY', 'NOT_READY' OR 'LOGOUT'."
                            , status, getUserName(user));
                    break;
            }
        }
    }

    /**
     * The code map is fetched with the admin's credentials. Because getReasonCodeMap falls back to
     * the cache, it is empty only when the server and the cache both had nothing. The label must
     * match exactly. If several IDs share a label, findAny may return any of them. An unknown
     * label is only logged.
     */
    private void setUserStatusWithReasonCode(final User user, final String finesseStatus, final String reasonCodeLabel
            , User adminUser) throws IOException, ParserConfigurationException, SAXException {
        Map<String, String> reasonCodes = getReasonCodeMap(adminUser, finesseStatus);

        if (reasonCodes.isEmpty()) {
            logger.error("Failed to set status: {} with reason code: {} for user: {}. There are no reason codes set." +
                            " Check Finesse Administration for configuration. Setting status without reason code."
                    , finesseStatus, reasonCodeLabel, getUserName(user));
            setAgentStateWithoutReasonCode(user, finesseStatus.toUpperCase());
            return;
        }

        if (reasonCodes.containsValue(reasonCodeLabel)) {
            String reasonCodeId = reasonCodes.entrySet().stream()
                    .filter(e -> reasonCodeLabel.equals(e.getValue()))
                    .findAny().get().getKey();
            logger.info("Setting reason code: {} (ID: {}) for status: {} for user: {}.", reasonCodeLabel, reasonCodeId,
                    finesseStatus, getUserName(user));
            setAgentStateWithReasonCode(user, finesseStatus, reasonCodeId);
        } else {
            logger.error("Reason codes for status: {} for user: {} does not contain label: {}.", finesseStatus,
                    getUserName(user), reasonCodeLabel);
        }
    }

    /**
     * The path and the basic-auth name both use the user's id, falling back to the username when
     * the id is empty. The status is upper-cased. For example, ("not_ready", "17") sends state
     * NOT_READY with reasonCodeId 17.
     */
    public void setAgentStateWithReasonCode(final User user, final String status, final String reasonCode) {
        String userId = user.getId();
        String userPassword = user.getPassword();
        String username = getUserName(user);
        if (userId.isEmpty()) {
            userId = username;
        }

        String payload = "<User>"
                + "   <state>" + status.toUpperCase() + "</state>"
                + "   <reasonCodeId>" + reasonCode + "</reasonCodeId>"
                + "</User>";

        logger.info("Setting status: {} with reason code: {} for user: {}."
                , status.toUpperCase(), reasonCode, getUserName(user));
        String requestEndpoint = concat(USER_ENDPOINT, userId);

        executePutRequest(requestEndpoint, SET_AGENT_STATE_OPERATION, payload, userId, userPassword);
    }

    /**
     * Unlike the reason-code variant, the path and the auth name both use the username through
     * getUserID.
     */
    public void setAgentStateWithoutReasonCode(final User user, final String status) {
        String userId = getUserID(user);
        String payload = "<User>"
                + "   <state>" + status.toUpperCase() + "</state>"
                + "</User>";

        logger.info("Setting status: {} without reason code for user: {}.", status.toUpperCase(), getUserName(user));
        String requestEndpoint = concat(USER_ENDPOINT, userId);

        executePutRequest(requestEndpoint, SET_AGENT_STATE_OPERATION, payload, userId, user.getPassword());
    }

    /**
     * Every GET goes through here. The base URL and the endpoint fill FINESSE_API_URL, so base "B"
     * and endpoint "SystemInfo" give "B/finesse/api/SystemInfo". The call authenticates with the
     * given user's username and password. An OK response is parsed and returned. Any other status
     * except NOT_FOUND is logged and returns null. Callers that call getElementsByTagName on the
     * result straight away then throw NullPointerException, so some of them guard against it with a
     * null check or a catch.
     */
    public Document executeGetRequest(final User user, final String endpoint)
            throws ParserConfigurationException, SAXException, IOException {
        final String url = String.format(FINESSE_API_URL, this.url, endpoint);
        final String password = user.getPassword();

        logger.info("[GET_REQUEST] User: {}, url: {}.", getUserName(user), url);

        // This sets the flag on the global Unirest configuration, so it affects every request in
        // the process, not only this one.
        Unirest.config().verifySsl(verifySsl);
        final HttpResponse<String> response = Unirest.get(url)
                .basicAuth(getUserName(user), password)
                .asString();

        // A NOT_FOUND is logged but does not return. Its body is still parsed and returned, which is
        // what lets isDialogNotFound read the ApiError element of a dialog that no longer exists.
        if (response.getStatus() == HttpStatus.NOT_FOUND) {
            logger.error("[GET_RESPONSE] NOT FOUND ERROR: user: {}, endpoint: {}."
                    , getUserName(user), endpoint);
        } else if (response.getStatus() != HttpStatus.OK) {
            logger.error("[GET RESPONSE] ERROR: user: {}, endpoint: {}, status: {}."
                    , getUserName(user), endpoint, response.getStatus());
            return null;
        }

        final String xml = response.getBody();

        // Only an endpoint of exactly "Users", ignoring case, has its body left out of the log.
        // "Users/..." paths are still logged in full.
        if (!endpoint.equalsIgnoreCase(USERS_ENDPOINT)) {
            logger.info("[GET_RESPONSE] User: {}, url: {}, xml: {}.", getUserName(user), url, xml);
        } else {
            // In our case we do not want to print this response as it is too long
            logger.info("[GET_RESPONSE] Ignoring response for user's: {} request as it is too long."
                    , getUserName(user));
        }

        return new XmppXmlParser(xml).parse();
    }

    /**
     * The caller supplies the format string, which must have two %s placeholders: the base URL
     * first, the endpoint second. Otherwise this behaves like the two-argument overload, including
     * returning the parsed NOT_FOUND body.
     */
    public Document executeGetRequest(final User user, final String finesseApiUrl, final String endpoint)
            throws ParserConfigurationException, SAXException, IOException {
        final String url = String.format(finesseApiUrl, this.url, endpoint);
        final String password = user.getPassword();

        logger.info("[GET_REQUEST] User: {}, url: {}.", getUserName(user), url);

        Unirest.config().verifySsl(verifySsl);
        final HttpResponse<String> response = Unirest.get(url)
                .basicAuth(getUserName(user), password)
                .asString();

        if (response.getStatus() == HttpStatus.NOT_FOUND) {
            logger.error("[GET_RESPONSE] NOT FOUND ERROR: user: {}, endpoint: {}."
                    , getUserName(user), endpoint);
        } else if (response.getStatus() != HttpStatus.OK) {
            logger.error("[GET RESPONSE] ERROR: user: {}, endpoint: {}, status: {}."
                    , getUserName(user), endpoint, response.getStatus());
            return null;
        }

        final String xml = response.getBody();

        if (!endpoint.equalsIgnoreCase(USERS_ENDPOINT)) {
            logger.info("[GET_RESPONSE] User: {}, url: {}, xml: {}.", getUserName(user), url, xml);
        } else {
            // In our case we do not want to print this response as it is too long
            logger.info("[GET_RESPONSE] Ignoring response for user's: {} request as it is too long."
                    , getUserName(user));
        }

        return new XmppXmlParser(xml).parse();
    }

    /**
     * Finesse accepts these updates with ACCEPTED, and anything else throws. An UNAUTHORIZED status
     * throws UNAUTHORIZED, and every other non-ACCEPTED status throws BAD_REQUEST. Null credentials
     * are sent as empty strings. The raw response body is returned on success.
     */
    public String executePutRequest(final String endpoint, final String operation, final String payload,
                                  final String username, final String password) {
        final String url = String.format(FINESSE_API_URL, this.url, endpoint);

        logger.info("[PUT_REQUEST] User: {}, operation: {}, url: {}.", username, operation, url);

        Unirest.config().verifySsl(verifySsl);
        final HttpResponse<String> response = Unirest.put(url)
                .basicAuth(username != null ? username : "", password != null ? password : "")
                .header("Content-Type", "application/xml")
                .body(payload)
                .asString();
        // The body is read before the status check so that both error logs can include the
        // server's reply.
        final String xml = response.getBody();

        if (response.getStatus() == HttpStatus.UNAUTHORIZED) {
            logger.error("[PUT_RESPONSE] UNAUTHORIZED ERROR: user: {}, operation: {}, endpoint: {}, xml: {}."
                    , username, operation, endpoint, xml);
            // UNAUTHORIZED gets its own status so callers can tell bad credentials apart from a
            // rejected request. logoutUser catches both kinds.
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        } else if (response.getStatus() != HttpStatus.ACCEPTED) {
            logger.error("[PUT_RESPONSE] ERROR: user: {}, operation: {}, endpoint: {}, status: {}, xml: {}."
                    , username, operation, endpoint, response.getStatus(), xml);
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        logger.info("[PUT_RESPONSE] User: {}, operation: {}, url: {}, xml: {}.", username, operation, url, xml);
        return xml;
    }

    /**
     * Only ACCEPTED counts as success, and any other status throws PRECONDITION_FAILED. No SSL flag is
     * set here, so this request uses whatever the shared Unirest configuration currently holds.
     */
    public void executePostRequest(final User user, final String operation, final String endpoint,
                                         final String payload) {
        final String url = String.format(FINESSE_API_URL, this.url, endpoint);

        logger.info("[POST_REQUEST] User: {}, operation: {}, url: {}.", getUserName(user), operation, url);
        final HttpResponse<String> response = Unirest.post(url)
                .basicAuth(getUserName(user), user.getPassword())
                .header("Content-Type", "application/xml")
                .body(payload)
                .asString();

        // Unlike PUT, there is no separate UNAUTHORIZED branch, so bad credentials also throw
        // PRECONDITION_FAILED.
        if (response.getStatus() != HttpStatus.ACCEPTED) {
            logger.error("[POST_RESPONSE] ERROR: user: {}, operation: {}, endpoint: {}, status: {}."
                    , getUserName(user), operation, endpoint, response.getStatus());
            throw new WebApplicationException(Response.Status.PRECONDITION_FAILED);
        }

        final String xml = response.getBody();

        logger.debug("[POST_RESPONSE] User: {}, operation: {}, url: {}, xml: {}."
                , getUserName(user), operation, url, xml);
    }

    /**
     * Only non-empty values are stored, under lowercase keys. A missing key means the response had
     * no such value, not an empty string.
     */
    private void setUserTeamIdAndName(User.Builder builder, Element element) {
        String teamId = XmlUtilities.getValue(element, "teamId");
        String teamName = XmlUtilities.getValue(element, "teamName");

        if (StringUtils.isNotEmpty(teamId)) {
            builder.putUserDetailMap("teamid", teamId);
        }
        if (StringUtils.isNotEmpty(teamName)) {
            builder.putUserDetailMap("teamname", teamName);
        }
    }

    /**
     * Stored under "skillid" only when non-empty, like the team values.
     */
    private void setUserSkillId(User.Builder builder, Element element) {
        String skillId = XmlUtilities.getValue(element, "skillTargetId");

        if (StringUtils.isNotEmpty(skillId)) {
            builder.putUserDetailMap("skillid", skillId);
        }
    }

    /**
     * Does nothing when there is no proxy data, no host, or the proxy is disabled. Otherwise it
     * resets the whole global Unirest configuration before setting the proxy, which also clears
     * settings other clients may have applied.
     */
    private void initializeProxy(ProxyData proxyData) {
        if (Objects.isNull(proxyData) || StringUtils.isEmpty(proxyData.getHost()) || !proxyData.isProxyEnabled()) {
            logger.info("REST Proxy will not be initialized because it is not configured in configuration.properties file.");
            return;
        }

        Unirest.config().reset();

        StringExtractUtils stringExtractUtils = new StringExtractUtils();
        // Index 0 is the address and index 1 the port. A port that does not parse as an int throws
        // NumberFormatException out of the constructor.
        String[] proxyIpAndPort = stringExtractUtils.extractAddressAndPortFromHost(proxyData.getHost());
        String proxyAddress = proxyIpAndPort[0];
        int proxyPort = Integer.parseInt(proxyIpAndPort[1]);

        String password = new String(proxyData.getPassword());
        // Credentials are sent to the proxy only when both the username and the password are
        // non-empty. Otherwise the proxy is used without authentication.
        if (StringUtils.isNotEmpty(proxyData.getUsername()) && StringUtils.isNotEmpty(password)) {
            Unirest.config().proxy(proxyAddress, proxyPort, proxyData.getUsername(), password);
        } else {
            Unirest.config().proxy(proxyAddress, proxyPort);
        }

        logger.info("Initialized REST Proxy, proxy host: {}.", proxyData.getHost());
    }
}
