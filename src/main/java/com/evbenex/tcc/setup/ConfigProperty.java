/*
 * Immutable pair of the name and value of one configuration property.
 */
package com.evbenex.tcc.setup;

/**
 * One property of config.properties: its key and its value as written in the file.
 */
public class ConfigProperty {
    private final String name;
    private final String value;

    public ConfigProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints the key=value form of the file; for example, name "a" with value "b" gives "a=b".
        return name + "=" + value;
    }
}
