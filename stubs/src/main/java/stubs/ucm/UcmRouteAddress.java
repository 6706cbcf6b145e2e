/*
 * Stand-in for the route point addresses of Cisco's JTAPI library (javax.telephony.callcenter.RouteAddress):
 * the line of a CTI route point of the switch stand-in (UcmSwitch).
 */
package stubs.ucm;

import javax.telephony.callcenter.RouteAddress;

/**
 * Adds only the RouteAddress type to a UcmAddress of a route point.
 */
public class UcmRouteAddress extends UcmAddress implements RouteAddress {

    UcmRouteAddress(UcmSwitch ucmSwitch, String name) {
        super(ucmSwitch, name, true);
    }
}
