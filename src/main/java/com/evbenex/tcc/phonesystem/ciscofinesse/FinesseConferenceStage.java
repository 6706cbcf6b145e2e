/*
 * Stages a Finesse conference can be in, each with a name identical to its constant.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

public enum FinesseConferenceStage {
	NOT_CREATED("NOT_CREATED"),
	CREATED("CREATED"),
	ENDED("ENDED"),
	UNKNOWN("UNKNOWN");

	private final String name;

	FinesseConferenceStage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
