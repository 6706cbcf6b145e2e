/*
 * Callback invoked with each request that arrives on its registered path.
 */
package com.evbenex.tcc.rest;

/**
 * Receives the requests a TfWebServer gets on the path it was registered for.
 */
public interface RequestEventHandler {

    void handle(Request request);
}
