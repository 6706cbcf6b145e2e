// Stand-in for the Genesys Platform SDK (outbound.protocol.outboundserver.GroupCampaignStatus): the state of a
// campaign group in the Outbound Contact Server.
package com.genesyslab.platform.outbound.protocol.outboundserver;

public enum GroupCampaignStatus {
    NotLoaded, InActive, Active, Running, UnloadInProgress, WaitingUnload
}
