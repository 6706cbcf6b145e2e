/*
 * Declares one method that returns a Runnable built from a given Runnable.
 */
package com.evbenex.tcc.phonesystem.utils;

public interface ICreateRunnable {

    Runnable createRunnable(Runnable runnable);

}
