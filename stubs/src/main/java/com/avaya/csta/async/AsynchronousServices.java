/*
 * Stand-in for com.avaya.csta.async.AsynchronousServices of the Avaya DMCC Java SDK, which no registry serves:
 * sends a request without waiting; the answer goes to the callback.
 */
package com.avaya.csta.async;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.errors.CstaException;

public interface AsynchronousServices {
    void sendRequest(CastorObject request, AsynchronousCallback callback) throws CstaException;
}
