/*
 * Stand-in for ch.ecma.csta.logical.LogicalDeviceFeatureServices of the Avaya DMCC Java SDK, which no registry serves:
 * agent state requests and the agent login query of an ACD split.
 */
package ch.ecma.csta.logical;

import ch.ecma.csta.binding.GetAgentState;
import ch.ecma.csta.binding.GetAgentStateResponse;
import ch.ecma.csta.binding.SetAgentState;
import ch.ecma.csta.binding.SetAgentStateResponse;
import ch.ecma.csta.errors.CstaException;
import com.avaya.csta.binding.GetAgentLogin;
import com.avaya.csta.binding.GetAgentLoginResponse;

public interface LogicalDeviceFeatureServices {
    GetAgentStateResponse getAgentState(GetAgentState request) throws CstaException;

    SetAgentStateResponse setAgentState(SetAgentState request) throws CstaException;

    /** The logged-in agents come back as AgentLoginExtensionEvents to the split's listener. */
    GetAgentLoginResponse getAgentLogin(GetAgentLogin request) throws CstaException;
}
