/*
 * Mutable holder whose two public flags start false by Java default until the validator sets them.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

/**
 * Outcome of CiscoFinesseConfigValidator: whether the mandatory properties and the Cisco UCM
 * reject properties passed their checks. Both stay false until the matching check has passed.
 */
public class ValidationResults {
    public boolean mandatoryFieldsValid;
    public boolean ciscoUcmRejectFieldsValid;
}
