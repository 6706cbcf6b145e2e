/*
 * Defines the contract for parts whose state is handed to the HA standby as bytes and taken back
 * as a map. The default toByte gives implementations one shared serializer, so getSnapshot and
 * setSnapshot only need to agree on the map keys.
 */
package com.evbenex.tcc.manager.snapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A part of TCC whose state is copied to the standby node of an HA pair: getSnapshot gives the state as
 * a serialized map, setSnapshot takes the deserialized map back.
 */
public interface Snapshot {

    /**
     * Implementations build a map of their state and usually pass it to toByte.
     */
    byte[] getSnapshot();

    /**
     * Declared with ClassCastException because implementations cast each map value to the type
     * they expect.
     */
    void setSnapshot(Map<String, Object> data) throws ClassCastException;

    /**
     * Java serialization of the map, so every key and value must be Serializable. On IOException the
     * error is logged and the bytes written so far are returned.
     */
    default byte[] toByte(Map<String, ?> map) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        try {
            // The map is written as a single object, so the receiving side reads back exactly one
            // Map instance.
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(map);
        } catch (IOException e) {
            // The logger is looked up only when serialization fails, since the interface holds no
            // field for it.
            Logger logger = LoggerFactory.getLogger(Snapshot.class);
            logger.error("Unable to convert map to byte", e);
        }

        return byteOut.toByteArray();
    }
}
