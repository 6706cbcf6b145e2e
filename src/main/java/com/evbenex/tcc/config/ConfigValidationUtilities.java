/*
 * Tests whether a TCP connection to a host and port can be opened, returning the result as a
 * boolean and logging failures.
 */
package com.evbenex.tcc.config;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigValidationUtilities {

    private static final Logger logger = LoggerFactory.getLogger(ConfigValidationUtilities.class);

    public static boolean checkConnection(String host, String port) {
        try {
            // Constructing the socket performs the connect, and it is closed at once; a
            // non-numeric port throws NumberFormatException, which is not caught here.
            Socket s = new Socket(host, Integer.parseInt(port) );
            s.close();
            return true;
        }
        catch (ConnectException e) {
            logger.error("Error connecting to", e);
            return false;
        }
        catch (IOException e) {
            logger.error("Error port is not valid", e);
            return false;
        }
    }
}
