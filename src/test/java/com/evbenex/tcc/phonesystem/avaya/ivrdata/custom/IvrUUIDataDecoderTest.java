/*
 * Checks that AvayaUUIParser keeps only the text of the uui entry between the configured start and
 * end markers and splits it into fields; parse() builds that configuration with markers [ and ]
 * and the given separators.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.evbenex.tcc.phonesystem.avaya.AvayaUUIParser;

import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The UUI of a call, cut out between the configured markers by AvayaUUIParser, decoded into its
 * key/value pairs.
 */
class IvrUUIDataDecoderTest {

    @Test
    void pairsBetweenTheMarkersBecomeFields() {
        // From x[lang=en;acct=42;url=a=b;junk]y the x and y outside the markers are dropped, url
        // keeps a=b because only its first = splits, and junk, which has no =, yields no field.
        HashMap<String, Object> fields = parse("=", ";", "x[lang=en;acct=42;url=a=b;junk]y");

        assertThat(fields).containsOnly(entry("lang", "en"), entry("acct", "42"), entry("url", "a=b"));
    }

    private static HashMap<String, Object> parse(String keyValueSeparator, String separator, String uui) {
        Properties config = new Properties();
        config.setProperty("avayaaes.ivr.uui.start", "[");
        config.setProperty("avayaaes.ivr.uui.end", "]");
        config.setProperty("avayaaes.ivr.uui.key.value.separator", keyValueSeparator);
        config.setProperty("avayaaes.ivr.uui.separator", separator);
        HashMap<String, Object> uuiData = new HashMap<>();
        uuiData.put("uui", uui);
        return new AvayaUUIParser(config).parse(uuiData);
    }
}
