/*
 * Callback contract for reporting that a request finished or that the connection recovered.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

public interface WorkFinishedNotifier {
    void onWorkFinished(int invokeId);
    void onRecovery();
}
