/*
 * Builds an SSLSocketFactory from an SSLContext that has a CustomTrustManager as its only trust
 * manager, no key managers and a fresh SecureRandom. If looking up or initialising the context
 * fails, the cause is logged and then rethrown as a RuntimeException that carries only a message.
 */
package com.evbenex.tcc.phonesystem.utils;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSSLSocketFactory {
    private static final Logger logger = LoggerFactory.getLogger(CustomSSLSocketFactory.class);

    public static SSLSocketFactory makeNewSSlSocketFactory(){
        try {
            SSLContext context = SSLContext.getInstance("SSL");
            CustomTrustManager trustPeerManager = new CustomTrustManager();
            context.init(null, new TrustManager[]{trustPeerManager}, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            logger.error("Error while trying to make SSLSocketFactory", e);
            throw new RuntimeException("Error while trying to make SSLSocketFactory");
        }
    }
}
