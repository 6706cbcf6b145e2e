/*
 * Immutable call notification modelled as a FinesseEvent subtype, carrying ids, uris, addresses,
 * media type, call state, conference controller, media properties and participants. Instances come
 * only from CallEventBuilder because the constructor is private; the builder requires id and both
 * addresses and leaves the rest null until set. FinesseCall copies a subset of these fields,
 * including the participants collection, into its own mutable state.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import java.util.Collection;

public class FinesseCallEvent extends FinesseEvent {

    private final String id;
    private final String secondaryId;
    private final String uri;
    private final String associatedDialogUri;
    private final String fromAddress;
    private final String toAddress;
    private final String mediaType;
    /**
     * Holds one of the CallState values below, or null when the builder's state setter was never
     * called.
     */
    private final CallState state;
    private final String conferenceController;
    private final FinesseMediaProperties mediaProperties;
    private final Collection<FinesseParticipant> participants;

    /**
     * Nine call states. Code that switches on them must also handle null, since the builder gives
     * state no default.
     */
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

    /**
     * Private so that every instance passes through CallEventBuilder. The builder sets none of the
     * inherited FinesseEvent fields, so those keep their defaults unless set through the inherited
     * setters.
     */
    private FinesseCallEvent(
            String id,
            String secondaryId,
            String uri,
            String associatedDialogUri,
            String fromAddress,
            String toAddress,
            String mediaType,
            CallState state,
            String conferenceController,
            FinesseMediaProperties mediaProperties,
            Collection<FinesseParticipant> participants
    ) {
        this.id = id;
        this.secondaryId = secondaryId;
        this.uri = uri;
        this.associatedDialogUri = associatedDialogUri;
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.mediaType = mediaType;
        this.state = state;
        this.conferenceController = conferenceController;
        this.mediaProperties = mediaProperties;
        this.participants = participants;
    }

    public String getId() {
        return id;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public String getUri() {
        return uri;
    }

    public String getAssociatedDialogUri() {
        return associatedDialogUri;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getMediaType() {
        return mediaType;
    }

    public CallState getState() {
        return state;
    }

    public String getConferenceController() {
        return conferenceController;
    }

    /**
     * Null unless mediaProperties was set on the builder; FinesseCall's event constructor reads
     * DNIS and dialed number through this value.
     */
    public FinesseMediaProperties getMediaProperties() {
        return mediaProperties;
    }

    public Collection<FinesseParticipant> getParticipants() {
        return participants;
    }

    /**
     * Prints every field, with null ones shown as the text null, and appends the inherited
     * FinesseEvent text under base.
     */
    @Override
    public String toString() {
        return "FinesseCallEvent{" +
                "id='" + id + '\'' +
                ", secondaryId='" + secondaryId + '\'' +
                ", uri='" + uri + '\'' +
                ", associatedDialogUri='" + associatedDialogUri + '\'' +
                ", fromAddress='" + fromAddress + '\'' +
                ", toAddress='" + toAddress + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", state=" + state +
                ", conferenceController='" + conferenceController + '\'' +
                ", mediaProperties=" + mediaProperties +
                ", participants=" + participants +
                ", base=" + super.toString() +
                '}';
    }

    /**
     * Mutable, chainable builder. build() may be called repeatedly, and each call yields a new
     * event from the builder's current values.
     */
    public static final class CallEventBuilder {

        private final String id;
        private final String fromAddress;
        private final String toAddress;
        private String secondaryId;
        private String uri;
        private String associatedDialogUri;
        private String mediaType;
        private CallState state;
        private String conferenceController;
        private FinesseMediaProperties mediaProperties;
        private Collection<FinesseParticipant> participants;

        public CallEventBuilder(String id, String fromAddress, String toAddress) {
            this.id = id;
            this.fromAddress = fromAddress;
            this.toAddress = toAddress;
        }

        public CallEventBuilder secondaryId(String secondaryId) {
            this.secondaryId = secondaryId;
            return this;
        }

        public CallEventBuilder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public CallEventBuilder associatedDialogUri(String associatedDialogUri) {
            this.associatedDialogUri = associatedDialogUri;
            return this;
        }

        public CallEventBuilder mediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public CallEventBuilder state(CallState state) {
            this.state = state;
            return this;
        }

        public CallEventBuilder conferenceController(String conferenceController) {
            this.conferenceController = conferenceController;
            return this;
        }

        public CallEventBuilder mediaProperties(FinesseMediaProperties mediaProperties) {
            this.mediaProperties = mediaProperties;
            return this;
        }

        /**
         * Keeps the caller's collection reference without copying, so the built event and anything
         * reading its participants share that collection.
         */
        public CallEventBuilder participants(Collection<FinesseParticipant> participants) {
            this.participants = participants;
            return this;
        }

        /**
         * Argument order matches the private constructor. Most parameters are strings, so a swap
         * would compile and silently exchange values.
         */
        public FinesseCallEvent build() {
            return new FinesseCallEvent(
                    id, secondaryId,
                    uri,
                    associatedDialogUri,
                    fromAddress,
                    toAddress,
                    mediaType,
                    state,
                    conferenceController,
                    mediaProperties,
                    participants
            );
        }
    }

}
