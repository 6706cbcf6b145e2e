/*
 * Accepts every client and server certificate chain, since neither check method throws. It only
 * logs, at debug level, the subject of the first certificate, and getAcceptedIssuers returns an
 * empty array.
 */
package com.evbenex.tcc.phonesystem.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust manager of the SSL sockets CustomSSLSocketFactory makes for the phone system servers (AXL, RIS,
 * SMS XML, XMPP), which mostly present self-signed certificates: the peer's certificate chain is
 * accepted as presented.
 */
public class CustomTrustManager implements X509TrustManager {

    private static final Logger logger = LoggerFactory.getLogger(CustomTrustManager.class);

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Returning normally is how an X509TrustManager accepts a chain; throwing
        // CertificateException would reject it.
        logger.debug("Trusting client certificate {}", subjectOf(chain));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        logger.debug("Trusting server certificate {}", subjectOf(chain));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private static Object subjectOf(X509Certificate[] chain) {
        // The first entry is the peer's own certificate; a null or empty chain logs as null
        // instead of throwing.
        return chain == null || chain.length == 0 ? null : chain[0].getSubjectX500Principal();
    }
}
