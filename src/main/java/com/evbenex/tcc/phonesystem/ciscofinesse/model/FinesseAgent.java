/*
 * Immutable snapshot of a Finesse agent: sixteen components, all strings except the teams
 * collection. FinesseUserBuilder takes extension, login id, login name and uri up front and the
 * rest through chained setters, then build() copies its current fields into a new record. As a
 * record, equality and hashing use every component, so two agents differ if any field differs,
 * including the teams collection.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import java.util.Collection;

public record FinesseAgent(
        String extension,
        String loginId,
        String loginName,
        String firstName,
        String lastName,
        String mediaType,
        String pendingState,
        String reasonCodeId,
        String state,
        String stateChangeTime,
        String teamId,
        String teamName,
        String uri,
        Collection<FinesseTeam> teams,
        String wrapUpTimer,
        String dialogs
) {

    /**
     * Mutable, chainable builder whose four final fields are required at construction; every other
     * field stays null unless its setter is called. build() can run more than once, and each
     * result reflects the setter calls made up to that point.
     */
    public static final class FinesseUserBuilder {

        private final String extension;
        private final String loginId;
        private final String loginName;
        private final String uri;
        private String firstName;
        private String lastName;
        private String mediaType;
        private String pendingState;
        private String reasonCodeId;
        private String state;
        private String stateChangeTime;
        private String teamId;
        private String teamName;
        private Collection<FinesseTeam> teams;
        private String wrapUpTimer;
        private String dialogs;

        public FinesseUserBuilder(String extension, String loginId, String loginName, String uri) {
            this.extension = extension;
            this.loginId = loginId;
            this.loginName = loginName;
            this.uri = uri;
        }

        public FinesseUserBuilder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public FinesseUserBuilder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public FinesseUserBuilder mediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public FinesseUserBuilder pendingState(String pendingState) {
            this.pendingState = pendingState;
            return this;
        }

        public FinesseUserBuilder reasonCodeId(String reasonCodeId) {
            this.reasonCodeId = reasonCodeId;
            return this;
        }

        public FinesseUserBuilder state(String state) {
            this.state = state;
            return this;
        }

        public FinesseUserBuilder stateChangeTime(String stateChangeTime) {
            this.stateChangeTime = stateChangeTime;
            return this;
        }

        public FinesseUserBuilder teamId(String teamId) {
            this.teamId = teamId;
            return this;
        }

        public FinesseUserBuilder teamName(String teamName) {
            this.teamName = teamName;
            return this;
        }

        /**
         * Stores the caller's collection reference as is, so later changes to that collection show
         * through in every agent built from it.
         */
        public FinesseUserBuilder teams(Collection<FinesseTeam> teams) {
            this.teams = teams;
            return this;
        }

        public FinesseUserBuilder wrapUpTimer(String wrapUpTimer) {
            this.wrapUpTimer = wrapUpTimer;
            return this;
        }

        public FinesseUserBuilder dialogs(String dialogs) {
            this.dialogs = dialogs;
            return this;
        }

        /**
         * Arguments must follow the record's component order, not the builder's field order: uri
         * goes after teamName, so moving it would put a string in the wrong slot with no compile
         * error.
         */
        public FinesseAgent build() {
            return new FinesseAgent(
                    extension,
                    loginId,
                    loginName,
                    firstName,
                    lastName,
                    mediaType,
                    pendingState,
                    reasonCodeId,
                    state,
                    stateChangeTime,
                    teamId,
                    teamName,
                    uri,
                    teams,
                    wrapUpTimer,
                    dialogs
            );
        }

    }

}
