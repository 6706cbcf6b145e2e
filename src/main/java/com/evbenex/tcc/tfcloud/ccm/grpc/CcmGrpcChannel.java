/*
 * A CcmChannel built from a CCM URL and organisation id. It reports itself as never connected.
 * callHome only logs the URL, and the deinit and watchdog methods only log warnings.
 */
package com.evbenex.tcc.tfcloud.ccm.grpc;

import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.CcmChannel;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcmGrpcChannel extends CcmChannel {
    private static final Logger logger = LoggerFactory.getLogger(CcmGrpcChannel.class);

    /**
     * Field initialisers run after super(organizationId) returns, so getCcInfo sees the state the
     * parent constructor set.
     */
    private final Ccm.CloudConnectInfo ccInfo = getCcInfo();
    private final String ccmUrl;


    public CcmGrpcChannel(String ccmUrl, String organizationId) throws SSLException {
        super(organizationId);
        this.ccmUrl = ccmUrl;
    }

    @Override
    public void init() {

    }

    @Override
    public void deinit() {
        logger.warn("deinit not implemented for CcmGrpcChannel!");
    }

    @Override
    public void callHome() {
        logger.info("Calling home: {}", ccmUrl);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void startConnectionWatchdog() {
        logger.warn("startConnectionWatchdog not implemented for CcmGrpcChannel!");
    }

    @Override
    public void stopConnectionWatchdog() {
        logger.warn("stopConnectionWatchdog not implemented for CcmGrpcChannel!");
    }
}
