// Stand-in for the Genesys Platform SDK (commons.collections.ValueType): the type of a KeyValuePair's value.
package com.genesyslab.platform.commons.collections;

public enum ValueType {
    STRING, INT
}
