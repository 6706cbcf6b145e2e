/*
 * Saves a snapshot of three subsystems to a state file at shutdown and restores it at startup.
 * Both paths do nothing when the configured phone system recovers from the state database, and
 * otherwise act only when app.state.persist is true. On save, getSnapshot collects each
 * SnapshotType's bytes under its name, and the result is written to .tcc-state in the directory of
 * config.properties. On load, the file is deserialized into a map, and setSnapshot decodes and
 * applies each type's entry. Each type is handled in its own try, so one failing type never stops
 * the others.
 */
package com.evbenex.tcc.setup;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.api.SnapshotDeserializer;
import com.evbenex.tcc.api.SnapshotUtils;
import com.evbenex.tcc.ha.SnapshotHolder;
import com.evbenex.tcc.manager.snapshot.Snapshot;
import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.RecoveryStrategy;
import com.evbenex.tcc.phonesystem.ciscoucm.adapter.CiscoUcmAdapter;
import com.evbenex.tcc.tfcloud.ccm.command.services.logs.FileWalker;

import io.vertx.core.buffer.Buffer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateManager implements Snapshot {
    private static final Logger logger = LoggerFactory.getLogger(StateManager.class);
    public static final String TCC_STATE_FILE_NAME = ".tcc-state";

    /**
     * Types are saved and restored in this listed order, state tracker first.
     */
    private final List<SnapshotType> snapshotTypes =
            Arrays.asList(SnapshotType.STATE_TRACKER, SnapshotType.CALL_MANAGER, SnapshotType.PHONE_SYSTEM);
    private final SnapshotDeserializer snapshotDeserializer = new SnapshotDeserializer();

    public boolean isEnabled() {
        // A missing key means disabled, so persistence is off unless it is configured.
        return MainVerticle.appConfig.getBoolean("app.state.persist", false);
    }

    public void saveOnShutdown() {
        logger.info("saveOnShutdown. Is app.state.persist enabled? {}", isEnabled());

        PhoneSystem<?> currentPhoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
        // This check comes before isEnabled, so with state database recovery nothing is saved even
        // when persistence is on.
        if (currentPhoneSystem.getRecoveryStrategy() == RecoveryStrategy.STATE_DB) {
            logger.info("State manager will not be saved on TCC shutdown because current Phone System " +
                    "recovery strategy is StateDb. In case of this Phone System, State File functionality is not " +
                    "working anymore and all Avaya data will be retrieved from State database or Avaya servers " +
                    "during TCC start.");
            return;
        }

        if (isEnabled()) {
            saveState();
        }
    }

    private void saveState() {
        String path = createPathToTccState();
        byte[] data = getSnapshot();
        logger.info("Saving state on TCC shutdown to file: {}", path);
        writeToFile(path, data);
        logger.info("State saved");
    }

    public void loadOnStart() {
        logger.info("loadOnStart. Is app.state.persist enabled? {}", isEnabled());

        PhoneSystem<?> currentPhoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
        if (currentPhoneSystem.getRecoveryStrategy() == RecoveryStrategy.STATE_DB) {
            logger.info("TCC State File will not be loaded because current phone system recovery is " +
                    "StateDb. In case of this Phone System, State File functionality is not working " +
                    "anymore and all Avaya data will be retrieved from State database or Avaya servers " +
                    "during TCC start.");
            return;
        }

        if (isEnabled()) {
            String pathToTccState = createPathToTccState();
            Path path = Paths.get(pathToTccState);
            if (Files.exists(path)) {
                logger.info("Restoring TCC state saved at {}", lastModifiedDate(path));
                loadState(path);
            } else {
                logger.warn("Can't load data. File: {} does not exist", path);
            }
        }
    }

    private String lastModifiedDate(Path path) {
        // The modification time is formatted only for the restore log line.
        return new SimpleDateFormat("dd-MM-yyyy HH-mm-ss")
                .format(new Date(path.toFile().lastModified()));
    }

    protected String createPathToTccState() {
        Path tccFolder = Paths.get(FileWalker.pathToConfigProperties()).getParent();
        // Example: a config file at dir/config.properties gives dir/.tcc-state.
        String fullTccStateFilePath = tccFolder.toString().concat("/").concat(TCC_STATE_FILE_NAME);
        logger.info("Created path to TCC State file: {}", fullTccStateFilePath);
        return fullTccStateFilePath;
    }

    protected void writeToFile(String path, byte[] data) {
        // FileOutputStream replaces any earlier file. Errors are logged, not thrown, so shutdown
        // carries on.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            bos.write(data);
        } catch (IOException e) {
            logger.error("Can't write to file: {}", path, e);
        } catch (SecurityException e) {
            logger.error("Access denied to the file: {}", path, e);
        }
    }

    private void loadState(Path path) {
        byte[] bytes = loadBytes(path);
        // The file holds a map from each type name to that type's serialized bytes.
        Map<String, Object> snapshot = toMap(bytes);
        setSnapshot(snapshot);
        logger.info("Snapshots loaded");
    }

    private byte[] loadBytes(Path path) {
        // On any read error this empty array is returned instead of an exception.
        byte[] bytes = new byte[0];
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            logger.error("Can't write to file: {}", path, e);
        } catch (SecurityException e) {
            logger.error("Access denied to the file: {}", path, e);
        }
        return bytes;
    }

    @Override
    public byte[] getSnapshot() {
        Map<String, byte[]> storeData = new HashMap<>();

        snapshotTypes.forEach(
                snapshotType -> {
                    try {
                        long start = System.currentTimeMillis();
                        // The time elapsed since start is passed to SnapshotUtils. Null or empty
                        // results and failed types are left out of the map, so the file has keys
                        // only for types that had data.
                        byte[] snapshotBytes = snapshotType.getSnapshot();
                        SnapshotUtils.serializationTimer(snapshotType, start);
                        if (isNotEmpty(snapshotBytes)) {
                            storeData.put(snapshotType.toString(), snapshotBytes);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to get snapshot: {}", snapshotType, e);
                    }
                });
        return toByte(storeData);
    }

    @Override
    public void setSnapshot(Map<String, Object> dataFromFile) throws ClassCastException {
        snapshotTypes.forEach(
                snapshotType -> {
                    try {
                        // A type missing from the file gives null here, which toByteArray rejects
                        // with ClassCastException; that is logged and the next type is tried.
                        Object data = dataFromFile.get(snapshotType.toString());
                        byte[] snapshotBytes = toByteArray(data);
                        if (isNotEmpty(snapshotBytes)) {
                            // Each entry is itself serialized, so it goes through the same
                            // deserializer as the whole file.
                            Map<String, Object> snapshotMap = toMap(snapshotBytes);
                            useSnapshot(snapshotType, snapshotMap);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to set snapshot: {}", snapshotType, e);
                    }
                });
    }

    private Map<String, Object> toMap(byte[] bytes) {
        return snapshotDeserializer.extractData(Buffer.buffer(bytes));
    }

    private void useSnapshot(SnapshotType snapshotType, Map<String, Object> snapshotMap) {
        PhoneSystem<?> phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
        // With a CiscoUcmAdapter the data is only stored in SnapshotHolder under its type; for
        // other phone systems the type applies it at once.
        if (phoneSystem instanceof CiscoUcmAdapter) {
            SnapshotHolder.getInstance().setData(snapshotType, snapshotMap);
            logger.debug("Added {} snapshot data", snapshotType);
        } else {
            logger.debug("Setting snapshot to: {}", snapshotType);
            snapshotType.setSnapshot(snapshotMap);
        }
    }

    private boolean isNotEmpty(byte[] bytes) {
        // Null and zero length are treated alike, as nothing to store or apply.
        return bytes != null && bytes.length > 0;
    }

    private byte[] toByteArray(Object object) {
        if (object instanceof byte[]) {
            return (byte[]) object;
        } else {
            throw new ClassCastException("Object is not byte array");
        }
    }
}
