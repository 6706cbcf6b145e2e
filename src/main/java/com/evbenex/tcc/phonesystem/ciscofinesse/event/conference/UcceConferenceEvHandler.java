/*
 * Checks whether the three conference participants (controller, consult call target and third
 * party) sit in the right roles on a UCCE system. It does this by comparing their media addresses
 * with either the cached conference details or the parent call's dialog fetched through the Dialog
 * API. The parent dialog ID is the last path segment of the event's associated dialog URI. The
 * REST client is built from the host, admin user and proxy data given to the constructor. Cache
 * lookups are keyed by the controller address carried on the event, and the base class is used
 * when that is absent. The inherited dialogId, conferenceCallParticipants and conferenceDetails
 * must be set before the checks run.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceStage;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseDialogProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class UcceConferenceEvHandler extends FinesseConferenceEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(UcceConferenceEvHandler.class);

    /**
     * Passes every argument unchanged to the base class; the conference-details map is keyed by
     * controller address (see the cache lookup below), and the host, admin user and proxy data
     * feed the Dialog API REST client.
     */
    public UcceConferenceEvHandler(String currentHost, Ccm.User adminUser, Map<String, FinesseConferenceDetails> conferenceData, String queueCtiRoutePointRegex, ProxyData proxyData) {
        super(currentHost, adminUser, conferenceData, queueCtiRoutePointRegex, proxyData);
    }

    @Override
    protected boolean areConfPartsConsistentWithDialogApiData(FinesseCallEvent finesseCallEvent, ConferenceType conferenceType) throws
            ParserConfigurationException,
            IOException,
            SAXException {
        logger.debug("Conference details cache and conference call participants list have not been found - proceeding with checking " +
                             "participant assignment using data from Dialog API.");

        // A null here covers every failed lookup path: no parent dialog ID, no dialog from the
        // REST call, or a dialog missing a required field; in each case the check answers false
        // instead of comparing.
        FinesseDialogProperties confDialogProperties = findConferenceDialogPropertiesBasedOnDialogApi(finesseCallEvent);
        if (confDialogProperties == null) {
            logger.debug("Cannot find conference dialog properties using Dialog API - cannot proceed with checking participant assignment " +
                                 "using data from Dialog API for dialog: {}.", dialogId);
            return false;
        }

        // Participants are read by fixed position, so the list must already hold at least three
        // entries ordered controller, consult call target, third party.
        FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        boolean areConfPartsConsistentWithDialogApiData;

        // For STANDARD the dialog's from address must be the third party and its to address the
        // controller; other types swap those two, while DNIS is always matched to the consult
        // target. Example: from 1001, to 2000, DNIS 3000 passes as STANDARD when the third party
        // is 1001, the controller 2000 and the consult target 3000; under another type the same
        // data would need the controller at 1001 and the third party at 2000.
        if (conferenceType.equals(ConferenceType.STANDARD)) {
            areConfPartsConsistentWithDialogApiData =
                    confDialogProperties.getFromAddressNumber().equals(thirdParty.getMediaAddress()) &&
                            confDialogProperties.getToAddressNumber().equals(conferenceController.getMediaAddress()) &&
                            confDialogProperties.getDnisNumber().equals(consultCallTarget.getMediaAddress());
        } else {
            areConfPartsConsistentWithDialogApiData =
                    confDialogProperties.getFromAddressNumber().equals(conferenceController.getMediaAddress()) &&
                            confDialogProperties.getToAddressNumber().equals(thirdParty.getMediaAddress()) &&
                            confDialogProperties.getDnisNumber().equals(consultCallTarget.getMediaAddress());
        }

        logger.debug("Checking if conference participants have been assigned correctly using data from Dialog API and conference call " +
                             "participants for dialog: {} - {}.", dialogId, areConfPartsConsistentWithDialogApiData);

        return areConfPartsConsistentWithDialogApiData;
    }

    @Override
    protected boolean areConfPartsConsistentWithConfDetailsData(ConferenceType conferenceType) {
        logger.debug("Conference details cache and conference call participants list have been found - proceeding with checking " +
                             "participant assignment using these objects.");

        FinesseParticipant conferenceController = conferenceCallParticipants.get(0);
        FinesseParticipant consultCallTarget = conferenceCallParticipants.get(1);
        FinesseParticipant thirdParty = conferenceCallParticipants.get(2);

        boolean areConfPartsConsistentWithConfDetailsData;

        // Same role mapping as the Dialog API check: the cached originating caller number plays
        // the from address, the originating called number the to address, and the consult call
        // target number the DNIS.
        if (conferenceType.equals(ConferenceType.STANDARD)) {
            areConfPartsConsistentWithConfDetailsData =
                    conferenceDetails.getOriginateCallerNumber().equals(thirdParty.getMediaAddress()) &&
                            conferenceDetails.getOriginateCalledNumber().equals(conferenceController.getMediaAddress()) &&
                            conferenceDetails.getConsultCallTargetNumber().equals(consultCallTarget.getMediaAddress());
        } else {
            areConfPartsConsistentWithConfDetailsData =
                    conferenceDetails.getOriginateCallerNumber().equals(conferenceController.getMediaAddress()) &&
                            conferenceDetails.getOriginateCalledNumber().equals(thirdParty.getMediaAddress()) &&
                            conferenceDetails.getConsultCallTargetNumber().equals(consultCallTarget.getMediaAddress());
        }

        logger.debug("Checking if conference participants have been assigned correctly using conference details cache and conference call " +
                             "participants for dialog: {} - {}.", dialogId, areConfPartsConsistentWithConfDetailsData);

        return areConfPartsConsistentWithConfDetailsData;
    }

    @Override
    protected FinesseDialogProperties findConferenceDialogPropertiesBasedOnDialogApi(FinesseCallEvent finesseCallEvent) throws
            ParserConfigurationException,
            IOException,
            SAXException {
        logger.debug("Trying to determine conference call details using Dialog API for dialog: {}.", dialogId);

        // The parent dialog ID and the client are produced again on each call; the fetched dialog
        // is not stored here.
        String parentCallDialogId = retrieveParentCallDialogId(finesseCallEvent);
        RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);

        FinesseDialogProperties confDialogProps = restClient.getDialogProperties(adminUser, parentCallDialogId);
        if (confDialogProps == null) {
            logger.debug("FinesseDialogProperties object is null, cannot proceed with determining conference call details using Dialog API " +
                                 "for dialog: {}.", dialogId);
            return null;
        }
        // A dialog that fails validation is handled like a missing one, so callers get either null
        // or a dialog whose ID, from and to addresses, call state and call type are all set.
        if (!areConfDialogPropertiesValid(confDialogProps)) {
            logger.debug("Cannot proceed with determining conference call details using Dialog API for dialog: {}, if any value other than " +
                                 "dnisNumber is not present. Returning empty list.", dialogId);
            return null;

        } else {
            logger.debug("Returning list of conference call details: [dialogId: {}, fromAddress: {}, toAddress: {}, DNIS: {}, " +
                                 "dialedNumber: {}, callState: {} and callType: {}", confDialogProps.getDialogId(), confDialogProps.getFromAddressNumber(),
                         confDialogProps.getToAddressNumber(), confDialogProps.getDnisNumber(), confDialogProps.getDialedNumber(),
                         confDialogProps.getCallState(), confDialogProps.getCallType());
            return confDialogProps;
        }
    }

    /**
     * Rejects the dialog when its ID, from address or to address is empty, or when its call state
     * or call type is UNKNOWN.
     */
    private boolean areConfDialogPropertiesValid(FinesseDialogProperties confDialogProps) {
        // DNIS is not required
        return !(StringUtils.isEmpty(confDialogProps.getDialogId()) ||
                StringUtils.isEmpty(confDialogProps.getFromAddressNumber()) ||
                StringUtils.isEmpty(confDialogProps.getToAddressNumber()) ||
                StringUtils.isEmpty(confDialogProps.getDialogId()) ||
                confDialogProps.getCallState().equals(FinesseCallEvent.CallState.UNKNOWN) ||
                confDialogProps.getCallType().equals(FinesseMediaProperties.CallType.UNKNOWN));
    }

    @Override
    protected String retrieveParentCallDialogId(FinesseCallEvent finesseCallEvent) {
        // Only an event with exactly two participants is treated as the child call; any other
        // count gives null.
        if (finesseCallEvent.getParticipants().size() != 2) {
            logger.debug("There should be two participants in child call. Cannot proceed with retrieving parent call dialog ID for dialog: " +
                                 "{}.", dialogId);
            return null;
        }

        String associatedDialogUri = finesseCallEvent.getAssociatedDialogUri();
        if (StringUtils.isEmpty(associatedDialogUri)) {
            logger.debug("Associated dialog uri property is empty. Cannot proceed with retrieving parent call dialog ID for dialog: {}.",
                         dialogId);
            return null;
        }

        // Keeps the text after the last slash, so a URI ending in /Dialog/12345 gives 12345; with
        // no slash, lastIndexOf returns -1 and the whole string is kept.
        String parentCallDialogId = StringUtils.substring(associatedDialogUri, associatedDialogUri.lastIndexOf("/") + 1);
        if (StringUtils.isEmpty(parentCallDialogId) && !StringUtils.isNumeric(parentCallDialogId)) {
            logger.debug("Parent call dialog ID has not been retrieved. Cannot proceed with retrieving parent call dialog ID for dialog: {}.",
                         dialogId);
            return null;
        }

        logger.debug("Retrieved parent call dialog ID value: {} for dialog: {}.", parentCallDialogId, dialogId);
        return parentCallDialogId;
    }

    @Override
    protected String getConferenceControllerFromCache(FinesseCallEvent finesseCallEvent) {
        // The UCCE event carries the controller address directly; when it is empty, the base class
        // lookup decides instead.
        String conferenceControllerAddress = finesseCallEvent.getConferenceController();
        if (StringUtils.isEmpty(conferenceControllerAddress)) {
            logger.debug("Cannot find conference controller property for dialog: {} using UCCE implementation - trying again default way.",
                         dialogId);
            return super.getConferenceControllerFromCache(finesseCallEvent);
        }

        logger.debug("Retrieved conference controller address: {} for dialog: {}.", conferenceControllerAddress, dialogId);
        return conferenceControllerAddress;
    }

    @Override
    protected FinesseConferenceDetails getConferenceDetailsFromCache(FinesseCallEvent finesseCallEvent) {
        String conferenceControllerNumber = finesseCallEvent.getConferenceController();
        if (StringUtils.isEmpty(conferenceControllerNumber)) {
            logger.debug("Cannot find conference controller property for dialog: {} using UCCE implementation - trying again default way.",
                         dialogId);
            return super.getConferenceDetailsFromCache(finesseCallEvent);
        }

        FinesseConferenceDetails conferenceDetails = null;
        // The controller number is the map key, and the details are returned only when the
        // base-class check reports this conference as already processed and cached; otherwise the
        // result is null.
        if (isProcessedConferenceCached(finesseCallEvent, conferenceControllerNumber)) {
            conferenceDetails = conferenceData.get(conferenceControllerNumber);
        } else {
            logger.debug("Cannot find processed conference details in cache for dialog: {}.", dialogId);
        }

        logger.debug("Retrieved conference details: {} for dialog: {}.", conferenceDetails, dialogId);
        return conferenceDetails;
    }

    @Override
    protected boolean checkIfDataIsCorrectForEndOfConfEv(FinesseCallEvent finesseCallEvent, FinesseConferenceDetails conferenceDetails) {
        logger.debug("Processed event (dialog ID: {}) is end-of-conference event, making sure the data found is correct.", dialogId);

        FinesseConferenceStage conferenceStage = conferenceDetails.getConferenceStage();
        logger.debug("Cached details are indicating that conference (dialog ID: {}) is in stage: {}.", dialogId, conferenceStage);

        // Only a conference still in the CREATED stage is accepted as correct for an
        // end-of-conference event; any other stage gives false.
        boolean checkIfDataIsCorrectForEndOfConfEv = conferenceDetails.getConferenceStage().equals(FinesseConferenceStage.CREATED);
        logger.debug("Ensuring if data found (dialog ID: {}) is correct for end-of-conference event: {}.", dialogId,
                     checkIfDataIsCorrectForEndOfConfEv);

        return checkIfDataIsCorrectForEndOfConfEv;
    }
}
