/*
 * Immutable contact record of first and last name, phone number and uri.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

public record FinesseContact (
        String firstName,
        String lastName,
        String phoneNumber,
        String uri
) {
}
