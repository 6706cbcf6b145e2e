/*
 * Turns a Finesse system-info XML string into a FinesseSystemInfo object with a Jackson XmlMapper.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseSystemInfo;

import java.io.IOException;

public class SystemInfoParser {

    public FinesseSystemInfo parseSystemInfoXml(String xml) throws IOException {
        // A new mapper is built on each call. Unknown elements are ignored rather than failing the
        // read, and single-element arrays are unwrapped into plain values.
        var xmlConverter = new XmlMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS);

        return xmlConverter.readerFor(FinesseSystemInfo.class).readValue(xml);
    }

}
