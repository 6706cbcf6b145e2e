/*
 * Holds a HuntGroup element read from a reply. JAXB fills the three fields directly through field
 * access, and the getters only read them, so these objects come from unmarshalling rather than
 * being built by hand.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A hunt group (skill) of the call server: its group number, name and extension.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HuntGroupType", propOrder = {"groupNumber", "groupName", "groupExtension"})
public class HuntGroupType {

    // These underscored element names must match the service's XML exactly; propOrder fixes the
    // order as number, name, extension.
    @XmlElement(name = "Group_Number")
    protected String groupNumber;
    @XmlElement(name = "Group_Name")
    protected String groupName;
    @XmlElement(name = "Group_Extension")
    protected String groupExtension;

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupExtension() {
        return groupExtension;
    }
}
