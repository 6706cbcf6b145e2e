/*
 * Implements ICreateRunnable as an identity mapping, running each task unwrapped.
 */
package com.evbenex.tcc.phonesystem.utils;

public class RunnableFactory implements ICreateRunnable {

    @Override
    public Runnable createRunnable(Runnable runnable) {
        // Returns the same instance, so a null task comes back as null.
        return runnable;
    }

}
