/*
 * Read-only view of a reason. JAXB fills both fields straight from the ReasonCode and
 * ReasonDescription child elements, since there are no setters. A getter returns null when its
 * element is missing.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReasonData")
public class ReasonData {

    @XmlElement(name = "ReasonCode")
    protected ReasonCodes reasonCode;

    @XmlElement(name = "ReasonDescription")
    protected String reasonDescription;

    public ReasonCodes getReasonCode() {
        return reasonCode;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }
}
