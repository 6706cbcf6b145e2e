package com.evbenex.tcc.phonesystem;

/**
 * Enum representing the recovery strategy used by the application upon the restart / crash to recover the call center state.
 */
public enum RecoveryStrategy {
   /**
    * State file.
    */
   STATE_FILE,
   /**
    * State DB.
    */
   STATE_DB

}
