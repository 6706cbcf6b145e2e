/*
 * Stand-in for ch.ecma.csta.callcontrol.CallControlAdapter of the Avaya DMCC Java SDK, which no registry serves:
 * a CallControlListener that ignores every event; subclasses override the ones they handle.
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

public class CallControlAdapter implements CallControlListener {
    @Override
    public void bridged(BridgedEvent event) {
    }

    @Override
    public void callCleared(CallClearedEvent event) {
    }

    @Override
    public void conferenced(ConferencedEvent event) {
    }

    @Override
    public void connectionCleared(ConnectionClearedEvent event) {
    }

    @Override
    public void delivered(DeliveredEvent event) {
    }

    @Override
    public void digitsDialed(DigitsDialedEvent event) {
    }

    @Override
    public void diverted(DivertedEvent event) {
    }

    @Override
    public void enteredDigits(EnteredDigitsEvent event) {
    }

    @Override
    public void established(EstablishedEvent event) {
    }

    @Override
    public void failed(FailedEvent event) {
    }

    @Override
    public void held(HeldEvent event) {
    }

    @Override
    public void networkCapabilitiesChanged(NetworkCapabilitiesChangedEvent event) {
    }

    @Override
    public void networkReached(NetworkReachedEvent event) {
    }

    @Override
    public void offered(OfferedEvent event) {
    }

    @Override
    public void originated(OriginatedEvent event) {
    }

    @Override
    public void queued(QueuedEvent event) {
    }

    @Override
    public void retrieved(RetrievedEvent event) {
    }

    @Override
    public void serviceInitiated(ServiceInitiatedEvent event) {
    }

    @Override
    public void transferred(TransferedEvent event) {
    }

    @Override
    public void terminated() {
    }
}
