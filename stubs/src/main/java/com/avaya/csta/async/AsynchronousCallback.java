/*
 * Stand-in for com.avaya.csta.async.AsynchronousCallback of the Avaya DMCC Java SDK, which no registry serves:
 * receives the answer or the error of an asynchronous request.
 */
package com.avaya.csta.async;

public interface AsynchronousCallback {
    void deliverResponse(Object response);

    void deliverException(Throwable exception);
}
