/*
 * Immutable phone book record; contacts is held as one string, not a collection.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

public record FinessePhoneBook(String name, String contacts, String uri, String type) {

}
