/*
 * Maps the Agent element to and from XML through its fields: LoginID, Extension and repeated SN
 * elements, in that order. Each SN carries the skill number as its text and its position as an
 * attribute.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An agent of the call server: login ID, the extension it is logged in at ("unstaffed" when not
 * logged in) and its skill numbers (SN). In a request the fields that are set name the fields
 * wanted back.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AgentType", propOrder = {"loginID", "extension", "sn"})
public class AgentType {

    @XmlElement(name = "LoginID")
    protected String loginID;
    @XmlElement(name = "Extension")
    protected String extension;
    @XmlElement(name = "SN")
    protected List<SN> sn;

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    // Creates the list on first use and returns the live list, so skills are added with
    // getSN().add(...); there is no setter.
    public List<SN> getSN() {
        if (sn == null) {
            sn = new ArrayList<>();
        }
        return sn;
    }

    /**
     * One skill number of the agent, with its position in the agent's skill list.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SN {

        /**
         * The element's text content, which is the skill number itself.
         */
        @XmlValue
        protected String value;
        /**
         * Kept as the attribute's text; it is not parsed into a number.
         */
        @XmlAttribute(name = "position")
        protected String position;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }
    }
}
