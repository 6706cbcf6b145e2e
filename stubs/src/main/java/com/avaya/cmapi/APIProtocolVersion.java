/*
 * Stand-in for com.avaya.cmapi.APIProtocolVersion of the Avaya DMCC Java SDK, which no registry serves:
 * the protocol versions a client offers when it opens a session.
 */
package com.avaya.cmapi;

import com.avaya.api.sessionsvc.ProtocolVersion;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class APIProtocolVersion {
    /** Every known version, newest first, comma separated. */
    public static final String VERSION_LIST = Arrays.stream(ProtocolVersion.values())
            .map(ProtocolVersion::getVersion)
            .collect(Collectors.joining(","));

    private APIProtocolVersion() {
    }
}
