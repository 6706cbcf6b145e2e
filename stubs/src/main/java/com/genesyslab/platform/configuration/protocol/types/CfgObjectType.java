// Stand-in for the Genesys Platform SDK (configuration.protocol.types.CfgObjectType): Config Server object types.
package com.genesyslab.platform.configuration.protocol.types;

public enum CfgObjectType {
    CFGAgentGroup, CFGPlaceGroup
}
