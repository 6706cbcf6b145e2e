package com.evbenex.tcc.phonesystem.demopbx;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.Serializable;
import java.util.UUID;

/**
 * One extension's leg of a call on the Demo PBX, held in memory by DemoCallManager. It is the call
 * handle of the Demo PBX, so it is Serializable to travel in HA snapshots.
 */
public class DemoCall implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();
    private final String extension;
    private final String phoneNumber;
    private final CallEvent.PSCallDirection direction;
    private CallEvent.PSCallStatus status = CallEvent.PSCallStatus.InLimbo;
    private String parentId;
    private Ccm.Device device;
    private boolean muted = false;
    private String dtmfDigits = "";

    public DemoCall(String extension, String phoneNumber, CallEvent.PSCallDirection direction) {
        this.extension = extension;
        this.phoneNumber = phoneNumber;
        this.direction = direction;
    }

    public String getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public CallEvent.PSCallDirection getDirection() {
        return direction;
    }

    public CallEvent.PSCallStatus getStatus() {
        return status;
    }

    public void setStatus(CallEvent.PSCallStatus status) {
        this.status = status;
    }

    /**
     * The id of the call this one was made from: the held call of a consult, or the transferred call.
     */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Ccm.Device getDevice() {
        return device;
    }

    public void setDevice(Ccm.Device device) {
        this.device = device;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getDtmfDigits() {
        return dtmfDigits;
    }

    public void addDtmfDigits(String digits) {
        this.dtmfDigits = this.dtmfDigits + digits;
    }

    @Override
    public String toString() {
        return String.format("DemoCall %s: %s - %s %s %s", id, extension, phoneNumber, direction, status);
    }
}
