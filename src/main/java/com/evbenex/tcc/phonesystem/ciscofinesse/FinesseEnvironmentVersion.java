/*
 * Names the recognized Finesse deployment types and releases, each with a label; the labels of
 * UCCE_ENV and UCCX_ENV are compared, case ignored, with a server's reported deployment type.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

public enum FinesseEnvironmentVersion {
    UCCE_ENV("UCCE"),
    UCCE_12_0("UCCE_12.0"),
    UCCE_12_6("UCCE_12.6"),
    UCCE_NOT_SUPPORTED_VERSION("UCCE_NOT_SUPPORTED_VERSION"),

    UCCX_ENV("UCCX"),
    UCCX_11_5("UCCX_11.5"),
    UCCX_11_6("UCCX_11.6"),
    UCCX_12_0("UCCX_12.0"),
    UCCX_12_5("UCCX_12.5"),
    UCCX_12_6("UCCX_12.6"),
    UCCX_NOT_SUPPORTED_VERSION("UCCX_NOT_SUPPORTED_VERSION");

    private final String name;

    FinesseEnvironmentVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
