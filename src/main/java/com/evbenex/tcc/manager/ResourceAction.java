/*
 * A plain enum with no fields, so the constant names are the only form of each action.
 */
package com.evbenex.tcc.manager;

/**
 * What happened to the resource of a ResourceChangeEvent.
 */
public enum ResourceAction {
    ADDED,
    SET,
    CAMPAIGN_STARTED,
    CAMPAIGN_STOPPED,
    CAMPAIGN_RUNNING,
    CAMPAIGN_MODECHANGE,
    PREVIEW_RETURNED,
    PREVIEW_NO_RECORD
}
