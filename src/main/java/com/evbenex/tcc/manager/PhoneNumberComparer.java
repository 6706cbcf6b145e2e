/*
 * Decides whether two phone numbers refer to the same line. Numbers that reach a configured
 * minimum length go through libphonenumber matching; shorter ones must be equal, ignoring case.
 */
package com.evbenex.tcc.manager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evbenex.tcc.MainVerticle;

public class PhoneNumberComparer {
    /**
     * Read once, when the class loads, from the app.comparer.min.number.length.match setting. It
     * defaults to 7 when the setting is absent.
     */
    private static final int MIN_PHONE_NUMBER_LENGTH_TO_MATCH = MainVerticle.appConfig
            .getInt("app.comparer.min.number.length.match", 7);
    private static final PhoneNumberUtil PHONE_NUMBER_UTIL = PhoneNumberUtil.getInstance();

    public static boolean areNumbersMatching(String phoneNumber1, String phoneNumber2) {

        if (
                phoneNumber1.length() >= MIN_PHONE_NUMBER_LENGTH_TO_MATCH
                && phoneNumber2.length() >= MIN_PHONE_NUMBER_LENGTH_TO_MATCH
        ) {
            // Accepts a match when libphonenumber reports SHORT_NSN_MATCH or a stronger result
            // (NSN_MATCH, EXACT_MATCH), because those come after SHORT_NSN_MATCH in MatchType's
            // declared order.
            return PHONE_NUMBER_UTIL.isNumberMatch(phoneNumber1, phoneNumber2).ordinal() >= PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.ordinal();
        }

        // When either number is below the minimum, for example a four-digit extension, only an
        // exact case-insensitive comparison is used.
        return phoneNumber1.equalsIgnoreCase(phoneNumber2);

    }

}
