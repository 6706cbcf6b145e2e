/*
 * Holds back call events that arrive before startup finishes, then replays them once users are
 * logged in and state is restored. initialize must run first to create the promise.
 * loginUsersComplete then completes it, which runs state synchronization and finally
 * sendEventsHandler. Until then, filterInitialCallEvents queues call events and passes other
 * events through. Replay waits one interval between events that share a connection id, using a
 * register of per-connection timestamps.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.ha.SnapshotHolder;
import com.evbenex.tcc.ha.command.FailoverCommand;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.setup.StateManager;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfCiscoEventInitializer {

    private static final Logger logger = LoggerFactory.getLogger(TfCiscoEventInitializer.class);

    protected static final long EVENTS_INTERVAL = 1_000L;

    /**
     * Queue of held-back call events. Non-held calls are added at the front and held calls at the
     * back, so held calls replay last.
     */
    private final Deque<CallEvent<?>> initialCallEventList = new LinkedList<>();
    private final Map<String, Long> callIdTimeStampRegister = new HashMap<>();

    /**
     * Created anew by each initialize call. loginUsersComplete fails if initialize has not run
     * yet.
     */
    private Promise<Boolean> promiseLoggedUsers;

    private PSEventListener listener;

    /**
     * Set only by sendEventsHandler. While false, call events are queued instead of returned.
     */
    private boolean isStarted;
    private boolean isFailover;

    public void initialize() {
        isStarted = false;
        isFailover = FailoverCommand.isFailover();
        promiseLoggedUsers = Promise.promise();
        promiseLoggedUsers.future()
                .compose(this::dataSynchronized)
                .onComplete(this::sendEventsHandler);
    }

    /**
     * Completes the promise, which starts synchronization and then replay. Vert.x rejects a second
     * completion of the same promise.
     */
    public void loginUsersComplete() {
        promiseLoggedUsers.complete(true);
    }

    public void setListener(PSEventListener listener) {
        this.listener = listener;
    }

    /**
     * The promise completes in every case, even when synchronization throws or the input is not
     * true, so sendEventsHandler always sees success and replay still happens.
     */
    private Future<Boolean> dataSynchronized(Boolean isComplete) {
        return Future.future(promise -> {
            if (BooleanUtils.isTrue(isComplete)) {
                try {
                    // During failover, state is not loaded from file. The snapshot is applied in
                    // both cases and always after any file load.
                    if (!isFailover) {
                        dataSynchronizedFromFile();
                    }
                    dataSynchronizedFromSnapshot();
                } catch (Exception e) {
                    logger.error("Can't synchronize snapshot", e);
                }
            }
            promise.complete();
        });
    }

    private void dataSynchronizedFromSnapshot() {
        final SnapshotHolder snapshotHolder = SnapshotHolder.getInstance();
        snapshotHolder.setSnapshot(SnapshotType.STATE_TRACKER, SnapshotType.CALL_MANAGER, SnapshotType.PHONE_SYSTEM);
    }

    private void dataSynchronizedFromFile() {
        final StateManager stateManager = new StateManager();
        stateManager.loadOnStart();
    }

    Deque<CallEvent<?>> getFilteredInitialCallEventList() {
        return initialCallEventList;
    }

    /**
     * Returns the non-call events and queues the call events. For example, Connected A, Held B and
     * Ringing C arrive as the queue C, A, B.
     */
    Collection<? extends PSEvent> filterInitialCallEvents(final Collection<? extends PSEvent> callEvents) {
        if (isStarted) {
            return callEvents;
        } else {
            final Collection<PSEvent> psEvents = new ArrayList<>();
            callEvents.stream()
                    .filter(psEvent -> {
                        // The filter has a side effect: every non-call event is collected into the
                        // returned list here rather than queued.
                        if (psEvent instanceof CallEvent) {
                            return true;
                        } else {
                            psEvents.add(psEvent);
                            return false;
                        }
                    })
                    .map(CallEvent.class::cast)
                    .peek(callEvent -> logger.info("Added to initial Call events: {}", callEvent))
                    .forEach(callEvent -> {
                        if (callEvent.getStatus().equals(CallEvent.PSCallStatus.Held)) {
                            initialCallEventList.addLast(callEvent);
                        } else {
                            initialCallEventList.addFirst(callEvent);
                        }
                    });

            return psEvents;
        }
    }

    /**
     * True only if this connection id was registered less than 1,000 ms ago. A stamp of 10,000 is
     * a match at 10,600 but not at 11,000.
     */
    boolean isTheSameConnectionIdDuringTimeInterval(final String phoneSystemConnectionId) {
        if (callIdTimeStampRegister.containsKey(phoneSystemConnectionId)) {
            final Long timeStamp = callIdTimeStampRegister.get(phoneSystemConnectionId);
            final long currentTimeMilliseconds = System.currentTimeMillis();
            return timeStamp != null && ((currentTimeMilliseconds - timeStamp) < EVENTS_INTERVAL);
        } else {
            return false;
        }
    }

    void registerCallIdTimeStamp(final CallEvent<?> callEvent) {
        callIdTimeStampRegister.put(callEvent.getPhoneSystemConnectionId(), callEvent.getCreatedTs());
    }

    /**
     * Replay needs the listener to be set beforehand. The queue is not emptied after the loop.
     */
    void sendEventsHandler(final AsyncResult<Boolean> isComplete) {
        if (isComplete.succeeded()) {
            isStarted = true;
            logger.info("Fire Cisco Call Event Initializer");
            for (CallEvent<?> callEvent : initialCallEventList) {
                handleEvent(listener, callEvent);
            }
        }
    }

    private void handleEvent(final PSEventListener listener, final CallEvent<?> callEvent) {
        logger.info("Send CiscoCall initial event: {}", callEvent);
        // The wait check reads the previous registration before this event's own stamp is reset
        // and registered, so back-to-back events with one connection id are spaced by the
        // interval.
        waitIfEventWithTheSameConnectionIdWasHandledDuringTimeInterval(callEvent);
        resetTimeStamp(callEvent);
        registerCallIdTimeStamp(callEvent);
        listener.handleEvent(callEvent);
    }

    private void waitIfEventWithTheSameConnectionIdWasHandledDuringTimeInterval(final CallEvent<?> callEvent) {
        final String phoneSystemConnectionId = callEvent.getPhoneSystemConnectionId();
        if (StringUtils.isNotEmpty(phoneSystemConnectionId) && isTheSameConnectionIdDuringTimeInterval(phoneSystemConnectionId)) {
            // Only used in the log message: 1,000 ms gives 1 second.
            final long eventIntervalInSeconds = EVENTS_INTERVAL / 1_000;
            logger.info("Events has the same connectionId: {}, event will be {} sec. delayed",
                    phoneSystemConnectionId,
                    eventIntervalInSeconds);
            try {
                // Blocks the thread running the replay. If interrupted, the event is sent without
                // waiting out the rest of the interval.
                Thread.sleep(EVENTS_INTERVAL);
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }
    }

    private void resetTimeStamp(final CallEvent<?> callEvent) {
        callEvent.resetTimeStamp();
    }
}
