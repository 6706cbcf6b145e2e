// Stand-in for the Genesys Platform SDK (applicationblocks.com.IConfService): reads Config Server objects.
package com.genesyslab.platform.applicationblocks.com;

import java.util.Collection;

public interface IConfService {

    /**
     * All objects of the given type (CfgPerson, CfgPlace, CfgAgentGroup, CfgPlaceGroup, CfgCampaign,
     * CfgApplication). Throws ConfigException when the protocol is not opened.
     */
    <T> Collection<T> retrieveMultipleObjects(Class<T> type) throws ConfigException;
}
