/*
 * Two-valued marker: the state database is either created or not.
 */
package com.evbenex.tcc.phonesystem.stateDb;

public enum StateDbState {
    WILL_NOT_BE_CREATED,
    CREATED
}
