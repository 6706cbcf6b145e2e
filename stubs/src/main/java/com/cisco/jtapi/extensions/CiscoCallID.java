/*
 * Stand-in for Cisco's JTAPI extensions (com.cisco.jtapi.extensions): only the members TCC calls.
 */
package com.cisco.jtapi.extensions;

public interface CiscoCallID {

    int intValue();

    int getCallManagerID();
}
