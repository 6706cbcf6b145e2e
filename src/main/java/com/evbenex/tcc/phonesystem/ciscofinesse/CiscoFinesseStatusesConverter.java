package com.evbenex.tcc.phonesystem.ciscofinesse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object responsible for converting TCC status to Finesse status, Finesse status to TCC status and
 * Finesse status to default reason.
 */
public final class CiscoFinesseStatusesConverter {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseStatusesConverter.class);

    /**
     * Converts Finesse status to default reason.
     *
     * @param status Finesse status
     * @return reason name
     */
    public String convertStatusToDefaultReason(String status) {
        // A switch on a null String throws NullPointerException before any case is tested.
        switch (status) {
            case "LOGIN":
                return CiscoFinesseStatuses.ReasonCode.LOGIN.getName();
            case "READY":
                return CiscoFinesseStatuses.ReasonCode.AVAILABLE.getName();
            // NOT_READY maps to the Unavailable reason here but to the Busy TCC status in
            // convertFinesseStatusToTccStatus.
            case "NOT_READY":
                return CiscoFinesseStatuses.ReasonCode.UNAVAILABLE.getName();
            case "WRAP_UP":
                return CiscoFinesseStatuses.ReasonCode.WRAP_UP.getName();
            case "LOGOUT":
                return CiscoFinesseStatuses.ReasonCode.OFFLINE.getName();
            default:
                logger.error(
                    "Failed to find mapping of status: {} to reason. Returning Available reason as default.",
                    status);
                // Unknown statuses fall back to the Available reason, so they are not
                // distinguishable from READY by the result.
                return CiscoFinesseStatuses.ReasonCode.AVAILABLE.getName();
        }
    }

    /**
     * Converting Finesse status to TCC status.
     *
     * @param status Finesse status
     * @return TCC status, or an empty string if there is no mapping.
     */
    public String convertFinesseStatusToTccStatus(String status) {
        switch (status) {
            case "LOGIN":
                return CiscoFinesseStatuses.TccStatus.LOGIN.getName();
            case "READY":
                return CiscoFinesseStatuses.TccStatus.AVAILABLE.getName();
            case "NOT_READY":
                return CiscoFinesseStatuses.TccStatus.BUSY.getName();
            case "WRAP_UP":
                return CiscoFinesseStatuses.TccStatus.WRAP_UP.getName();
            case "LOGOUT":
                return CiscoFinesseStatuses.TccStatus.OFFLINE.getName();
            default:
                logger.error(
                    "Failed to find mapping of Finesse status: {}, cannot return TCC status.",
                    status);
                // Callers must expect an empty string, not null, for statuses with no mapping.
                return "";
        }
    }

    // METHODS FOR TCC STATUSES

    /**
     * Converting TCC status to Finesse status.
     *
     * @param status TCC status
     * @return Finesse status
     */
    public String convertTccStatusToFinesseStatus(String status) {
        // Matching is case-sensitive. For example "available" or "Wrap_Up" reach the default
        // branch and become READY.
        switch (status) {
            case "Login":
                return CiscoFinesseStatuses.FinesseStatus.LOGIN.toString();
            case "Available":
                return CiscoFinesseStatuses.FinesseStatus.READY.toString();
            case "Busy":
                return CiscoFinesseStatuses.FinesseStatus.NOT_READY.toString();
            case "WrapUp":
                return CiscoFinesseStatuses.FinesseStatus.WRAP_UP.toString();
            case "Offline":
                return CiscoFinesseStatuses.FinesseStatus.LOGOUT.toString();
            default:
                logger.error("Failed to find mapping of TCC status: {}, returning READY state as default.", status);
                return CiscoFinesseStatuses.FinesseStatus.READY.toString();
        }
    }
}
