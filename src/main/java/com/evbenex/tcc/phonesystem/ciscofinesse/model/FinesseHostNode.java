/*
 * Immutable record wrapping one host string, used for the system info nodes.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

public record FinesseHostNode(String host) {
}
