/*
 * Reason codes from BlueWave's XML. JAXB binds each element's text to the constant with exactly
 * that name.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReasonCodes")
@XmlEnum
public enum ReasonCodes {
    INVALID_REQUEST,
    AUTHENTICATION_FAILED,
    UNSUPPORTED_API_VERSION,
    RESOURCE_NOT_FOUND,
    INTERNAL_ERROR
}
