package com.evbenex.tcc.phonesystem.ciscoucm.converter;

/**
 * Port and connection timeout (ms) used to probe the voicemail server before a redirect.
 */
public class VoicemailProperties {

    private final Integer voicemailServerTimeout;
    private final Integer voicemailServerPort;

    public VoicemailProperties(Integer voicemailServerTimeout, Integer voicemailServerPort) {
        this.voicemailServerTimeout = voicemailServerTimeout;
        this.voicemailServerPort = voicemailServerPort;
    }

    public Integer getVoicemailServerTimeout() {
        return voicemailServerTimeout;
    }

    public Integer getVoicemailServerPort() {
        return voicemailServerPort;
    }
}
