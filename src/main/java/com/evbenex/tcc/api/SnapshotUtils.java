/*
 * Prepares snapshot data for Java serialization and restores JSON from it afterwards. JSON values
 * are wrapped in a JsonContainer before serialization and unwrapped later, first as an object and
 * then as an array. The toSerializable overloads test a value by actually serializing it into
 * memory. They strip failing members from collections and maps in place, and fall back to an empty
 * container or null if the result still fails. A separate reflective check inspects a class and
 * its field types without creating any instance.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.failover.JsonContainer;
import com.evbenex.tcc.manager.snapshot.SnapshotType;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotUtils {

    private static final Logger logger = LoggerFactory.getLogger(SnapshotUtils.class);

    public static Object toJsonObject(Object o) {
        // Only a JsonContainer with non-empty text is unwrapped; any other object, including a
        // bare JsonObject, is returned as given.
        if (o instanceof JsonContainer jsonContainer) {
            String jsonObjectAsString = jsonContainer.getJsonObjectAsString();
            if (StringUtils.isNotEmpty(jsonObjectAsString)) {
                try {
                    logger.error("[SNAPSHOT_SERIALIZATION] String: {} unwrapped to JsonObject", jsonObjectAsString);
                    // Object parsing comes first; text such as "[1,2]" fails here and is retried
                    // as an array below.
                    return new JsonObject(jsonObjectAsString);
                } catch (Exception e) {
                    logger.error("[SNAPSHOT_SERIALIZATION] String: {} unwrapped to JsonArray", jsonObjectAsString);
                    try {
                        return new JsonArray(jsonObjectAsString);
                    } catch (Exception ex) {
                        logger.error("[SNAPSHOT_SERIALIZATION] Unable to convert JsonContainer: {} to JsonObject or JsonArray", jsonObjectAsString);
                        // When neither parse succeeds, the container itself is returned, so the
                        // caller still holds the raw text.
                        return o;
                    }
                }
            }
        }
        return o;
    }

    private static boolean isJsonObject(Object o) {
        return o instanceof JsonObject || o instanceof JsonArray;
    }

    /**
     * Inverse of toJsonObject: JsonObject and JsonArray values are wrapped in a JsonContainer, and
     * everything else passes through untouched.
     */
    public static Object jsonObjectToJsonContainer(Object o) {
        if (isJsonObject(o)) {
            logger.debug("[SNAPSHOT_SERIALIZATION] Object: {} wrapped to JsonContainer", o);
            return new JsonContainer(o);
        }
        return o;
    }

    /**
     * start must be an epoch-millisecond value from System.currentTimeMillis taken before
     * serializing; the logged duration is the difference to now.
     */
    public static void serializationTimer(SnapshotType snapshotType, long start) {
        logger.debug("[SNAPSHOT_SERIALIZATION] Serialization snapshot: {} took: {} ms", snapshotType, System.currentTimeMillis() - start);
    }

    // Method to check if an object is serializable
    public static boolean isSerializable(Object obj) {
        // The whole object graph is written to memory, so cost grows with graph size; a null
        // object writes without error and counts as serializable.
        try {
            serialize(obj); // Attempt to serialize the object
            return true;  // If serialization is successful, it's serializable
        } catch (IOException e) {
            return false; // If an IOException is caught, it's not serializable
        }
    }

    // Method to perform serialization
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A non-serializable member deep in the graph surfaces as NotSerializableException, a
        // subclass of IOException, which isSerializable maps to false.
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj); // This will throw IOException if the object is not serializable
        oos.close();
        return baos.toByteArray();
    }

    //serializable Lists
    public static List<?> toSerializable(List<?> list) {
        // Overload choice is static: a list typed as Object at the call site goes to the Object
        // overload and yields null instead of being filtered.
        if (!isSerializable(list)) {
            logger.error("[SNAPSHOT_SERIALIZATION] List: {} is not serializable, remove not serializable objects", list);
            // Mutates the caller's list, keeping only elements that serialize on their own; the
            // second check catches a list whose own class fails, which removal cannot cure, and
            // then a new empty ArrayList is returned.
            list.removeIf(SnapshotUtils::removeNotSerializableObject);
        }
        if (!isSerializable(list)) {
            logger.error("[SNAPSHOT_SERIALIZATION] List: {} is still not serializable, return empty list", list);
            return new ArrayList<>();
        }
        return list;
    }

    //serializable Collections
    public static Collection<?> toSerializable(Collection<?> collection) {
        if (!isSerializable(collection)) {
            logger.error("[SNAPSHOT_SERIALIZATION] Collection: {} is not serializable, remove not serializable objects", collection);
            // Same flow as the list overload; the empty fallback is an ArrayList even when a set
            // was passed in.
            collection.removeIf(SnapshotUtils::removeNotSerializableObject);
        }
        if (!isSerializable(collection)) {
            logger.error("[SNAPSHOT_SERIALIZATION] Collection: {} is still not serializable, return empty list", collection);
            return new ArrayList<>();
        }
        return collection;
    }

    //serializable Maps
    public static Map<?, ?> toSerializable(Map<?, ?> map) {
        if (!isSerializable(map)) {
            logger.error("[SNAPSHOT_SERIALIZATION] Map: {} is not serializable, remove not serializable objects", map);
            // Removal goes through the entry set, so the Map.Entry overload drops an entry when
            // either its key or its value fails.
            map.entrySet().removeIf(SnapshotUtils::removeNotSerializableObject);
        }
        if (!isSerializable(map)) {
            logger.error("[SNAPSHOT_SERIALIZATION] Map: {} is still not serializable, return empty map", map);
            return new HashMap<>();
        }
        return map;
    }

    /**
     * A single object cannot be filtered, so a failing object is replaced by null.
     */
    public static Object toSerializable(Object object) {
        if (!isSerializable(object)) {
            logger.error("[SNAPSHOT_SERIALIZATION] Object: {} is not serializable, return null", object);
            return null;
        }
        return object;
    }

    public static boolean removeNotSerializableObject(Map.Entry<?, ?> entry) {
        boolean notSerializable = !isSerializable(entry.getKey()) || !isSerializable(entry.getValue()) ;
        if (notSerializable) {
            logger.info("[SNAPSHOT_SERIALIZATION] Map entry: [{}, {}] not serializable, removed", entry.getKey(), entry.getValue());
        }
        return notSerializable;
    }

    /**
     * Selected for list and collection elements; object cannot be null here because null
     * serializes successfully.
     */
    private static boolean removeNotSerializableObject(Object object) {
        boolean notSerializable = !isSerializable(object);
        if (notSerializable) {
            logger.info("[SNAPSHOT_SERIALIZATION] Object: [{}] not serializable, removed", object.toString());
        }
        return notSerializable;
    }

    public static boolean isSerializable(Class<?> it) {
        return isSerializable(it, new HashSet<>());
    }

    /**
     * visited guards the recursion: a class seen before counts as serializable, so a
     * self-referencing type, such as a node with a node-typed field, terminates.
     */
    private static boolean isSerializable(Class<?> it, Set<Class<?>> visited) {
        // Interfaces pass at once because the runtime type behind them is unknown, so a field
        // typed List passes whatever it will hold; a field typed Object fails.
        boolean serializable = it.isPrimitive()
                || it.isInterface()
                || Serializable.class.isAssignableFrom(it);
        if (serializable == false) {
            return false;
        }
        if (!visited.add(it)) {
            return true;
        }

        Field[] declaredFields = it.getDeclaredFields();
        // getDeclaredFields returns only fields declared by this class, so inherited fields are
        // not visited.
        for (Field field : declaredFields) {
            // Transient and static fields are not written by Java serialization; volatile fields
            // are skipped too.
            if (Modifier.isVolatile(field.getModifiers())) {
                continue;
            }
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> fieldType = field.getType();
            // Only the declared field type is checked, recursively, with the same visited set.
            if (!isSerializable(fieldType, visited)) {
                logger.info("[SNAPSHOT_SERIALIZATION] Field that is not serializable: {}", fieldType);
                return false;
            }
        }

        return true;
    }
}
