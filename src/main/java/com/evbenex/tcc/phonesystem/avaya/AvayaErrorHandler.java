/*
 * Turns a failed switch request into one log line, choosing the message by the exception's CSTA
 * type.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.OperationException;
import ch.ecma.csta.errors.SubscribedResourceAvailabilityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what the switch answered when a request failed: the CSTA error class and, where the error
 * carries one, its error code. Other exceptions are logged by the callers themselves.
 */
public class AvayaErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(AvayaErrorHandler.class);

    /**
     * Only the static handler is offered, so no instance is ever made.
     */
    private AvayaErrorHandler() {
    }

    public static void handleException(Exception exception) {
        // Branches are tested in order and the first match wins, so the specific CSTA types must
        // stay ahead of the general CstaException branch.
        if (exception instanceof OperationException) {
            OperationException operationException = (OperationException) exception;
            // The error code may be absent, and then null is logged instead of calling
            // getOperation on it.
            logger.warn("CSTA operation error: {}, error code: {}", operationException.getMessage(),
                operationException.getCSTAErrorCode() == null ? null : operationException.getCSTAErrorCode().getOperation());
        } else if (exception instanceof SubscribedResourceAvailabilityException) {
            logger.warn("CSTA subscribed resource not available: {}",
                ((SubscribedResourceAvailabilityException) exception).getSubscribedResourceAvailabilityError());
        } else if (exception instanceof CstaException) {
            logger.warn("CSTA error {}: {}", exception.getClass().getSimpleName(), exception.getMessage());
        } else if (exception != null) {
            logger.debug("Not a CSTA error: {}", exception.getClass().getName());
        }
    }
}
