/*
 * Process-wide singleton that keeps snapshot data keyed by SnapshotType and applies it on demand.
 * Data is stored with setData and later replayed through each type's own setSnapshot, and types
 * with no stored data are skipped. A ProviderNotConnectedException while applying sets a flag, so
 * that loadPhoneSystemSnapshot can retry the phone system snapshot once later. clearData empties
 * the store for the next round.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotHolder {
    private static final Logger logger = LoggerFactory.getLogger(SnapshotHolder.class);

    /**
     * Holds one map per SnapshotType. setData replaces an earlier entry and returns it, or returns
     * null if there was none.
     */
    private final Map<SnapshotType, Map<String, Object>> storeData;
    private StateDb stateDb;
    private final AtomicBoolean phoneSystemSnapshotFailure = new AtomicBoolean(false);

    public static SnapshotHolder getInstance() {
        return inst;
    }

    private static final SnapshotHolder inst = new SnapshotHolder();
    private SnapshotHolder() {
        storeData = new HashMap<>();
    }

    private boolean containsData(SnapshotType snapshotType){
        return storeData.containsKey(snapshotType);
    }

    public Map<String, Object> setData(SnapshotType snapshotType, Map<String, Object> data){
        return storeData.put(snapshotType, data);
    }

    public Map<String, Object> getData(SnapshotType snapshotType){
        return storeData.get(snapshotType);
    }

    public void setSnapshot() {
        for (SnapshotType type: SnapshotType.values()) {
            setSnapshot(type);
        }
    }

    public void setSnapshot(SnapshotType... snapshotTypes) {
        for (SnapshotType type: snapshotTypes) {
            setSnapshot(type);
        }
    }

    /**
     * Failures are kept to one type. A bad data shape is logged, a ProviderNotConnectedException
     * only sets the flag without logging, and anything else is logged. This lets the all-types
     * overload continue after one failure.
     */
    public void setSnapshot(SnapshotType snapshotType) {
        if (containsData(snapshotType)) {
            try {
                logger.info("Sync {}", snapshotType);
                Map<String, Object> data = getData(snapshotType);
                snapshotType.setSnapshot(data);
                logger.info("Finished loading snapshot: {}", snapshotType);
            } catch (ClassCastException e) {
                logger.error("Wrong data format {}", snapshotType, e);
            } catch (ProviderNotConnectedException e) {
                phoneSystemSnapshotFailure.set(true);
            } catch (Exception e) {
                logger.error("Other exception while setting snapshot {}", snapshotType, e);
            }
        }
    }

    public StateDb getStateDb() {
        return this.stateDb;
    }

    public void setStateDb(StateDb stateDb) {
        this.stateDb = stateDb;
    }

    public void loadPhoneSystemSnapshot(){
        // getAndSet clears the flag in the same step, so each recorded failure leads to one retry;
        // if the retry hits the same exception, the flag is set again.
        if (this.phoneSystemSnapshotFailure.getAndSet(false)) {
            logger.info("Loading snapshot: {}", SnapshotType.PHONE_SYSTEM);
            this.setSnapshot(SnapshotType.PHONE_SYSTEM);
        } else {
            logger.info("Not loading snapshot");
        }
    }

    public void clearData() {
        logger.info("Clear snapshot data holder");
        this.storeData.clear();
    }

    public boolean isStoreDataEmpty(){
        return MapUtils.isEmpty(storeData);
    }

    /**
     * True when the entry count equals the number of SnapshotType values, that is, when every type
     * has data.
     */
    public boolean isStoreDataFull(){
        return storeData.size() == SnapshotType.values().length;
    }
}
