/*
 * Stand-in for ch.ecma.csta.logical.LogicalDeviceFeatureListener of the Avaya DMCC Java SDK, which no registry serves:
 * the agent and feature events the switch delivers for a monitored ACD split or agent.
 */
package ch.ecma.csta.logical;

import ch.ecma.csta.binding.AgentBusyEvent;
import ch.ecma.csta.binding.AgentLoggedOffEvent;
import ch.ecma.csta.binding.AgentLoggedOnEvent;
import ch.ecma.csta.binding.AgentNotReadyEvent;
import ch.ecma.csta.binding.AgentReadyEvent;
import ch.ecma.csta.binding.AgentWorkingAfterCallEvent;
import ch.ecma.csta.binding.AutoAnswerEvent;
import ch.ecma.csta.binding.AutoWorkModeEvent;
import ch.ecma.csta.binding.CallBackEvent;
import ch.ecma.csta.binding.CallBackMessageEvent;
import ch.ecma.csta.binding.CallerIDStatusEvent;
import ch.ecma.csta.binding.DoNotDisturbEvent;
import ch.ecma.csta.binding.ForwardingEvent;
import com.avaya.csta.binding.AgentLoginExtensionEvent;

public interface LogicalDeviceFeatureListener {
    void agentBusy(AgentBusyEvent event);

    void agentLoggedOff(AgentLoggedOffEvent event);

    void agentLoggedOn(AgentLoggedOnEvent event);

    void agentLoginExtensionEvent(AgentLoginExtensionEvent event);

    void agentNotReady(AgentNotReadyEvent event);

    void agentReady(AgentReadyEvent event);

    void agentWorkingAfterCall(AgentWorkingAfterCallEvent event);

    void autoAnswer(AutoAnswerEvent event);

    void autoWorkMode(AutoWorkModeEvent event);

    void callBack(CallBackEvent event);

    void callBackMessage(CallBackMessageEvent event);

    void callerIDStatus(CallerIDStatusEvent event);

    void doNotDisturb(DoNotDisturbEvent event);

    void forwarding(ForwardingEvent event);

    /** The monitor has ended. */
    void terminated();
}
