/*
 * A plain enum; the five constants carry no data beyond their names.
 */
package com.evbenex.tcc.manager;

/**
 * The kind of phone system resource a ResourceChangeEvent reports on.
 */
public enum ResourceType {
    DEVICE,
    EXTENSION,
    USER,
    OUTBOUND_CAMPAIGN,
    OUTBOUND_CAMPAIGN_PREVIEW_RECORD
}
