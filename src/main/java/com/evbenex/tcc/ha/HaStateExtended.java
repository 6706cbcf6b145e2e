/*
 * Mutable holder that pairs an HAState with a Date and a flag saying whether the state was
 * retrieved successfully; it has only getters and setters.
 */
package com.evbenex.tcc.ha;

import java.util.Date;

public class HaStateExtended {
    /**
     * Starts false, with haState and date null, so a fresh instance reads as a failed retrieval
     * until the setters are called.
     */
    private boolean retrievedStateSuccessfully = false;
    private HAState haState;
    private Date date;

    public HaStateExtended(){

    }

    public HAState getHaState() {
        return haState;
    }

    public Date getDate() {
        return date;
    }

    public boolean retrievedStateSuccessfully() {
        return retrievedStateSuccessfully;
    }

    public void setRetrievedStateSuccessfully(boolean retrievedStateSuccessfully) {
        this.retrievedStateSuccessfully = retrievedStateSuccessfully;
    }

    public void setHaState(HAState haState) {
        this.haState = haState;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
