/*
 * Mutable, serializable view of one call, filled either from a FinesseCallEvent or from bare
 * addresses and participants. Neither constructor sets extension, direction, type or status; these
 * come only from their setters. setStatus is the one guarded setter: it refuses a repeated value
 * and any change while the call has exactly one participant.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.Serializable;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseCall implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(FinesseCall.class);

    private String id;
    private String secondaryId;
    private Ccm.Extension extension;
    private CallEvent.PSCallDirection direction;
    private CallEvent.PSCallType type;
    private CallEvent.PSCallStatus status;
    private Collection<FinesseParticipant> participants;
    /**
     * DNIS, dialed number and both addresses start empty rather than null, and only the
     * address-and-participants constructor keeps the empty DNIS and dialed number.
     */
    private String DNIS = "";
    private String dialedNumber = "";
    private String fromAddress = "";
    private String toAddress = "";

    /**
     * Reads DNIS and dialed number through the event's media properties, so the event must carry
     * them; the copied values may be null and then replace the empty defaults.
     */
    public FinesseCall(FinesseCallEvent finesseCallEvent) {
        this.id = finesseCallEvent.getId();
        this.secondaryId = finesseCallEvent.getSecondaryId();
        this.participants = finesseCallEvent.getParticipants();
        this.DNIS = finesseCallEvent.getMediaProperties().getDNIS();
        this.dialedNumber = finesseCallEvent.getMediaProperties().getDialedNumber();
        this.fromAddress = finesseCallEvent.getFromAddress();
        this.toAddress = finesseCallEvent.getToAddress();
    }

    /**
     * Leaves id and secondary id null, and toString then omits them.
     */
    public FinesseCall(String fromAddress, String toAddress, Collection<FinesseParticipant> participants) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.participants = participants;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public Ccm.Extension getExtension() {
        return extension;
    }

    public void setExtension(Ccm.Extension extension) {
        this.extension = extension;
    }

    public CallEvent.PSCallDirection getDirection() {
        return direction;
    }

    public void setDirection(CallEvent.PSCallDirection direction) {
        this.direction = direction;
    }

    public CallEvent.PSCallType getType() {
        return type;
    }

    public void setType(CallEvent.PSCallType type) {
        this.type = type;
    }

    public CallEvent.PSCallStatus getStatus() {
        return status;
    }

    /**
     * Example: with status ACTIVE and two participants, passing HELD stores HELD. Passing ACTIVE
     * again, or HELD while only one participant is present, only logs at debug and keeps the old
     * value. Participants must be set before a differing status is passed, because their size is
     * read.
     */
    public void setStatus(CallEvent.PSCallStatus status) {
        if (this.status != status) {
            if (participants.size() == 1) {
                logger.debug("Ignoring status change as there is only one participant in call: {} with extension: {} .", getId(), getExtension());
            } else {
                this.status = status;
            }
        } else {
            logger.debug("Ignoring status change as status is already set in call: {} with extension: {} .", getId(), getExtension());
        }
    }

    public Collection<FinesseParticipant> getParticipants() {
        return participants;
    }

    public void setParticipants(Collection<FinesseParticipant> participants) {
        this.participants = participants;
    }

    public String getDNIS() {
        return DNIS;
    }

    public void setDNIS(String DNIS) {
        this.DNIS = DNIS;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    @Override
    public String toString() {
        // Appends only non-null fields, each followed by a comma and space, so a trailing
        // separator stays before the bracket; addresses and dialed number are never shown. With
        // only id 42 and DNIS 5000 the result is CiscoFinesseCall [call ID: 42, DNIS: 5000, ].
        return "CiscoFinesseCall [" + (id != null ? "call ID: " + id + ", " : "") + (extension != null ? "extension: " + extension + ", " : "")
                + (direction != null ? "direction: " + direction + ", " : "") + (DNIS != null ? "DNIS: " + DNIS + ", " : "") + (type != null ? "type: " + type + ", " : "") + (status != null ? "status: " + status + ", " : "")
                + (secondaryId != null ? "secondary call ID: " + secondaryId + ", " : "") + (participants != null ? "participants: " + participants + ", " : "") + "]";
    }

}
