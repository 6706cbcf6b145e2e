/*
 * Stand-in for com.avaya.csta.binding.EnteredDigitsEvent of the Avaya DMCC Java SDK, which no registry serves:
 * the event type a listener method names. The switch stand-in never raises it, so it holds no data.
 */
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class EnteredDigitsEvent extends CastorObject {
    private static final long serialVersionUID = 1L;
}
