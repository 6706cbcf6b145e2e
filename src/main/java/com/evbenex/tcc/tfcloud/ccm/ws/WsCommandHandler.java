/*
 * Sends command replies back over the CCM WebSocket as "ack" JSON messages and remembers the last
 * response, so the channel can read the outcome through getResponse. Oversized replies are
 * replaced by a small failure acknowledgement.
 */
package com.evbenex.tcc.tfcloud.ccm.ws;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.CcmMessage;
import com.evbenex.tcc.tfcloud.ccm.CommandHandler;

import java.io.IOException;

import org.atmosphere.wasync.Socket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsCommandHandler extends CommandHandler {
    private static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);
    private Socket socket;
    private Ccm.CcmResponse response;
    /**
     * Limit in bytes of the encoded reply, 64000 by default, read once when the class loads.
     */
    private static final int MAX_BYTES = MainVerticle.appConfig.getInt("ccm.ws.max.bytes", 64000);

    public WsCommandHandler(Socket socket, String orgId) {
        this.socket = socket;
        this.orgId = orgId;
    }

    @Override
    public void sendResponse(Ccm.CcmResponse response) {
        try {
            // Stored before anything is sent, so getResponse returns this response even if
            // encoding or sending later fails.
            this.response = response;
            CcmMessage ack = new CcmMessage("ack",response);
            String responseString = ack.toJson().toString();
            // Strip password values before logging
            String loggerResponseString = responseString.replaceAll("(\"password\":)\"(?:[^\"\\\\]|\\\\.)*\"", "");
            logger.trace("Response string sent back to CCM: {}", loggerResponseString);

            // The size is counted in bytes of the platform default encoding, not in characters, so
            // multi-byte text reaches the limit sooner.
            if (responseString.getBytes().length > MAX_BYTES) {
                logger.warn("Command response is too large. Greater than {} bytes, Response String length: {}, Going to send back empty reply to ensure sanity of TCC.", MAX_BYTES, responseString.getBytes().length);
                // The substitute keeps the original command so the server can still match the
                // failure to its request.
                responseString = new CcmMessage("ack", Ccm.CcmResponse.newBuilder()
                        .setSuccess(false)
                        .setError("Response too big from TCC. Response length: {}" + responseString.getBytes().length)
                        .setCommand(response.getCommand())
                        .build()
                        ).toJson().toString();
            }
            if (socket.status().equals(Socket.STATUS.OPEN) || socket.status().equals(Socket.STATUS.REOPENED) || socket.status().equals(Socket.STATUS.INIT)) {
                socket.fire(responseString);
            } else {
                logger.error("ERROR: Failed to send response as connection to CCM lost. Possibly CCM was restarted in cloud.");
            }
        } catch (IOException e) {
            logger.error("Failed to send response back to Tenfold Cloud.",e);
            // An IOException while sending closes the socket, which fires the channel's CLOSE
            // event and wakes its watchdog.
            if (socket != null) {
                socket.close();
            }
        }
    }

    public Ccm.CcmResponse getResponse() {
        return response;
    }
}
