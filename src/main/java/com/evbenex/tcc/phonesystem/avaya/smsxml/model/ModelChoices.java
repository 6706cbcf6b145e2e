/*
 * Carries three repeated element lists, Agent, HuntGroup and ExtensionType, marshaled in that
 * order. Each getter creates its list on first use and returns the live list. Callers therefore
 * fill a request through the getters and never get null.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The objects of a request or a result: agents, hunt groups or extensions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModelChoices", propOrder = {"agent", "huntGroup", "extensionType"})
public class ModelChoices {

    // A list left empty writes no Agent elements at all, the same as a list never created.
    @XmlElement(name = "Agent")
    protected List<AgentType> agent;
    @XmlElement(name = "HuntGroup")
    protected List<HuntGroupType> huntGroup;
    @XmlElement(name = "ExtensionType")
    protected List<ExtensionTypeType> extensionType;

    public List<AgentType> getAgent() {
        if (agent == null) {
            agent = new ArrayList<>();
        }
        return agent;
    }

    public List<HuntGroupType> getHuntGroup() {
        if (huntGroup == null) {
            huntGroup = new ArrayList<>();
        }
        return huntGroup;
    }

    public List<ExtensionTypeType> getExtensionType() {
        if (extensionType == null) {
            extensionType = new ArrayList<>();
        }
        return extensionType;
    }
}
