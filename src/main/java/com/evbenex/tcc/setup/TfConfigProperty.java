/*
 * Turns a TypedValue from the cloud back into the plain text form that ConfigProperty stores.
 */
package com.evbenex.tcc.setup;

import com.evbenex.tcc.tfcloud.Ccm;

/**
 * A config property received from the cloud as a typed value.
 */
public class TfConfigProperty extends ConfigProperty {

    public TfConfigProperty(String name, Ccm.TypedValue typedValue) {
        super(name, toText(typedValue));
    }

    private static String toText(Ccm.TypedValue typedValue) {
        // INT becomes decimal text, so 42 gives "42"; every other type uses the string value.
        if (typedValue.getType() == Ccm.TypedValue.Type.INT) {
            return String.valueOf(typedValue.getIntValue());
        }
        return typedValue.getStringValue();
    }
}
