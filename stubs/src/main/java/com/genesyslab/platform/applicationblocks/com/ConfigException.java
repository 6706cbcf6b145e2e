// Stand-in for the Genesys Platform SDK (applicationblocks.com.ConfigException).
package com.genesyslab.platform.applicationblocks.com;

public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
