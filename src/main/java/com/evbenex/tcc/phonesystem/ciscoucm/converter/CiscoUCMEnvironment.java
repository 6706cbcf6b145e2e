package com.evbenex.tcc.phonesystem.ciscoucm.converter;

/**
 * The kind of deployment the UCM adapter runs against, read from ciscoucm.environment. Only a
 * plain UCM deployment lacks usable connection ids.
 */
public enum CiscoUCMEnvironment {
    UCM,
    UCCE,
    UCCX
}
