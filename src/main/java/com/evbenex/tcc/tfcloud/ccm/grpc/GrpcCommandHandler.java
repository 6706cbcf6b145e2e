/*
 * A CommandHandler whose sendResponse does nothing with the response it receives.
 */
package com.evbenex.tcc.tfcloud.ccm.grpc;

import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.CommandHandler;

public class GrpcCommandHandler extends CommandHandler {
    @Override
    public void sendResponse(Ccm.CcmResponse response) {
    }

}
