/*
 * Wraps an extension number and its phone-system details, and flattens them into one new map for
 * the command response.
 */
package com.evbenex.tcc.tfcloud.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What a phone system knows of one extension, sent in the responseDetails of CmdGetExtension.
 */
public class ExtensionDetails {
    private final String number;
    private final Map<String, String> details;

    public ExtensionDetails(String number, Map<String, String> details) {
        this.number = number;
        this.details = details;
    }

    public Map<String, String> toDetailsMap() {
        Map<String, String> detailsMap = new HashMap<>();
        if (details != null) {
            detailsMap.putAll(details);
        }
        // Put last, so a "number" key in details is overwritten by the extension number; a null
        // details map gives just the number entry.
        detailsMap.put("number", number);
        return detailsMap;
    }
}
