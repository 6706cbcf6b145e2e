/*
 * Three SSL modes: encryption off, encryption on, and certificate validation on.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

public enum FinesseSecurityOption {
    SSL_ENCRYPTION_DISABLED,
    SSL_ENCRYPTION_ENABLED,
    SSL_CERTIFICATE_VALIDATION_ENABLED
}
