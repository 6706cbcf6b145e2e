/*
 * Immutable name and value pair, held in media properties' call variables.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

public record FinesseCallVariable(String name, String value) {

}
