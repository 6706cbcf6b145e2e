/*
 * Maps the XML body BlueWave sends for a refused request; BlueWaveObjectMapper can return it as
 * the root object, and getReason gives the content of its Reason element.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The body BlueWave answers with when it refuses a request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StandardErrorResponse")
@XmlRootElement(name = "StandardErrorResponse")
public class StandardErrorResponse {

    /**
     * Null when the body carries no Reason element.
     */
    @XmlElement(name = "Reason")
    protected ReasonData reason;

    public ReasonData getReason() {
        return reason;
    }
}
