/*
 * Turns a Finesse dialog event, given as raw XML or as an already parsed event, into a
 * FinesseCallEvent, and classifies such events by their call type, dialed number, secondary id and
 * participants. The build path reads string fields from the dialog map and parses the state. It
 * then builds the media properties, decides whether the agent side is toAddress or fromAddress,
 * and builds the participants with that extension. A null result means the dialog, media
 * properties or participants were missing. Every classifier reads mediaProperties.getCallType(),
 * so it needs an event whose media properties and call type are set.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties.CallType;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseCallEventUtils
{
    private static final Logger logger = LoggerFactory.getLogger( FinesseCallEventUtils.class );


    public static FinesseCallEvent build( String xml ) throws IOException
    {
        // The XML is parsed into a FinesseEvent first, and then the same map-based build runs as
        // for an already parsed event.
        return build( FinesseModelsUtils.parseFinesseEventXml( xml ) );
    }


    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static FinesseCallEvent build( FinesseEvent finesseEvent ) throws IOException
    {
        Map<String, Object> dialog = FinesseModelsUtils.getDialogMap( finesseEvent );
        // An absent or empty dialog gives null rather than an exception, so callers must
        // null-check the result.
        if( MapUtils.isEmpty( dialog ) ) return null;

        // Missing string fields default to the empty string, except secondaryId, which stays null
        // when absent; a non-String value under any of these keys fails the cast with
        // ClassCastException.
        String       id           = (String) dialog.getOrDefault( "id", "" );
        String       secondaryId  = (String) dialog.get( "secondaryId" );
        String       uri          = (String) dialog.getOrDefault( "uri", "" );
        String       associatedDialogUri = (String) dialog.getOrDefault( "associatedDialogUri", "" );
        String       fromAddress  = (String) dialog.getOrDefault( "fromAddress", "" );
        String       toAddress    = (String) dialog.getOrDefault( "toAddress", "" );
        String       mediaType    = (String) dialog.getOrDefault( "mediaType", "" );

        String stateString = (String) dialog.getOrDefault( "state", "" );
        // valueOf throws for any name that is not a constant, including the empty default, so a
        // missing or unknown state is logged and left as UNKNOWN instead of aborting the build.
        CallState state = CallState.UNKNOWN;
        try {
            state = CallState.valueOf( stateString );
        } catch ( Exception e ) {
            logger.error( "Failed to parse call state value: {}.", stateString );
        }

        String       conferenceController = (String) dialog.getOrDefault( "conferenceController", "" );

        Map<String, Object>    mediaPropertiesObject = (Map<String, Object>) dialog.get( "mediaProperties" );
        FinesseMediaProperties mediaProperties       = FinesseModelsUtils.buildMediaProperties( mediaPropertiesObject );
        // Media properties are required because the extension choice below reads the call type and
        // dialed number from them.
        if( mediaProperties == null ) {
            logger.error( "Failed to get media properties when trying to build Finesse call event." );
            return null;
        }

        Collection             participantsObject = (Collection) dialog.get( "participants" );
        if( CollectionUtils.isEmpty( participantsObject ) ) {
            logger.error( "Failed to get participants when trying to build Finesse call event." );
            return null;
        }

        String extension;

        // For example, an OUT call, a CONSULT call that is ALERTING on a PUT event, or a CONSULT
        // call that is ACTIVE with an empty requestId all take fromAddress; other calls take
        // toAddress.
        if ( isExtensionEqualToToAddress( mediaProperties, state, finesseEvent ) )
            extension = toAddress;
        else extension = fromAddress;

        Collection<FinesseParticipant> participants = FinesseParticipantUtils.build( participantsObject, extension );

        FinesseCallEvent finesseCallEvent =
                new FinesseCallEvent.CallEventBuilder( id, fromAddress, toAddress )
                        .secondaryId( secondaryId )
                        .uri( uri )
                        .associatedDialogUri( associatedDialogUri )
                        .mediaType( mediaType )
                        .state( state )
                        .conferenceController( conferenceController )
                        .mediaProperties( mediaProperties )
                        .participants( participants )
                        .build();
        // Event method, request id and source are not builder arguments, so they are copied from
        // the wrapping event after building.
        finesseCallEvent.setEvent( finesseEvent.getEvent() );
        finesseCallEvent.setRequestId( finesseEvent.getRequestId() );
        finesseCallEvent.setSource( finesseEvent.getSource() );

        return finesseCallEvent;
    }


    /**
     * If we have call state ALERTING that means fromAddress is equal with dialedNumber
     * that is why we will take dialedNumber in FinesseParticipantUtils.build in order to build participants correctly.
     *
     * If we have ACTIVE state that means that call agent was the originator and dialedNumber is equal to toAddress,
     * and in that case we will have the event's requestId.
     * In this case in FinesseParticipantUtils.build we will take toAddress.
     *
     * When callType of outbound call is OUT, fromAddress is equal to dialedNumber,
     * and we will take fromAddress in FinesseParticipantUtils.build.
     */
    private static boolean isExtensionEqualToToAddress( FinesseMediaProperties mediaProperties, CallState state, FinesseEvent finesseEvent )
    {
        String dialedNumber = mediaProperties.getDialedNumber();
        CallType callType = mediaProperties.getCallType();

        // Trace: PREROUTE_ACD_IN with an empty dialed number is not a consult, so unless the type
        // is OUT the result is true and toAddress is used. A null call type or state throws
        // NullPointerException here.
        return !callType.equals( CallType.OUT ) &&
                !( isConsult( callType, dialedNumber ) &&
                    state.equals( CallState.ALERTING ) &&
                    finesseEvent.getEvent().equals( Method.PUT ) ) &&
                !( isConsult( callType, dialedNumber ) &&
                    state.equals( CallState.ACTIVE ) &&
                    StringUtils.isEmpty( finesseEvent.getRequestId() ) );
    }


    /**
     * Uses toAddress as the agent's extension, or fromAddress for OUT calls, and returns the state
     * of the first participant whose trimmed media address matches it ignoring case. If no
     * participant matches, it falls back to the state of the whole dialog.
     */
    public static String getAgentCallState( FinesseCallEvent finesseCallEvent )
    {
        String agentExtension = finesseCallEvent.getToAddress();

        if( finesseCallEvent.getMediaProperties().getCallType().equals( CallType.OUT ) )
            agentExtension = finesseCallEvent.getFromAddress();

        for ( FinesseParticipant p : finesseCallEvent.getParticipants() ) {
            if ( p.getMediaAddress().trim().toLowerCase().equalsIgnoreCase( agentExtension ) )
                return p.getState().name();
        }

        String defaultState = finesseCallEvent.getState().name();

        logger.warn( "Cannot determine call state of agent: {}. Returning default call status: {}.", agentExtension, defaultState );
        return defaultState;
    }


    /**
     * True when at least one participant matches neither fromAddress nor toAddress and is not an
     * AGENT_DEVICE; the reduce starts from false, so an empty participant list gives false.
     * Example: from 1001, to 2002, participants 1001 and 2002 as agent devices plus 8000 of
     * another type gives true.
     */
    public static boolean isVoicemail( FinesseCallEvent finesseCallEvent )
    {
        return finesseCallEvent.getParticipants().stream()
                .map( p -> !p.getMediaAddress().equalsIgnoreCase( finesseCallEvent.getFromAddress() ) &&
                        !p.getMediaAddress().equalsIgnoreCase( finesseCallEvent.getToAddress() ) &&
                        !p.getMediaAddressType().equalsIgnoreCase( "AGENT_DEVICE" ) )
                .reduce( false, ( isCurrentParticipantVoicemail, isNextParticipantVoicemail ) ->
                        isCurrentParticipantVoicemail || isNextParticipantVoicemail
                );
    }


    public static boolean isOutbound( FinesseCallEvent finesseCallEvent )
    {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();

        return callType.equals( CallType.OUT );
    }


    public static boolean isInbound ( FinesseCallEvent finesseCallEvent )
    {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();

        return callType.equals( CallType.OTHER_IN ) ||
                callType.equals( CallType.AGENT_INSIDE ) ||
                callType.equals( CallType.ACD_IN );
    }


    public static boolean isConsult( FinesseCallEvent finesseCallEvent )
    {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();
        String dialedNumber = finesseCallEvent.getMediaProperties().getDialedNumber();

        return isConsult( callType, dialedNumber );
    }


    public static boolean isConsult( CallType callType, String dialedNumber )
    {
        // Because && binds tighter than ||, CONSULT always counts as a consult, while
        // PREROUTE_ACD_IN counts only when the dialed number is non-empty.
        return  callType.equals( CallType.CONSULT ) ||
                callType.equals( CallType.PREROUTE_ACD_IN ) &&
                    !StringUtils.isEmpty( dialedNumber );
    }


    public static boolean isTransfer( FinesseCallEvent finesseCallEvent )
    {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();

        // A transfer or offered consult counts only once a secondary id is present; null or empty
        // gives false.
        return ( callType.equals( CallType.TRANSFER ) ||
                callType.equals( CallType.CONSULT_OFFERED ) ) &&
                !StringUtils.isEmpty( finesseCallEvent.getSecondaryId() );
    }


    public static boolean isConference( FinesseCallEvent finesseCallEvent )
    {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();

        return callType.equals( CallType.CONFERENCE );
    }


    public static boolean isOffered( FinesseCallEvent finesseCallEvent )
    {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();

        return callType.equals( CallType.OFFERED );
    }


    public static boolean isQueuedAgentsCall( FinesseCallEvent finesseCallEvent )
    {
        CallType callType = finesseCallEvent.getMediaProperties().getCallType();

        // Unlike isConsult, PREROUTE_ACD_IN counts here whatever the dialed number is.
        return callType.equals( CallType.OUT ) ||
                callType.equals( CallType.PREROUTE_ACD_IN );
    }
}
