/*
 * Stand-in for ch.ecma.csta.binding.AgentLoggedOffEvent of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class AgentLoggedOffEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
    private SubjectDeviceID _agentDevice;
    private String _agentID;

    public SubjectDeviceID getAgentDevice() {
        return _agentDevice;
    }

    public void setAgentDevice(SubjectDeviceID agentDevice) {
        this._agentDevice = agentDevice;
    }

    public String getAgentID() {
        return _agentID;
    }

    public void setAgentID(String agentID) {
        this._agentID = agentID;
    }
}
