/*
 * Immutable team record of id, name and uri, as listed in an agent's teams.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

public record FinesseTeam(
        String id,
        String name,
        String uri
) {
}
