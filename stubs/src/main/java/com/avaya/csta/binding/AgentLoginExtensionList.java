/*
 * Stand-in for com.avaya.csta.binding.AgentLoginExtensionList of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class AgentLoginExtensionList extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<String> _agentExtensionList = new ArrayList<>();

    public void addAgentExtension(String item) {
        _agentExtensionList.add(item);
    }

    public Enumeration<String> enumerateAgentExtension() {
        return Collections.enumeration(_agentExtensionList);
    }
}
