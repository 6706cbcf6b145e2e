/*
 * Promotes a standby node to active on a separate thread. It carries the old phone system's state
 * db over, resets HA state and applies the config snapshot. It then either restores the state-db
 * properties or creates a new phone system, starts it, and applies the app snapshot where the
 * adapter type allows. Finally it starts the HA node as ACTIVE. The static isFailover flag is set
 * while start() runs, so other code can ask whether a failover is in progress.
 */
package com.evbenex.tcc.ha.command;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ha.HAManager;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HighAvailabilityNode;
import com.evbenex.tcc.ha.SnapshotHolder;
import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemHelper;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.PhoneSystemState;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.ciscoucm.adapter.CiscoUcmAdapter;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverCommand extends HACommandImpl {
    private static final Logger logger = LoggerFactory.getLogger(FailoverCommand.class);
    private final SnapshotHolder snapshotHolder = SnapshotHolder.getInstance();
    private final FailoverConfigHandler configHandler = new FailoverConfigHandler();
    /**
     * Set by execute(); until then it is null, so getCommandThread() returns null before the
     * command has run.
     */
    private Thread commandThread;
    /**
     * Static, so it is shared by all instances and readable through isFailover() without a
     * reference to the command.
     */
    private static boolean isFailover;

    public FailoverCommand(HAManager haManager, HighAvailabilityNode haNode) {
        super(haManager, haNode);
    }

    @Override
    public void execute() {
        // Runs the whole failover off the caller's thread; execute() returns as soon as the thread
        // has been started.
        commandThread = new Thread(this::start);
        commandThread.start();
    }

    @Override
    public void checkState() {
        // The base checks run first; the command is then refused when this node is already ACTIVE.
        super.checkState();
        if (HAState.ACTIVE.equals(getCurrentHAState())) {
            throw new IllegalStateException(String.format("Tcc must have standby state for command %s", getClass().getSimpleName()));
        }
    }

    public void start() {
        logger.info("Failover started");
        isFailover = true;
        System.currentTimeMillis();
        StateTracker.addEvent("tcc.secondary.failover.started", TccEvent.Type.INFO);
        // get state db before manager is created
        PhoneSystem<?> oldPhoneSystem = getConfiguredPhoneSystems();
        StateDb stateDb = oldPhoneSystem.getStateDb();
        // The state db reaches the snapshot holder before HA state is reset and any snapshot is
        // applied.
        SnapshotHolder.getInstance().setStateDb(stateDb);
        resetHAState();
        // The APP_CONFIG snapshot is applied before the phone-system branch below, which rewrites
        // or creates from the current config.
        setConfigSnapshot();
        Set<String> properties = PhoneSystemHelper.getPhoneSystemProperties();
        // When the configured properties support phone system state, only the state-db keys in
        // appConfig are rewritten and no phone system is created here; otherwise a fresh phone
        // system is created.
        if(PhoneSystemHelper.isPhoneSystemStateSupported(properties)) {
            configHandler.restoreDbPropertiesFromOldConfig();
        } else {
            PhoneSystemManager.getInstance().createPhoneSystem();
        }
        PhoneSystem<?> currentPhoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
        // The state is set before startPhoneSystem is called; when no phone system is configured
        // this step is skipped.
        if(currentPhoneSystem != null){
            logger.info("Failover command - setting phone system state to RUNNING_AFTER_FAILOVER.");
            currentPhoneSystem.setPhoneSystemState(PhoneSystemState.RUNNING_AFTER_FAILOVER);
        }
        PhoneSystemManager.getInstance().startPhoneSystem();
        PhoneSystem<?> phoneSystem = getConfiguredPhoneSystems();
        // Cisco UCM adapters get no app snapshot from this command; every other adapter gets it
        // after startPhoneSystem, Avaya in its own branch below.
        if( !(phoneSystem instanceof CiscoUcmAdapter) && !(phoneSystem instanceof AvayaAdapter)){
            setAppSnapshot();
        }
        if (phoneSystem instanceof AvayaAdapter) {
            // on avaya the app snapshot is set only after the phone system has been started
            setAppSnapshot();
        }
        // The node goes ACTIVE only after the phone system has started and the snapshots are
        // applied; the flag is cleared after that.
        haNode.start(HAState.ACTIVE);
        isFailover = false;
        // The promoted event is not recorded here for Avaya adapters.
        if (!(phoneSystem instanceof AvayaAdapter)) {
            StateTracker.addEvent("tcc.secondary.promoted", TccEvent.Type.INFO);
        }
    }

    private void resetHAState() {
        haManager.resetHAState();
    }

    private PhoneSystem<?> getConfiguredPhoneSystems(){
        return PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
    }

    private void initializePhoneSystem(PhoneSystem<?> phoneSystem){
        logger.info("Initializing Phone System");
        phoneSystem.initializePs(MainVerticle.appConfig.toProperties());
    }

    private void setConfigSnapshot(){
        snapshotHolder.setSnapshot(SnapshotType.APP_CONFIG);
    }

    private void setAppSnapshot(){
        snapshotHolder.setSnapshot(SnapshotType.STATE_TRACKER, SnapshotType.CALL_MANAGER, SnapshotType.PHONE_SYSTEM);
        logger.info("Setting app snapshot finished.");
    }

    public static boolean isFailover() {
        return isFailover;
    }

    public Thread getCommandThread() {
        return commandThread;
    }


}
