/*
 * Works out the two connection IDs a consult transfer or conference needs. The caller builds it
 * with the station, the held call and both extensions, calls processTransfer, then reads the two
 * getters; before that call both give null. Connections for this station are built from a call ID
 * plus the station's device ID. An originated consult call supplies its own connection instead.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.LocalDeviceID;
import ch.ecma.csta.binding.OriginatedEvent;

import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;
import com.evbenex.tcc.tfcloud.Ccm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds this extension's two connections for completing a consult transfer or conference: the held
 * connection on the call being consulted about, and the active connection on the consult call to
 * the consulted extension (answered, or still ringing).
 */
public class AvayaTransferHandler {

    private static final Logger logger = LoggerFactory.getLogger(AvayaTransferHandler.class);

    private final AvayaStation station;
    private final AvayaCall heldCall;
    private final Ccm.Extension extension;
    private final Ccm.Extension extensionToConsult;

    /**
     * Stays null when the consulted number matches neither an established nor an originated call
     * of the station.
     */
    private ConnectionID activeConnection;
    private ConnectionID heldConnection;

    public AvayaTransferHandler(AvayaStation station, AvayaCall heldCall, Ccm.Extension extension, Ccm.Extension extensionToConsult) {
        this.station = station;
        this.heldCall = heldCall;
        this.extension = extension;
        this.extensionToConsult = extensionToConsult;
    }

    /**
     * The held call is taken on its conference connection when it is in a conference. The consult
     * call is looked up by the consulted number among the established calls, then among the calls
     * this station originated.
     */
    public void processTransfer() {
        // A conference flag without a stored conference connection falls back to this station's
        // own connection on the held call.
        if (heldCall.isIfInConference() && heldCall.getConnConference() != null) {
            heldConnection = heldCall.getConnConference();
        } else {
            heldConnection = ownConnection(heldCall.getCallID());
        }

        // The number is put into the form TenfoldCall.formatPhoneNumber gives before both lookups,
        // so both searches use the same key.
        String consultNumber = TenfoldCall.formatPhoneNumber(extensionToConsult.getNumber());
        EstablishedEvent consultEstablished = station.getEstablishedCallBasedOnExtension(consultNumber);
        if (consultEstablished != null) {
            // Only the call ID is taken from the established event; the connection is rebuilt on
            // this station's device, not on the device named in the event.
            activeConnection = ownConnection(consultEstablished.getEstablishedConnection().getCallID());
        } else {
            OriginatedEvent consultOriginated = station.getOriginatedEventForCompleteTransfer(consultNumber);
            if (consultOriginated != null) {
                // An originated consult call is used with its connection as reported, without
                // rebuilding it.
                activeConnection = consultOriginated.getOriginatedConnection();
            }
        }
        logger.debug("Transfer connections for extension {} to {}: held {}, active {}", extension.getNumber(),
            extensionToConsult.getNumber(), AvayaUtil.logObjStr(heldConnection), AvayaUtil.logObjStr(activeConnection));
    }

    private ConnectionID ownConnection(String callID) {
        // A null device ID still yields a ConnectionID, with null content in its local device ID.
        DeviceID device = station.getDeviceID();
        LocalDeviceID localID = new LocalDeviceID();
        localID.setStaticID(device);
        localID.setContent(device == null ? null : device.getContent());
        ConnectionID connectionID = new ConnectionID();
        connectionID.setCallID(callID);
        connectionID.setDeviceID(localID);
        return connectionID;
    }

    public ConnectionID getActiveConnection() {
        return activeConnection;
    }

    public ConnectionID getHeldConnection() {
        return heldConnection;
    }
}
