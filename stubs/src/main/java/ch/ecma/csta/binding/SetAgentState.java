/*
 * Stand-in for ch.ecma.csta.binding.SetAgentState of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.binding.types.ReqAgentState;
import ch.ecma.csta.CastorObject;

public class SetAgentState extends CastorObject {
    private static final long serialVersionUID = 1L;
    private DeviceID _device;
    private ReqAgentState _requestedAgentState;
    private String _agentID;
    private byte[] _password;
    private CSTACommonArguments _extensions;

    public DeviceID getDevice() {
        return _device;
    }

    public void setDevice(DeviceID device) {
        this._device = device;
    }

    public ReqAgentState getRequestedAgentState() {
        return _requestedAgentState;
    }

    public void setRequestedAgentState(ReqAgentState requestedAgentState) {
        this._requestedAgentState = requestedAgentState;
    }

    public String getAgentID() {
        return _agentID;
    }

    public void setAgentID(String agentID) {
        this._agentID = agentID;
    }

    public byte[] getPassword() {
        return _password;
    }

    public void setPassword(byte[] password) {
        this._password = password;
    }

    public CSTACommonArguments getExtensions() {
        return _extensions;
    }

    public void setExtensions(CSTACommonArguments extensions) {
        this._extensions = extensions;
    }
}
