/*
 * Stand-in for com.avaya.csta.async.AsynchronousCallback of the Avaya DMCC Java SDK, which no registry serves:
 * the callback type an asynchronous request names. The switch stand-in refuses asynchronous requests, so it
 * calls no method of it.
 */
package com.avaya.csta.async;

public interface AsynchronousCallback {
}
