/*
 * Holds an ExtensionType element read from a reply; JAXB fills the Ext and Type fields directly
 * through field access, since there are no setters.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An extension of the call server and its type (e.g. station).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionTypeType", propOrder = {"ext", "type"})
public class ExtensionTypeType {

    @XmlElement(name = "Ext")
    protected String ext;
    @XmlElement(name = "Type")
    protected String type;

    public String getExt() {
        return ext;
    }

    public String getType() {
        return type;
    }
}
