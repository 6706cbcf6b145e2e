package com.evbenex.tcc.phonesystem.stateDb.model;

/**
 * Superclass for two model snapshot classes: {@link ExtensionEntity} and {@link AgentEntity}.
 */
public class DbEntity {
}
