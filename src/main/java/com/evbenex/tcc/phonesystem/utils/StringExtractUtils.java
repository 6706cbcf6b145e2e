/*
 * Pulls the trailing "address:port" out of a host string and splits it into its address and port
 * parts.
 */
package com.evbenex.tcc.phonesystem.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringExtractUtils {
    public String[] extractAddressAndPortFromHost(String host) throws IllegalArgumentException {
        String addressPattern = "(([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})|([\\w-]+(\\.[\\w-]+)*)):[0-9]{1,5}$";
        Pattern compiledAddressPattern = Pattern.compile(addressPattern);
        Matcher addressMatcher = compiledAddressPattern.matcher(host);

        if(addressMatcher.find()) {
            String url = addressMatcher.group();
            return url.split(":");
        }
        throw new IllegalArgumentException(String.format("%s is not a valid host!", host));
    }
}
