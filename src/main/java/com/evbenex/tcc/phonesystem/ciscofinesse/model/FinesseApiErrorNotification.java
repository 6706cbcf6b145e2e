/*
 * Immutable record of an error notification's message, type and data strings.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

public record FinesseApiErrorNotification(String errorMessage, String errorType, String errorData) {

}
