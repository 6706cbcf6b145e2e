/*
 * Static string helper for cleaning extension numbers; the private constructor keeps it from being
 * instantiated.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import org.apache.commons.lang3.StringUtils;

public final class Utilities {

    private Utilities() {
        // this class is not supposed to be instantiated
    }

    /**
     * Removes every character listed in blackChars from the extension. blackChars is the body of a
     * regex character class, so the default "\\\\" (two backslashes) removes backslashes: "\\+1001"
     * becomes "+1001".
     */
    public static String cleanExtension(String extension, String blackChars) {
        // Null or empty input comes back unchanged; an empty blackChars would otherwise build the
        // regex "[]", which Java rejects.
        if (StringUtils.isEmpty(extension) || StringUtils.isEmpty(blackChars)) {
            return extension;
        }
        // Characters that are special inside a character class, such as ] or ^, have to arrive
        // already escaped in blackChars.
        return extension.replaceAll("[" + blackChars + "]", "");
    }
}
