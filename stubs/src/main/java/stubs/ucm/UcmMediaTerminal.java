/*
 * Stand-in for the media terminals of Cisco's JTAPI library (com.cisco.jtapi.extensions.CiscoMediaTerminal):
 * a CTI port or CTI route point of the switch stand-in (UcmSwitch).
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoMediaTerminal;

/**
 * Adds only the CiscoMediaTerminal type to a UcmTerminal.
 */
public class UcmMediaTerminal extends UcmTerminal implements CiscoMediaTerminal {

    UcmMediaTerminal(UcmSwitch ucmSwitch, String name) {
        super(ucmSwitch, name);
    }
}
