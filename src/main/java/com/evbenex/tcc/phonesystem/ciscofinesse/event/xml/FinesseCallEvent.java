/*
 * Parses a Finesse dialog notification into a typed call event. build(String) parses the XML into
 * a FinesseEvent, and build(FinesseEvent) copies the dialog map into fields, mostly defaulting to
 * empty strings. It also maps the state text to CallState and builds MediaProperties and the
 * Participant list. The query methods then classify the call from its media call type and locate
 * the agent's participant state. Nearly all of them dereference mediaProperties, so they expect a
 * dialog that carried media properties.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Needed because the parsed dialog is read through raw Map and Collection casts.
 */
@SuppressWarnings("unchecked")
public class FinesseCallEvent extends FinesseEvent {

  private static final Logger logger = LoggerFactory.getLogger(FinesseCallEvent.class);

  private String associatedDialogUri;
  private String fromAddress;
  private String id;
  private String secondaryId;
  private String mediaType;
  /**
   * Stays UNKNOWN when the dialog's state text does not name a constant.
   */
  private CallState state = CallState.UNKNOWN;
  private String toAddress;
  private String uri;
  private String conferenceController;
  private MediaProperties mediaProperties;
  private Collection<Participant> participants;

  public String getSecondaryId() {
    return secondaryId;
  }

  public String getAssociatedDialogUri() {
    return associatedDialogUri;
  }

  public String getFromAddress() {
    return fromAddress;
  }

  public String getId() {
    return id;
  }

  public String getMediaType() {
    return mediaType;
  }

  public CallState getState() {
    return state;
  }

  public String getToAddress() {
    return toAddress;
  }

  public String getUri() {
    return uri;
  }

  public String getConferenceController() {
    return conferenceController;
  }

  public MediaProperties getMediaProperties() {
    return mediaProperties;
  }

  public Collection<Participant> getParticipants() {
    return participants;
  }

  public static FinesseCallEvent build(String xml) throws IOException {
    FinesseEvent xmlEvent = FinesseEvent.parseXml(xml);
    return build(xmlEvent);
  }

  public static FinesseCallEvent build(FinesseEvent finesseEvent) throws IOException {
    // A null dialog map makes build return null, so callers must check the result.
    Map<String, Object> dialog = getDialogMap(finesseEvent);

    if (dialog != null) {
      FinesseCallEvent callEvent = new FinesseCallEvent();
      callEvent.associatedDialogUri = (String) dialog.getOrDefault("associatedDialogUri", "");
      callEvent.fromAddress = (String) dialog.getOrDefault("fromAddress", "");
      callEvent.id = (String) dialog.getOrDefault("id", "");
      // Unlike the other strings, there is no default here, so this can be null; isTransfer treats
      // null as empty.
      callEvent.secondaryId = (String) dialog.get("secondaryId");
      callEvent.mediaType = (String) dialog.getOrDefault("mediaType", "");

      // valueOf is case-sensitive and throws on a missing or empty state. The exception is logged
      // and state keeps its UNKNOWN default rather than failing the whole build.
      String stateStr = (String) dialog.getOrDefault("state", "");
      try {
        callEvent.state = CallState.valueOf(stateStr);
      } catch (Exception e) {
        logger.error(
            "Failed to map Call State to a valid Enum values: {}, State: {}",
            CallState.values(),
            stateStr);
      }

      callEvent.toAddress = (String) dialog.getOrDefault("toAddress", "");
      callEvent.uri = (String) dialog.getOrDefault("uri", "");
      callEvent.conferenceController = (String) dialog.getOrDefault("conferenceController", "");
      // The base fields are copied before participants are built because the extension choice
      // below reads getEvent and getRequestId.
      callEvent.setEvent(finesseEvent.getEvent());
      callEvent.setRequestId(finesseEvent.getRequestId());
      callEvent.setSource(finesseEvent.getSource());

      // If the dialog has no map here, mediaProperties stays null; the extension rule then falls
      // back to toAddress.
      Object mediaProperties = dialog.get("mediaProperties");
      if (mediaProperties instanceof Map) {
        callEvent.mediaProperties = MediaProperties.build((Map) mediaProperties);
      }

      Object participants = dialog.get("participants");
      if (participants instanceof Collection) {
        // The extension passed to Participant.build defaults to fromAddress. It switches to
        // toAddress when media properties are missing, or when the call is not OUT and is neither
        // a consult ALERTING via PUT nor a consult ACTIVE with no request id. For example, an
        // ACD_IN call uses toAddress, while an OUT call keeps fromAddress. The null check comes
        // first so isOutbound is never reached on null.
        String extension = callEvent.fromAddress;
        if (callEvent.mediaProperties == null
            || (!callEvent.isOutbound()
                && !(callEvent.isConsult()
                    && callEvent.getState().equals(CallState.ALERTING)
                    && callEvent.getEvent().equals(FinesseEvent.Method.PUT))
                && !(callEvent.isConsult()
                    && callEvent.getState().equals(CallState.ACTIVE)
                    && StringUtils.isEmpty(callEvent.getRequestId())))) {
          extension = callEvent.toAddress;
        }
        callEvent.participants =
            Participant.build((Collection) participants, extension);
      }

      return callEvent;
    }

    return null;
  }

  /**
   * The agent is the called party unless the call type is OUT, where it is the caller. The match
   * ignores case and trims only the participant's address. If no participant matches, the dialog's
   * own state name is returned.
   */
  public String getAgentCallState() {
    String agentExtension = this.toAddress;
    if (this.mediaProperties.getCallType().equals(MediaProperties.CallType.OUT)) {
      agentExtension = this.fromAddress;
    }
    for (Participant p : this.participants) {
      if (p.getMediaAddress().trim().toLowerCase().equalsIgnoreCase(agentExtension)) {
        return p.getState().name();
      }
    }
    logger.warn(
        "Agent State Not found. This may lead to incorrect Call Status. Returning default Call Status");
    return this.state.name();
  }

  /**
   * True when any participant matches neither the from nor the to address and is not an
   * AGENT_DEVICE. The reduce ORs every mapped value, so an empty list gives false.
   */
  public boolean isVoicemail() {
    return this.participants.stream()
        .map(
            p ->
                !p.getMediaAddress().equalsIgnoreCase(this.fromAddress)
                    && !p.getMediaAddress().equalsIgnoreCase(this.toAddress)
                    && !p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE"))
        .reduce(Boolean.FALSE, (isCurrentParticipantVoicemail, isNextParticipantVoicemail) -> isCurrentParticipantVoicemail || isNextParticipantVoicemail);
  }

  public boolean isOutbound() {
    MediaProperties.CallType callType = this.getMediaProperties().getCallType();
    return callType.equals(MediaProperties.CallType.OUT);
  }

  public boolean isInbound() {
    MediaProperties.CallType callType = this.getMediaProperties().getCallType();

    return callType.equals(MediaProperties.CallType.OTHER_IN)
        || callType.equals(MediaProperties.CallType.AGENT_INSIDE)
        || callType.equals(MediaProperties.CallType.ACD_IN)
        || callType.equals(MediaProperties.CallType.PREROUTE_ACD_IN);
  }

  /**
   * A CONSULT call type alone is not enough; a non-empty dialed number is also required.
   */
  public boolean isConsult() {
    MediaProperties.CallType callType = this.getMediaProperties().getCallType();
    return callType.equals(MediaProperties.CallType.CONSULT)
        && !StringUtils.isEmpty(this.mediaProperties.getDialedNumber());
  }

  /**
   * Requires a secondary id, so a TRANSFER dialog whose secondaryId is null or empty is not a
   * transfer.
   */
  public boolean isTransfer() {
    MediaProperties.CallType callType = this.getMediaProperties().getCallType();
    return callType.equals(MediaProperties.CallType.TRANSFER)
        && !StringUtils.isEmpty(this.secondaryId);
  }

  public boolean isConference() {
    MediaProperties.CallType callType = this.getMediaProperties().getCallType();
    return callType.equals(MediaProperties.CallType.CONFERENCE);
  }

  /**
   * CONSULT_OFFERED counts as offered, so consult-offered dialogs reach the offered handlers.
   */
  public boolean isOffered() {
    MediaProperties.CallType callType = this.getMediaProperties().getCallType();
    return callType.equals(MediaProperties.CallType.OFFERED)
        || callType.equals(MediaProperties.CallType.CONSULT_OFFERED);
  }

  @Override
  public String toString() {
    return "FinesseCallEvent{"
        + "associatedDialogUri='"
        + associatedDialogUri
        + '\''
        + ", fromAddress='"
        + fromAddress
        + '\''
        + ", id='"
        + id
        + '\''
        + ", secondaryId='"
        + secondaryId
        + '\''
        + ", mediaType='"
        + mediaType
        + '\''
        + ", state="
        + state
        + ", toAddress='"
        + toAddress
        + '\''
        + ", uri='"
        + uri
        + '\''
        + ", mediaProperties="
        + mediaProperties
        + ", participants="
        + participants
        + ", base="
        + super.toString()
        + '}';
  }

  public enum CallState {
    UNKNOWN,
    DROPPED,
    ALERTING,
    INITIATING,
    INITIATED,
    ACTIVE,
    FAILED,
    ACCEPTED,
    HELD
  }
}
