/*
 * Stand-in for com.avaya.api.sessionsvc.ProtocolVersion of the Avaya DMCC Java SDK, which no registry serves:
 * a protocol version of the session service with the server release that brought it.
 */
package com.avaya.api.sessionsvc;

public enum ProtocolVersion {
    VERSION_8_1("8.1", "8.1"),
    VERSION_7_1("7.1", "7.1"),
    VERSION_7_0("7.0", "7.0"),
    VERSION_6_3("6.3", "6.3");

    private final String version;
    private final String release;

    ProtocolVersion(String version, String release) {
        this.version = version;
        this.release = release;
    }

    public String getVersion() {
        return version;
    }

    public String getRelease() {
        return release;
    }
}
