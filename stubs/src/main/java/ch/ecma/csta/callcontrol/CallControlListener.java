/*
 * Stand-in for ch.ecma.csta.callcontrol.CallControlListener of the Avaya DMCC Java SDK, which no registry serves:
 * the call control events the switch delivers for a monitored device.
 */
package ch.ecma.csta.callcontrol;

import ch.ecma.csta.binding.BridgedEvent;
import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DigitsDialedEvent;
import ch.ecma.csta.binding.DivertedEvent;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.FailedEvent;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.NetworkCapabilitiesChangedEvent;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OfferedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.QueuedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.TransferedEvent;
import com.avaya.csta.binding.EnteredDigitsEvent;

public interface CallControlListener {
    void bridged(BridgedEvent event);

    void callCleared(CallClearedEvent event);

    void conferenced(ConferencedEvent event);

    void connectionCleared(ConnectionClearedEvent event);

    void delivered(DeliveredEvent event);

    void digitsDialed(DigitsDialedEvent event);

    void diverted(DivertedEvent event);

    void enteredDigits(EnteredDigitsEvent event);

    void established(EstablishedEvent event);

    void failed(FailedEvent event);

    void held(HeldEvent event);

    void networkCapabilitiesChanged(NetworkCapabilitiesChangedEvent event);

    void networkReached(NetworkReachedEvent event);

    void offered(OfferedEvent event);

    void originated(OriginatedEvent event);

    void queued(QueuedEvent event);

    void retrieved(RetrievedEvent event);

    void serviceInitiated(ServiceInitiatedEvent event);

    void transferred(TransferedEvent event);

    /** The monitor has ended. */
    void terminated();
}
