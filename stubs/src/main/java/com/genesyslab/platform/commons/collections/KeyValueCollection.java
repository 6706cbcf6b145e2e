// Stand-in for the Genesys Platform SDK (commons.collections.KeyValueCollection): ordered key-value pairs, as
// carried in a T-Server event's user data.
package com.genesyslab.platform.commons.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds pairs in insertion order; each lookup scans them and returns the first pair whose key
 * matches.
 */
public class KeyValueCollection implements Iterable<KeyValuePair> {
    private final List<KeyValuePair> pairs = new ArrayList<>();

    public void addString(String key, String value) {
        pairs.add(new KeyValuePair(key, value));
    }

    public void addInt(String key, int value) {
        pairs.add(new KeyValuePair(key, value));
    }

    public boolean containsKey(String key) {
        return getPair(key) != null;
    }

    public KeyValuePair getPair(String key) {
        for (KeyValuePair pair : pairs) {
            if (pair.getStringKey().equals(key)) {
                return pair;
            }
        }
        return null;
    }

    public String getString(String key) {
        KeyValuePair pair = getPair(key);
        return pair == null ? null : pair.getStringValue();
    }

    @Override
    public Iterator<KeyValuePair> iterator() {
        return pairs.iterator();
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
