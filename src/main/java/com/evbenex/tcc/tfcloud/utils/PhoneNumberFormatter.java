/*
 * Normalizes phone numbers for the cloud and the phone system with libphonenumber. The default
 * region is read at construction and again on each config change. parseValid is the shared gate
 * that both formatters use, and whatever it rejects comes back unchanged. cleanPhoneNumber only
 * strips separator characters and does no parsing.
 */
package com.evbenex.tcc.tfcloud.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.setup.ConfigChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats phone numbers with libphonenumber, for the region phonesystem.default.countrycode (e.g.
 * "US"). Numbers reported to the cloud go out in E.164; dialled numbers go to the phone system as
 * national digits when they are in that region, in E.164 otherwise. Internal numbers and numbers
 * that are not valid phone numbers pass unchanged. MainVerticle creates the instance.
 */
public class PhoneNumberFormatter implements ConfigChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(PhoneNumberFormatter.class);
    private static final PhoneNumberUtil PHONE_NUMBER_UTIL = PhoneNumberUtil.getInstance();

    public static PhoneNumberFormatter instance;

    /**
     * Volatile because onConfigChange may replace it on another thread while numbers are being
     * formatted.
     */
    private volatile String defaultRegion;

    public PhoneNumberFormatter(ConfigurationHolder appConfig) {
        onConfigChange(appConfig);
    }

    @Override
    public void onConfigChange(ConfigurationHolder appConfig) {
        // Upper-cased so that "us" works as "US"; an unset code leaves the region empty.
        defaultRegion = StringUtils.upperCase(appConfig.getString("phonesystem.default.countrycode", ""));
        logger.info("Phone numbers are formatted for region: '{}'", defaultRegion);
    }

    /**
     * Keeps digits, "+", "*" and "#", and letters; drops spaces, dashes, dots, slashes and
     * brackets. "+1 (212) 555-1234" becomes "+12125551234".
     */
    public String cleanPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        // Whitespace, dashes, dots, slashes, parentheses and square brackets are the only
        // characters removed.
        return phoneNumber.replaceAll("[\\s\\-./()\\[\\]]", "");
    }

    /**
     * A number of the call, as the cloud gets it: E.164 ("+12125551234") when it is a valid number
     * for the default region (or has a country code), otherwise unchanged.
     */
    public String formatPhoneNumber(String phoneNumber) {
        Phonenumber.PhoneNumber parsed = parseValid(phoneNumber);
        if (parsed == null) {
            return phoneNumber;
        }
        // With region US, "(212) 555-1234" parses to country code 1 and prints as "+12125551234".
        return PHONE_NUMBER_UTIL.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * A number to dial. Internal numbers are kept. A valid external number of the default region
     * becomes its national significant number ("2125551234"), one of another country E.164
     * ("+442071234567"); the phone system then adds its trunk and country prefixes.
     */
    public String formatDialledNumber(String phoneNumber, boolean isInternal) {
        if (isInternal) {
            return phoneNumber;
        }
        Phonenumber.PhoneNumber parsed = parseValid(phoneNumber);
        if (parsed == null) {
            return phoneNumber;
        }
        // An empty or unknown region maps to country code 0, which no parsed number has, so every
        // valid number then goes out in E.164.
        if (parsed.getCountryCode() == PHONE_NUMBER_UTIL.getCountryCodeForRegion(defaultRegion)) {
            // With region US, "+1 212-555-1234" gives "2125551234", without the country code.
            return PHONE_NUMBER_UTIL.getNationalSignificantNumber(parsed);
        }
        return PHONE_NUMBER_UTIL.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    private Phonenumber.PhoneNumber parseValid(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }
        // Without a region, only numbers written with a leading "+" can be parsed, so the others
        // are rejected before parsing.
        if (StringUtils.isEmpty(defaultRegion) && !phoneNumber.startsWith("+")) {
            return null;
        }
        try {
            Phonenumber.PhoneNumber parsed = PHONE_NUMBER_UTIL.parse(phoneNumber, defaultRegion);
            // Numbers that parse but fail the validity check are rejected too, so both formatters
            // return them unchanged.
            return PHONE_NUMBER_UTIL.isValidNumber(parsed) ? parsed : null;
        } catch (NumberParseException e) {
            logger.debug("Not a phone number: {}", phoneNumber);
            return null;
        }
    }
}
