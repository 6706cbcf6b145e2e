package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseParentCallFinder {

  private static final Logger logger = LoggerFactory.getLogger(FinesseParentCallFinder.class);

  public static final String NINE_DIGIT_CHAR = "9";
  public static final String PLUS_SIGN_CHAR = "+";
  
  public Collection<String> getParentCallParticipants(FinesseCallEvent finesseCallEvent, 
      String queueCtiRoutePointRegex) {
    Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
    String listedEventParticipants = eventParticipants.stream()
        .map(FinesseParticipant::getMediaAddress)
        .collect(Collectors.joining(", "));
    String dialogId = finesseCallEvent.getId();
    String eventCallType = finesseCallEvent.getMediaProperties().getCallType().toString();
    List<String> addressesList = getParticipantAddressesList(finesseCallEvent);
    String firstAddress = addressesList.isEmpty() ? null : addressesList.get(0);
    // getParticipantAddressesList returns either an empty list or exactly two addresses, so get(1)
    // is reached only when a second element exists.
    String secondAddress = addressesList.isEmpty() ? null : addressesList.get(1);
    
    // Both addresses must be non-empty; otherwise there is no pair to build a cache lookup key
    // from.
    if (!(StringUtils.isEmpty(firstAddress) || StringUtils.isEmpty(secondAddress))) {
      // Keys use the form "first_second", for example "1001_2002". proceedWithFindingParents
      // splits them at the first underscore, so this format must match there.
      String standardKey = firstAddress + "_" + secondAddress;
      String invertedKey = secondAddress + "_" + firstAddress;
      
      /* we assume that finesse will display 2 participants - according to this we can use
       * participants addresses to determine parents */
      
      Collection<String> foundParents = new ArrayList<>();
      logger.debug("Trying to find parents with standard participants order: {} for "
          + "dialog: {} [callType: {}, participants: {}]", 
          standardKey, dialogId, eventCallType, listedEventParticipants);
      
      Collection<FinesseParticipant> parentsWithStandardParticipantsOrder = 
          getParticipantsByExtensions(finesseCallEvent.getId(), firstAddress, secondAddress,
              queueCtiRoutePointRegex);
      
      if (!CollectionUtils.isEmpty(parentsWithStandardParticipantsOrder)) {
        /* next step depends on whether parent call was found or not */
        foundParents = proceedWithFindingParents(parentsWithStandardParticipantsOrder, 
            dialogId, standardKey);
      }
      // Null means the cached pair equals this call's own pair. This check must come before the
      // inverted search so that a self-match stops the lookup.
      if (foundParents == null) {
        /* in this case cached consult call event was found but (participant1): (participant2) pair
         * of this event is equal to the pair of that call */
        logger.debug("There was an attempt to assign call as parent of itself - "
            + "cannot proceed with retrieving parent call participants for dialog: {}.", dialogId);
        return Collections.emptyList();
      }
      
      // The inverted order is tried only when the standard order found no cached participants. If
      // cached participants were found but gave an empty result, it is not tried.
      if (CollectionUtils.isEmpty(parentsWithStandardParticipantsOrder)) {
        /* in this case the consult call was possibly assigned with different order of participants
         * than current event, lets try searching for parents again with inverted participants
         * order */
        logger.debug("Trying again to find parents with inverted participants order: {} for "
            + "dialog: {} [callType: {}, participants: {}]", invertedKey, dialogId, eventCallType,
            listedEventParticipants);
        Collection<FinesseParticipant> parentsWithInvertedParticipantsOrder = 
            getParticipantsByExtensions(dialogId, secondAddress, firstAddress, 
                queueCtiRoutePointRegex);
        if (!CollectionUtils.isEmpty(parentsWithInvertedParticipantsOrder)) {
          // This can also return null for a self-match, and the caller treats null as no parent.
          foundParents = proceedWithFindingParents(parentsWithInvertedParticipantsOrder, dialogId, 
              invertedKey);
        } else {
          logger.debug("Cannot set parent call participants for dialog: {}.", 
              finesseCallEvent.getId());
        }
      }
      // The result is two addresses or an empty collection. It can also be null when the inverted
      // pair matched the call itself.
      return foundParents;
    } else {
      logger.debug("At least one of addresses is empty - cannot proceed with retrieving parent "
          + "call participants for dialog: {}.", dialogId);
      return Collections.emptyList();
    }
  }

  /**
   * Returns exactly two non-empty addresses or an empty list. With exactly two participants, their
   * media addresses are used in the collection's iteration order. Otherwise the from address and
   * the DNIS or its fallbacks are used.
   */
  public List<String> getParticipantAddressesList(FinesseCallEvent finesseCallEvent) {
    String dialogId = finesseCallEvent.getId();
    Collection<FinesseParticipant> eventParticipants = finesseCallEvent.getParticipants();
    String firstAddress;
    String secondAddress;
    
    if (eventParticipants.size() == 2) {
      logger.debug("There are two participants in dialog - using participants addresses "
          + "to determine parents for dialog: {}.", dialogId);
      firstAddress = eventParticipants.stream()
          .map(FinesseParticipant::getMediaAddress)
          .findFirst()
          .orElse(null);
      secondAddress = eventParticipants.stream()
          .map(FinesseParticipant::getMediaAddress)
          .skip(1)
          .findFirst()
          .orElse(null);
    } else {
      logger.debug("Participants number is different from two - determining addresses "
          + "using event properties for dialog: {}.", dialogId);
      List<String> eventProperties = getFinesseEventProperties(finesseCallEvent);
      // getFinesseEventProperties always returns two elements, though either may be null or empty;
      // that is checked below.
      firstAddress = eventProperties.get(0);
      secondAddress = eventProperties.get(1);
    }
    if (!(StringUtils.isEmpty(firstAddress) || StringUtils.isEmpty(secondAddress))) {
      List<String> participantAddresses = new ArrayList<>(
          Arrays.asList(firstAddress, secondAddress));
      logger.debug("Retrieved participants addresses: {} for dialog: {}.", participantAddresses,
          dialogId);
      return participantAddresses;
    } else {
      logger.debug("At least one of addresses is empty - cannot proceed with determining "
          + "participant addresses for dialog: {}.", dialogId);
      return Collections.emptyList();
    }
  }

  /**
   * The second address falls back in this order: DNIS, then dialed number, then to address. For
   * example, an empty DNIS with dialed number "5000" gives "5000".
   */
  private List<String> getFinesseEventProperties(FinesseCallEvent finesseCallEvent) {
    String firstAddress = finesseCallEvent.getFromAddress();
    String secondAddress = finesseCallEvent.getMediaProperties().getDNIS();

    if (StringUtils.isEmpty(secondAddress)) {
      if (StringUtils.isEmpty(finesseCallEvent.getMediaProperties().getDialedNumber())) {
        secondAddress = finesseCallEvent.getToAddress();
      } else {
        secondAddress = finesseCallEvent.getMediaProperties().getDialedNumber();
      }
    }
    logger.debug("Returning following addresses based on event properties - first address: {} "
        + "and second address: {} for dialog: {}.", firstAddress, secondAddress, 
        finesseCallEvent.getId());
    return new ArrayList<>(Arrays.asList(firstAddress, secondAddress));
  }

  /**
   * Calculates parent participants for finesse event using Queue CTI Route point regex and tries
   * assign parent participants to the call event created from this finesse event.
   * @param callEvents             collection for retrieving parent participants
   * @param finesseCallEvent       events with data for retrieving parent participants
   * @param queueCtiRoutePointRegex CTI route point regex for checking consult call type
   * @param voicemailRegex         regex for skipping call events originating from voicemail
   */
  public void fillParentCallParticipants(Collection<? extends PSEvent> callEvents, 
      FinesseCallEvent finesseCallEvent, String queueCtiRoutePointRegex, String voicemailRegex) {
    // Only CallEvent instances are kept; other PSEvent types are ignored. The cast is unchecked.
    Collection<CallEvent<FinesseCall>> finesseCallEvents = new ArrayList<>();
    if (!callEvents.isEmpty()) {
      for (PSEvent event : callEvents) {
        if (event instanceof CallEvent<?>) {
          finesseCallEvents.add((CallEvent<FinesseCall>)event);
        }
      }
    }
    if (CollectionUtils.isEmpty(finesseCallEvents)) {
      logger.debug("Cannot proceed with linking parent call to call as call events list is empty.");
      return;
    }
    // Parent lookup reads only this shared consult call cache, so an empty cache means no event
    // can be linked.
    if (MapUtils.isEmpty(CiscoFinesseAdapter.consultCallData)) {
      logger.debug("Cannot proceed with linking parent call to call as consult call data cache "
          + "is empty.");
      return;
    }
    for (CallEvent<FinesseCall> callEvent : finesseCallEvents) {
      // The dialog ID and the parent lookup depend only on finesseCallEvent, so every
      // non-voicemail call event here receives the same pair.
      String dialogId = finesseCallEvent.getId();
      String originatingPhoneNumber = callEvent.getOriginatingPhoneNumber();
      String extension = callEvent.getExtension().getNumber();
      String callType = callEvent.getCallType().name();
      String callDirection = callEvent.getDirection().name();  
      // Pattern.matches needs the whole number to match voicemailRegex, not just part of it.
      if (Pattern.matches(voicemailRegex, originatingPhoneNumber)) {
        logger.debug("There is an attempt to link parent call to call event, where originating "
            + "phone number is voicemail: [dialog ID: {}, originating phone number: {}, extension: "
            + "{}, call type: {} and call direction: {}]. Skipping this event.", 
            dialogId, originatingPhoneNumber, extension, callType, callDirection);
        continue;
      }
      Collection<String> parentCallParticipants = 
          getParentCallParticipants(finesseCallEvent, queueCtiRoutePointRegex);
      /* parent call can be taken only if parent call participants size equals 2, otherwise parent
       * call cannot be linked with event */
      if (parentCallParticipants == null || parentCallParticipants.size() != 2) {
        logger.debug("Cannot link parent call for dialog ID: {}", finesseCallEvent.getId());
        continue;
      } else {
        logger.debug("For call event with following properties: [dialog ID: {}, originating "
            + "phone number: {}, extension: {}, call type: {} and call direction: {}] "
            + "parents have been set to {} and {}.", 
            dialogId, originatingPhoneNumber, extension, callType, callDirection,
            parentCallParticipants.stream()
                .findFirst().get(), parentCallParticipants.stream().skip(1).findFirst().get());
      }
      // The pair keeps the order taken from the cached parent participants.
      callEvent.linkParentCall(parentCallParticipants);
    }
    
  }

  /**
   * Method returns consult call participants for key which consists of call addresses from the 
   * calculated consult call data. If participants cannot be found for the consult call target,
   * it tries an alternative target address with "+" replaced by "9", and then the last cached
   * entry if its key matches the CTI route point regex.
   * @param dialogId                dialog ID for parent participants search
   * @param consultCallSourceAddress the primary source for using parent participants data cache
   * @param consultCallTargetAddress  the primary target for using parent participants data cache
   * @param queueCtiRoutePointRegex regex for identifying CTI route point being end of
   *                             the consulting call
   * @return collection of FinesseParticipant or empty collection
   */
  public Collection<FinesseParticipant> getParticipantsByExtensions(String dialogId, 
        String consultCallSourceAddress, String consultCallTargetAddress, 
        String queueCtiRoutePointRegex) {
    // The outer cache key must equal the source address exactly.
    Map<String, Collection<FinesseParticipant>> conferenceCallParticipants = 
          CiscoFinesseAdapter.consultCallData.entrySet().stream()
            .filter(e -> e.getKey().equals(consultCallSourceAddress))
            .map(Map.Entry::getValue)
            .findAny()
            .orElse(new LinkedHashMap<>());
    // No cache entry for this source means none of the fallbacks below can apply.
    if (MapUtils.isEmpty((conferenceCallParticipants))) {
      logger.debug("Cannot retrieve conference call participants for dialog: {} using: {} as "
          + "consult call source.", dialogId, consultCallSourceAddress);
      return Collections.emptyList();
    }
    /* try to use consult call target for parent call participants - in such case we are in
     * possession of first participant for parent call */
    Collection<FinesseParticipant> cachedParentParticipants = 
          conferenceCallParticipants.get(consultCallTargetAddress);
    if (CollectionUtils.isNotEmpty(cachedParentParticipants)) {
      logger.debug("Cached parent participants for dialog: {} have been found using: {} as "
          + "consult call source and: {} as consult call target.", 
          dialogId, consultCallSourceAddress, consultCallTargetAddress);
      return cachedParentParticipants;
    }
    // This uses the first key in the inner map's iteration order. The map is non-empty at this
    // point, so "" is never actually used.
    String cachedExtensionToNr = conferenceCallParticipants.keySet().stream()
        .findFirst().orElse("");
    /* there is a theoretical possibility that cached consult number could be of format "9AAAY" and 
     * call target could be of format "+XXX" - we need to test this to handle this scenario */
    if (cachedExtensionToNr.startsWith(NINE_DIGIT_CHAR) 
        && consultCallTargetAddress.startsWith(PLUS_SIGN_CHAR)) {
      // replace swaps every "+", not only the leading one. For example, "+1234" becomes "91234" to
      // match a cached key "91234".
      String modifiedConsultCallTargetAddress = consultCallTargetAddress.replace(PLUS_SIGN_CHAR, 
          NINE_DIGIT_CHAR);
      logger.debug("Using alternative consult call target address: {} for dialog: {}.",
          modifiedConsultCallTargetAddress, dialogId);
      cachedParentParticipants = conferenceCallParticipants.get(modifiedConsultCallTargetAddress);
      if (CollectionUtils.isNotEmpty(cachedParentParticipants)) {
        logger.debug("Cached parent participants for dialog: {} have been found using: {} as "
            + "consult call source and: {} as consult call target.", 
            dialogId, consultCallSourceAddress, modifiedConsultCallTargetAddress);
        return cachedParentParticipants;
      }
    }
    
    /* consult call target is not in the cache or participant list is empty - we need to find 
     * it again as consult call target could be replaced by CTI route point - lets test this */
    logger.debug("Cached parent participants for dialog: {} have not been found using: {} as "
        + "consult call source and: {} as consult call target. Consult call target could be CTI "
        + "route point.",
        dialogId, consultCallSourceAddress, consultCallTargetAddress);
    // This walks to the last entry in the inner map's iteration order, which is the only entry
    // checked against the route point regex.
    Iterator<Map.Entry<String, Collection<FinesseParticipant>>> iterator = 
        conferenceCallParticipants.entrySet().iterator();  // not a for loop
    Map.Entry<String, Collection<FinesseParticipant>> consultEntry = null;
    while (iterator.hasNext()) { // until we get to the last element 
        consultEntry = iterator.next();
    }
    // The last key must fully match queueCtiRoutePointRegex; any other last key gives an empty
    // result.
    if (consultEntry != null && Pattern.matches(queueCtiRoutePointRegex, consultEntry.getKey())) {
      /* now we know that we have this consult call target as last element of parent participant 
       * cached list for call source extension we are in possession of this parent, although
       * it has changed 
       */
      logger.debug("Cached parent participants for dialog: {} have been found using: {} as "
          + "consult call source and CTI route point regex. Consult call target endpoint name "
          + "in this case is: {}.", dialogId, consultCallSourceAddress, consultEntry.getKey());
      return consultEntry.getValue();
    }
    return Collections.emptyList();
  }
  
  /**
   * Method tries to retrieve parent call for dialog. Operates on collection of parent participants
   * by appending the collection elements to first and then second array element.
   * @param cachedParentParticipants participants of finessed consult call
   * @param dialogId               called dialog for parent retrieval
   * @param key                    key under which cached parent participants were found
   * @return two call participant addresses forming parent of called dialog, empty list if they
   *         cannot be determined, or null if the call would be a parent of itself
   */
  public Collection<String> proceedWithFindingParents(
      Collection<FinesseParticipant> cachedParentParticipants, String dialogId, String key) {
    if (CollectionUtils.isEmpty(cachedParentParticipants)) {
      logger.debug("Cached parent participants have not been found. Cannot proceed with assigning "
          + "parent call for dialog: {}.", dialogId);
      return Collections.emptyList();
    }
    // Only exactly two cached participants can form a parent; one or three or more give an empty
    // list.
    if (cachedParentParticipants.size() == 2) {
      /* there is an assumption - if we have parent collection of two elements then none of them is
       * CTI Route Point and each of them is equal to call participant */
      logger.debug("Trying to retrieve parent call for dialog: {} with key: {} returned cached "
          + "parent participants: {}", dialogId, key, cachedParentParticipants.stream()
          .map(FinesseParticipant::getMediaAddress)
          .collect(Collectors.toList()));
      List<FinesseParticipant> parentsList = new ArrayList<>(cachedParentParticipants);
      String firstParticipantAddress = parentsList.get(0).getMediaAddress();
      String secondParticipantAddress = parentsList.get(1).getMediaAddress();
      /* before we are going to assign the retrieved parent for dialog, we have to check whether
       * it is a parent of itself */
      String firstAddress = key.substring(0, key.indexOf("_"));
      String secondAddress = key.substring(key.indexOf("_") + 1);
      // Only the same order counts as self. A cached pair that equals the key reversed is still
      // returned as a parent.
      if (firstParticipantAddress.equals(firstAddress) 
          && secondParticipantAddress.equals(secondAddress)) {
        /* this call cannot be assigned as parent for itself */
        logger.debug("Cannot assign call as a parent of itself for dialog: {}.", dialogId);
        return null;
      }
      return Arrays.asList(firstParticipantAddress, secondParticipantAddress);
    } else {
      logger.debug("Missing at least one of two cached parents. Cannot proceed with assigning "
          + "parent call for dialog: {}.", dialogId);
    }
    return Collections.emptyList();
  }

}
