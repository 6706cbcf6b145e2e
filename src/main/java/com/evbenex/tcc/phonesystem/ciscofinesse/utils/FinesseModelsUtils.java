package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseAgent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseApiErrorNotification;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseTeam;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppXmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides easy static methods for building models of the Cisco Finesse client.
 */
public class FinesseModelsUtils {

    private static final Logger logger = LoggerFactory.getLogger(FinesseModelsUtils.class);

    /**
     * Converts the XML data of a received Finesse event into a {@link FinesseEvent} object.
     * <p>
     * The process of the conversion consists of:
     * <p>
     * 1. The XML is deserialized with the Jackson {@link XmlMapper} into {@link FinesseEvent}.
     * <p>
     * 2. The dialog part of the event data is taken, and if it contains 'participants',
     * those are replaced by a collection of all 'Participant' elements parsed from the XML,
     * because Jackson deserializes repeated elements inconsistently (a single element
     * becomes a map, not a collection).
     * <p>
     * 3. If the dialog contains 'mediaProperties', all 'CallVariable' elements are parsed
     * from the XML and put into the media properties under the key 'callvariables'.
     *
     * @return Java representation of Finesse XML response of an event
     */
    public static FinesseEvent parseFinesseEventXml(String xml) throws IOException {

        // use Jackson mapper (with custom settings to handle Finesse XML and parse it into model)
        FinesseEvent finesseEvent = new XmlMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS)
                .readerFor(FinesseEvent.class)
                .readValue(xml);

        // get the dialog element as map and fix parts of it manually (participants and call variables
        // are needed as collections, which Jackson does not provide)
        Map<String, Object> dialog = getDialogMap(finesseEvent);
        if (dialog != null) {
            // if the event does contain the dialog part
            Object participants = dialog.get("participants");
            // Only a Map means Jackson collapsed the element. An existing list is left as is. The
            // replacement holds every Participant found anywhere in the XML, not only those under
            // this dialog.
            if (participants instanceof Map) {
                // Jackson deserialized this as a single map,
                // so replace it with the participants parsed from the XML as a collection
                dialog.put("participants", getRealParticipants(xml));
            }

            // for media properties data, add the call variables parsed from the XML
            Object mediaProperties = dialog.get("mediaProperties");
            // The key "callvariables" must match the key that buildMediaProperties reads. If the
            // two differ, media properties silently lose their call variables.
            if (mediaProperties instanceof Map) {
                // get call variables and put them into the media properties data
                // in new place
                ((Map<String, Object>) mediaProperties).put("callvariables",
                        getCallVariables(xml));

                // put back the data
                dialog.put("mediaProperties", mediaProperties);
            }
        }

        if (dialog != null) {
            // if the event does contain the dialog part
            Object participants = dialog.get("participants");
            if (participants instanceof Map) {
                // Jackson deserialized this as a single map,
                // so replace it with the participants parsed from the XML as a collection
                dialog.put("participants", getRealParticipants(xml));
            }

            // for media properties data, add the call variables parsed from the XML
            Object mediaProperties = dialog.get("mediaProperties");
            if (mediaProperties instanceof Map) {
                // get call variables and put them into the media properties data
                // in new place
                ((Map<String, Object>) mediaProperties).put("callvariables",
                        getCallVariables(xml));

                // put back the data
                dialog.put("mediaProperties", mediaProperties);
            }
        }

        // return the parsed Finesse event
        return finesseEvent;
    }

    /**
     * Gets inner raw dialog element as map of Finesse event.
     * @param finesseEvent finesse event model object
     * @return Map of inner values.
     */
    public static Map<String, Object> getDialogMap(FinesseEvent finesseEvent) {
        Map<String, Object> eventData = finesseEvent.getData();

        // The empty map returned here is immutable. Callers only put into a dialog after finding a
        // Map value inside it, and an empty map has none, so no write reaches it.
        if (MapUtils.isEmpty(eventData)) {
            // if there is no data in finesse event received
            // return empty map - the caller will not try to parse non-existing data
            return Collections.emptyMap();
        }

        // Reaching this line needs a non-null source, since data is present. Dialog events keep
        // the dialog under "dialog"; other events keep it under "dialogs" then "Dialog". Either
        // lookup may return null, which the caller checks before use.
        if (finesseEvent.getSource().startsWith("/finesse/api/Dialog")) {
            // for a dialog event the data is inside the object of key ("dialog")
            return (Map<String, Object>) eventData.get("dialog");
        }

        // if not a Dialog event, the dialog is inside the 'dialogs' object
        Map<String, Object> dialogs = (Map<String, Object>) eventData.get("dialogs");
        if (dialogs != null) {
            // return the 'Dialog' element inside of it
            return (Map<String, Object>) dialogs.get("Dialog");
        }

        // otherwise return empty Map instead of null
        return Collections.emptyMap();
    }

    /**
     * Repeated 'Participant' elements cannot be reliably parsed by Jackson into a list,
     * so they are parsed here using a plain DOM XML parser, each element separately.
     *
     * This method collects every xml element 'Participant' from the data,
     * each as a map of its child element names to their text content.
     *
     * @param xml XML string from the Finesse
     * @return Collection of Participants data, each as a map.
     */
    private static Collection<Map<String,Object>> getRealParticipants(String xml) {

        // Created before the try so that partial results survive a parse failure.
        Collection<Map<String,Object>> participantsList = new ArrayList<Map<String, Object>>();
        
        try {
            
            // Each helper parses the whole XML again on its own. The DOM is used because the
            // Jackson result cannot be trusted for repeated elements.
            XmppXmlParser xmlParser = new XmppXmlParser(xml);
            Document document = xmlParser.parse();

            // instance of XPath factory (classic Java way)
            XPathFactory pathFactory = XPathFactory.newInstance();

            //Create XPath object
            XPath path = pathFactory.newXPath();

            // collect every 'Participant' element from anywhere in the XML body
            // (the // syntax searches the whole document)
            NodeList calls = (NodeList) path.evaluate("//Participant", document, XPathConstants.NODESET);

            // go through every item in node list and collect key-values inside each map
            for (int i = 0; i < calls.getLength(); i++) {
                // get item as Node
                Node node = calls.item(i);

                // get its children (all inner elements of that <Participant></Participant>)
                NodeList nodeList = node.getChildNodes();

                // stores extracted data (pairs of key - values) from current Participant
                Map<String, Object> callsMap = new HashMap<String, Object>();

                // go through each inner element of participant and store them in a hash map
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node currentItem = nodeList.item(j);
                    // Every child node is stored, not only elements, so a text node lands under
                    // its DOM name "#text". getTextContent joins all descendant text. If two
                    // children share a name, the later one overwrites the earlier.
                    callsMap.put(currentItem.getNodeName(), currentItem.getTextContent());
                }

                // put this participant
                participantsList.add(callsMap);
            }

        } catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException e) {
            // on parsing failure just log it and return the data collected so far
            logger.error("Failed to parse all Participants from the call event.");
            
        }

         // Never null. On a parse failure this holds the participants collected before the error,
         // possibly none.
         return participantsList;
    }

    /**
     * This method acts like {@link #getRealParticipants(String)}, but collects every
     * occurrence of the 'CallVariable' element in the XML.
     *
     * Events can have one, two or more call variables, which Jackson does not deserialize
     * consistently (a single one becomes a map, more become a list).
     *
     * So this method searches for every occurrence of the element 'CallVariable'
     * in the XML and always returns a Map, with each call variable stored under
     * the key 'CallVariable' followed by its index.
     *
     * @param xml XML string from the Finesse
     * @return Map of call variables data, each as a map.
     */
    private static Map<String, Object> getCallVariables(String xml) {
        // create instance of map where we can store values extracted from each
        // Call Variable item -- store them all in the map
        Map<String, Object> callVariables = new HashMap<String, Object>();

        try {

            XmppXmlParser xmlParser = new XmppXmlParser(xml);
            Document document = xmlParser.parse();

            // instance of XPath factory (classic Java way)
            XPathFactory xfact = XPathFactory.newInstance();

            //Create XPath object
            XPath xpath = xfact.newXPath();

            // find every call variable element anywhere inside the xml
            NodeList callData = (NodeList) xpath.evaluate("//CallVariable", document, XPathConstants.NODESET);

            // go through all call variable nodes
            for (int i = 0; i < callData.getLength(); i++) {
                // get exact node by its index
                Node node = callData.item(i);

                // get all children elements under that <CallVariable>..</CallVariable> item
                NodeList nodeList = node.getChildNodes();

                // store those elements in a map under CallVariable[number] as a key
                Map<String, Object> callsMap = new HashMap<String, Object>();

                // assign new Map in a way
                // CallVariable0 = { ...subelements of first CallVariable ...}, CallVariable1 = eg as above,...
                for (int j = 0; j < nodeList.getLength(); j++) {
                    // get item
                    Node currentItem = nodeList.item(j);

                    // store all key-values inside the map that goes to the FinesseEvent model
                    callsMap.put(currentItem.getNodeName(), currentItem.getTextContent());
                }

                // because we cannot use the same names here
                String callVariableKey = "CallVariable" + (i);

                // push back the hash map
                callVariables.put(callVariableKey, callsMap);
            }
        } catch (ParserConfigurationException | IOException | SAXException | XPathExpressionException e) {
            // on parsing failure just log it and return the data collected so far
            logger.error("FinesseEvent: getCallVariables(): " +
                    "Failed to parse all callvariables from the call event.");
        }
        // Keys run CallVariable0, CallVariable1, ... in document order. The HashMap keeps no
        // order, so anyone iterating it sees hash order. On a parse failure the entries collected
        // so far are returned; the result is never null.
        return callVariables;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Different additional utilities that help to build other small models in the application
    // all of them contain very simple logic and are static
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Checks if the finesse event object contains an error object. The data object of an event
     * might contain an 'apiErrors' element; in that case the event was an API error,
     * non-successful operation.
     *
     * @param finesseEvent FinesseEvent to check
     * @return True if finesse event is an error type.
     */
    public static boolean isValidErrorEvent(FinesseEvent finesseEvent) {
        final Map<String, Object> eventData = finesseEvent.getData();

        // An event without data cannot carry apiErrors.
        if (MapUtils.isEmpty(eventData)) {
            // if there is no data in finesse event received, it is not an error event
            return false;
        }

        Object apiErrors = eventData.get("apiErrors");

        if (apiErrors == null) {
            return false;
        }

        // This checks the text form of Jackson's nested map. A key name that appears anywhere in
        // that text counts, including inside a value.
        String apiErrorsString = apiErrors.toString();

        // additionally check if every important element of the error event exists
        // (as data comes from Jackson and might be weird)
        return apiErrorsString.contains("errorType") &&
                apiErrorsString.contains("errorMessage") &&
                apiErrorsString.contains("errorData");
    }

    /**
     * True when Finesse rejected the logon because of the given device.
     */
    public static boolean isInvalidDeviceError(FinesseApiErrorNotification apiErrorNotification) {
        // The comparison ignores case. buildApiError puts an empty string for a missing message,
        // and that matches neither code.
        return apiErrorNotification.errorMessage().equalsIgnoreCase("CF_INVALID_LOGON_DEVICE_SPECIFIED");
    }

    /**
     * True when Finesse rejected the login without a more specific reason.
     */
    public static boolean isLoginRejectedError(FinesseApiErrorNotification apiErrorNotification) {
        return apiErrorNotification.errorMessage().equalsIgnoreCase("CF_GENERIC_UNSPECIFIED_REJECTION");
    }

    public static FinesseApiErrorNotification buildApiError(FinesseEvent finesseEvent) {
        Map<String, Object> eventData = finesseEvent.getData();

        // first try get some data from inside the object
        Map<String, Object> apiErrors = (Map<String, Object>) eventData.get("apiErrors");

        // Returns null instead of throwing, so callers must check the result.
        if (MapUtils.isEmpty(apiErrors)) {
            // the event data is expected to be checked by #isValidErrorEvent(FinesseEvent)
            // before, but to be sure, check at this place, and return null
            return null;
        }

        Map<String, Object> apiErrorData = (Map<String, Object>) apiErrors.get("apiError");

        if (MapUtils.isEmpty(apiErrorData)) {
            return null;
        }

        // create error object with data to build logging messages
        String errorMessage = (String) apiErrorData.getOrDefault("errorMessage", "");
        // These casts expect plain text elements. An element with children would come from Jackson
        // as a Map and fail the cast with ClassCastException.
        String errorType = (String) apiErrorData.getOrDefault("errorType", "");
        String errorData = (String) apiErrorData.getOrDefault("errorData", "");
        return  new FinesseApiErrorNotification(errorMessage, errorType, errorData);
    }

    /**
     * Builds one call variable per non-empty entry. A missing name or value becomes "". Every
     * value must be a map, or the cast fails.
     */
    public static Collection<FinesseCallVariable> buildCallVariables(Map<String, Object> callVariablesRawData) {
        // create instance of collection of call variable objects
        Collection<FinesseCallVariable> callVariables = new ArrayList<>();

        // empty collection if there is no call variables in call data
        if (MapUtils.isEmpty(callVariablesRawData)) {
            // This empty list is immutable, while the non-empty result is a mutable ArrayList.
            // Callers must not add to the result.
            return Collections.emptyList();
        }

        // Follows the map's own iteration order. For the HashMap from getCallVariables, that is
        // not document order.
        for (String key : callVariablesRawData.keySet()) {
            Map<String, Object> data = (Map<String, Object>) callVariablesRawData.get(key);

            // if no data of callvariable, just don't create it
            // just skip and go to another call variable
            if (MapUtils.isEmpty(data)) {
                continue;
            }

            String name = (String) data.getOrDefault("name", "");
            String value = (String) data.getOrDefault("value", "");
            FinesseCallVariable cv = new FinesseCallVariable(name, value);

            // put call variable object into the list
            callVariables.add(cv);
        }

        return callVariables;
    }

    /**
     * Returns null when there is no data at all. Missing text fields become "".
     */
    public static FinesseMediaProperties buildMediaProperties(Map<String, Object> data) {
        // if no data at all, just return null, there is nothing to create object from
        if (MapUtils.isEmpty(data)) {
            logger.error(
                    "Cannot build media properties object as there is no data retrieved from Finesse event.");
            return null;
        }

        // the call type is not a string but a variable of type enum object (so define here its value)
        String callTypeString = (String) data.getOrDefault("callType", "");
        // The fallback when callType is empty or matches no constant.
        FinesseMediaProperties.CallType callType = FinesseMediaProperties.CallType.UNKNOWN;
        // toUpperCase lets a lower-case value match the constant name. An empty or unknown value
        // throws, which leaves UNKNOWN in place.
        try {
            // try to determine from the call type variable from current call data
            callType = FinesseMediaProperties.CallType.valueOf(callTypeString.toUpperCase());
        } catch (Exception e) {
            // on failure keep the default value UNKNOWN
            logger.error("Failed to parse call type: {} - call type is unknown.",
                    callTypeString);
        }

        String DNIS = (String) data.getOrDefault("DNIS", "");
        String outboundClassification = (String) data.getOrDefault("outboundClassification", "");
        String dialedNumber = (String) data.getOrDefault("dialedNumber", "");

        // get raw call variables data map
        Map<String, Object> callVariablesRawData = (Map<String, Object>) data.get("callvariables");

        // Stays null rather than empty when there are no call variables, so the built object may
        // carry a null collection.
        Collection<FinesseCallVariable> callVariables = null;
        if (MapUtils.isNotEmpty(callVariablesRawData)) {
            // pass the whole map of raw callvariables data to build call variables collection from it
            callVariables = buildCallVariables(callVariablesRawData);
        }

        // build the final object
        return new FinesseMediaProperties.MediaPropertiesBuilder(callType)
                .DNIS(DNIS)
                .dialedNumber(dialedNumber)
                .outboundClassification(outboundClassification)
                .callVariables(callVariables)
                .build();
    }

    public static Collection<FinesseTeam> buildTeams(Map<String, Object> teamsRawData) {
        // create instance of collection to store teams
        Collection<FinesseTeam> teams = new ArrayList<>();

        // Returns null, not an empty collection. An agent without teams therefore gets null teams.
        if (MapUtils.isEmpty(teamsRawData)) {
            // there can be no teams in the user's data at all
            return null;
        }

        // iterate over each map with team data, as there can be one team or more
        for (String key : teamsRawData.keySet()) {
            // Each value must be a map of team fields, or a list of such maps when the element
            // repeats. Empty ones are skipped, and any other value fails the cast.
            Object rawValue = teamsRawData.get(key);
            Collection<Object> rawTeams = rawValue instanceof Collection
                    ? (Collection<Object>) rawValue : Collections.singletonList(rawValue);
            for (Object rawTeam : rawTeams) {
                Map<String, Object> data = (Map<String, Object>) rawTeam;

                // if no data of team, just don't create the object
                // skip and go to another team
                if (MapUtils.isEmpty(data)) {
                    continue;
                }

                // parse data to create the object
                String id = (String) data.getOrDefault("id", "");
                String name = (String) data.getOrDefault("name", "");
                String uri = (String) data.getOrDefault("uri", "");
                FinesseTeam team = new FinesseTeam(id, name, uri);

                // put team object into the collection
                teams.add(team);
            }
        }

        return teams;
    }

    /**
     * Returns null when the event has no data or no "user" element. Otherwise the agent is always
     * built, even when mandatory fields are missing.
     */
    public static FinesseAgent buildAgent(FinesseEvent finesseEvent) {
        // from the whole event take only the 'data' part - parsed by Jackson parser
        // to a map object
        Map<String, Object> data = finesseEvent.getData();

        if (MapUtils.isEmpty(data)) {
            logger.error(
                    "Cannot build agent object as there is no data retrieved from Finesse event.");
            return null;
        }

        // Finesse user data is in 'user' object in data object
        Map<String, Object> userData = (Map<String, Object>) data.get("user");
        if (MapUtils.isEmpty(userData)) {
            logger.error(
                    "Cannot build agent object as there is no user data in data retrieved from Finesse event.");
            return null;
        }

        // work with raw data of the event
        String extension = (String) userData.get("extension");
        // Mandatory fields are read without a default and can be null here. isAgentValid only
        // rejects a null login id.
        String loginId = (String) userData.get("loginId");
        String loginName = (String) userData.get("loginName");
        String uri = (String) userData.get("uri");

        // not mandatory fields
        String firstName =  (String) userData.getOrDefault("firstName", "");
        String lastName = (String) userData.getOrDefault("lastName", "");
        String state = (String) userData.getOrDefault("state", "");
        String stateChangeTime = (String) userData.getOrDefault("stateChangeTime", "");
        String mediaType = (String) userData.getOrDefault("mediaType", "");
        String pendingState = (String) userData.getOrDefault("pendingState", "");
        String reasonCodeId = (String) userData.getOrDefault("reasonCodeId", "");
        String teamId = (String) userData.getOrDefault("teamId", "");
        String teamName = (String) userData.getOrDefault("teamName", "");
        String wrapUpTimer =   (String) userData.getOrDefault("wrapUpTimer", "");
        // Read as text. If "dialogs" arrived as a nested element, Jackson would give a Map and the
        // cast would fail.
        String dialogs =  (String) userData.getOrDefault("dialogs", "");

        // create teams object
        Collection<FinesseTeam> teams = buildTeams((Map<String, Object>) userData.get("teams"));

        // build the final agent object with the builder
        return new FinesseAgent.FinesseUserBuilder(extension, loginId, loginName, uri)
                .firstName(firstName)
                .lastName(lastName)
                .state(state)
                .stateChangeTime(stateChangeTime)
                .mediaType(mediaType)
                .pendingState(pendingState)
                .reasonCodeId(reasonCodeId)
                .teamId(teamId)
                .teamName(teamName)
                .wrapUpTimer(wrapUpTimer)
                .dialogs(dialogs)
                .teams(teams)
                .build();
    }

    /**
     * Checks whether the agent data is valid, i.e. the agent has a login id.
     */
    public static boolean isAgentValid(FinesseAgent user) {
        // only the login id is checked for null
        return  user.loginId() != null;
    }

}
