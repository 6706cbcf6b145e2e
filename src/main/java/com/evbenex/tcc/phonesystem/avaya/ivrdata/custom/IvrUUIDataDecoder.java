/*
 * Splits a UUI string into a map from key to value text through one static method; a null or empty
 * input gives an empty map.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes the key/value pairs an IVR puts in the user-to-user information, e.g. "lang=en;acct=42"
 * with key/value separator "=" and pair separator ";". Both separators are taken literally; a
 * value may contain the key/value separator, and a pair without one is skipped.
 */
public class IvrUUIDataDecoder {

    private static final Logger logger = LoggerFactory.getLogger(IvrUUIDataDecoder.class);

    private IvrUUIDataDecoder() {
    }

    public static HashMap<String, Object> decodeUUI(String uui, String keyValueSeparator, String separator) {
        HashMap<String, Object> decoded = new HashMap<>();
        if (uui == null || uui.isEmpty()) {
            return decoded;
        }
        // Pattern.quote makes separators such as "|" or "." split literally; String.split drops
        // trailing empty parts, so a final ";" adds nothing.
        for (String pair : uui.split(Pattern.quote(separator))) {
            int separatorIndex = pair.indexOf(keyValueSeparator);
            // Covers both a missing separator (-1) and an empty key (0). With
            // "lang=en;x;=v;url=a=b", only lang→en and url→a=b are kept. An empty
            // keyValueSeparator skips every pair.
            if (separatorIndex <= 0) {
                logger.debug("Skipping UUI part without key: {}", pair);
                continue;
            }
            // A repeated key keeps its last value.
            decoded.put(pair.substring(0, separatorIndex), pair.substring(separatorIndex + keyValueSeparator.length()));
        }
        return decoded;
    }
}
