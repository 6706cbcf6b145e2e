/*
 * Checks PhoneNumberFormatter against the default country code from a ConfigurationHolder.
 * Reported numbers are turned into E.164 form; dialled numbers become national inside the region
 * and stay E.164 abroad; cleanPhoneNumber strips formatting.
 */
package com.evbenex.tcc.tfcloud.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.config.ConfigurationHolder;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

class PhoneNumberFormatterTest {

    /**
     * Each formatter gets its own holder with only the country code set, so no global appConfig is
     * involved.
     */
    private static PhoneNumberFormatter formatter(String countryCode) {
        return new PhoneNumberFormatter(new ConfigurationHolder(
                new JsonObject().put("phonesystem.default.countrycode", countryCode)));
    }

    @Test
    void reportedNumbersGoOutInE164AndOthersUnchanged() {
        PhoneNumberFormatter formatter = formatter("us");

        // With region "us", "(212) 555-1234" gains +1 and loses punctuation. An already
        // international number only loses its spaces.
        assertThat(formatter.formatPhoneNumber("(212) 555-1234")).isEqualTo("+12125551234");
        assertThat(formatter.formatPhoneNumber("+44 20 7123 4567")).isEqualTo("+442071234567");
        // A short internal number such as "1001" is returned unchanged.
        assertThat(formatter.formatPhoneNumber("1001")).isEqualTo("1001");
        // Without a country code, a national number is not converted.
        assertThat(formatter("").formatPhoneNumber("2125551234")).isEqualTo("2125551234");
    }

    @Test
    void dialledNumbersAreNationalInTheRegionAndE164Abroad() {
        // An upper-case "US" works as the region too.
        PhoneNumberFormatter formatter = formatter("US");

        // "+1 212 555 1234" is in the region, so it goes out nationally as 2125551234; the UK
        // number stays in E.164 form.
        assertThat(formatter.formatDialledNumber("+1 212 555 1234", false)).isEqualTo("2125551234");
        assertThat(formatter.formatDialledNumber("+44 20 7123 4567", false)).isEqualTo("+442071234567");
        // With the flag true, a national number is returned as given.
        assertThat(formatter.formatDialledNumber("2125551234", true)).isEqualTo("2125551234");
        // Cleaning keeps the leading + and drops spaces, parentheses and dashes.
        assertThat(formatter.cleanPhoneNumber("+1 (212) 555-1234")).isEqualTo("+12125551234");
    }

}
