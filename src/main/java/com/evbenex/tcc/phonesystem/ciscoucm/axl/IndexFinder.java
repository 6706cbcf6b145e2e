/*
 * Linear search helper that returns the position of the first list element passing a predicate;
 * AxlUserRetriever uses it to locate users and devices by id.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import java.util.List;
import java.util.function.Predicate;

public class IndexFinder {

    /**
     * Returns the index of the first element that matches, or -1 if none does.
     */
    public <T> int findIndex(List<T> list, Predicate<T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
