/*
 * Turns snapshot bytes from an HTTP body or a file back into a Map by Java deserialization, with a
 * class filter applied before the object is read. getType reads which snapshot the request
 * carries. deserialize and the Buffer overload both end in the static byte-array extractData.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.manager.snapshot.SnapshotType;

import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the snapshots one TCC sends another (POST /api/ha/sync/data?snapshot=TYPE) and the state
 * file: a Java-serialized Map, as Snapshot.toByte writes it.
 */
public class SnapshotDeserializer {
    private static final Logger logger = LoggerFactory.getLogger(SnapshotDeserializer.class);
    private static final String SNAPSHOT_PARAM = "snapshot";
    /**
     * Accepts classes of the java.base module, of com.evbenex.tcc and its subpackages, of the
     * com.google.protobuf package itself, and of com.google.common and ch.ecma.csta with their
     * subpackages. The final !* rejects any other class.
     */
    private static final ObjectInputFilter SNAPSHOT_FILTER =
            ObjectInputFilter.Config.createFilter(
                    "java.base/*;com.evbenex.tcc.**;com.google.protobuf.*;com.google.common.**;ch.ecma.csta.**;!*");

    /**
     * Throws IllegalStateException when the "snapshot" query parameter names no snapshot type.
     */
    public SnapshotType getType(RoutingContext routingContext) {
        String type = routingContext.request().getParam(SNAPSHOT_PARAM);
        SnapshotType snapshotType = SnapshotType.fromString(type);
        if (snapshotType == null) {
            throw new IllegalStateException(String.format("Unknown snapshot type: %s", type));
        }
        return snapshotType;
    }

    public Map<String, Object> deserialize(RoutingContext routingContext) {
        return extractData(routingContext.body().buffer());
    }

    public Map<String, Object> extractData(Buffer buffer) {
        // A null buffer is passed on as null bytes and so yields an empty map.
        return extractData(buffer == null ? null : buffer.getBytes());
    }

    /**
     * Empty data gives an empty map. Data that is not a serialized Map throws
     * IllegalStateException, or ClassCastException for another object.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> extractData(byte[] data) {
        if (data == null || data.length == 0) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The filter must be set before readObject; a rejected class fails the read and comes
            // out as IllegalStateException.
            in.setObjectInputFilter(SNAPSHOT_FILTER);
            Object object = in.readObject();
            logger.debug("[SNAPSHOT_SERIALIZATION] Deserialized {} bytes", data.length);
            // Only the Map type is checked at run time, not the keys or values, so a caller may
            // still meet a non-String key.
            return (Map<String, Object>) object;
        } catch (ClassCastException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to deserialize snapshot data", e);
        }
    }
}
