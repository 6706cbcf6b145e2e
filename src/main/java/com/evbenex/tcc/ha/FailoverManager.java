/*
 * Promotes this node to active when failover begins. It raises a static failover flag, snapshots
 * the app config, then branches on the configured phone system. For a Cisco UCM adapter, the
 * application snapshots are taken only after the login-users future reports a complete sync, and
 * the outcome is passed to the initializer's event handler. For Avaya, the snapshots are taken at
 * once. The promotion event is recorded and the node is started as ACTIVE without waiting for the
 * Cisco chain to finish.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.ciscoucm.TfCiscoEventInitializer;
import com.evbenex.tcc.phonesystem.ciscoucm.adapter.CiscoUcmAdapter;

import io.vertx.core.Future;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverManager {
  private static final Logger logger = LoggerFactory.getLogger(FailoverManager.class);
  private final HighAvailabilityNode node;
  private final SnapshotHolder snapshotHolder;

  /**
   * Static, so once any instance's start runs it reads true process-wide; nothing here resets it.
   */
  private static boolean isFailover;

  public FailoverManager(HighAvailabilityNode node) {
    this.node = node;
    this.snapshotHolder = SnapshotHolder.getInstance();
  }

  public void start() {
    logger.info("Failover started");
    FailoverManager.isFailover = true;

    // Config is snapshotted first, before any phone-system branch, so it is taken for every phone
    // system type.
    setConfigSnapshot();

    PhoneSystem<?> phoneSystem = getPhoneSystem();
    if (phoneSystem instanceof CiscoUcmAdapter) {
      CiscoUcmAdapter ciscoUcmAdapter = (CiscoUcmAdapter) phoneSystem;
      TfCiscoEventInitializer ciscoEventInitializer = ciscoUcmAdapter.getCiscoEventInitializer();
      ciscoEventInitializer.getFutureLoginUsers()
          .compose(this::dataSynchronized)
          .setHandler(ciscoEventInitializer::sendEventsHandler);
    } else if (phoneSystem instanceof AvayaAdapter) {
      setAppSnapshot();
    }

    StateTracker.addEvent("tcc.secondary.promoted", TccEvent.Type.INFO);
    node.start(HAState.ACTIVE);
  }

  private void setConfigSnapshot() {
    snapshotHolder.setSnapshot(SnapshotType.APP_CONFIG);
  }

  private void setAppSnapshot() {
    snapshotHolder.setSnapshot(SnapshotType.CALL_MANAGER, SnapshotType.CALL_MAPPER, SnapshotType.PHONE_SYSTEM);
  }

  private PhoneSystem<?> getPhoneSystem() {
    return PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
  }

  /**
   * Completes with a null result when the sync flag is true; false or null fails the chain, so no
   * application snapshot is taken.
   */
  private Future<Boolean> dataSynchronized(Boolean isComplete) {
    return Future.future(promise -> {
      if (BooleanUtils.isTrue(isComplete)) {
        setAppSnapshot();
        promise.complete();
      } else {
        promise.fail("Unable to sync data into CiscoUcm");
      }
    });
  }

  public static boolean isFailover() {
    return FailoverManager.isFailover;
  }
}
