/*
 * Wraps a telephony call in a serializable container chosen by the call's runtime type; create()
 * wraps it and the subclass's collect() returns a call object.
 */
package com.evbenex.tcc.failover;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.failover.AvayaCallContainer;
import com.evbenex.tcc.phonesystem.ciscoucm.container.CiscoCallContainer;

import java.io.Serializable;

public abstract class CallContainer implements Serializable {

  final public long serialVersionUID = 1L;

  public CallContainer() {

  }

  public static CallContainer create(Object call) {
    if (call instanceof CiscoCall ciscoCall) {
      CiscoCallContainer ciscoCallContainer = new CiscoCallContainer();
      ciscoCallContainer.store(ciscoCall);
      return ciscoCallContainer;
    } else if (call instanceof AvayaCall avayaCall) {
      return new AvayaCallContainer(avayaCall);
    } else {
      // Any other type ends here, including null, because instanceof is false for null.
      throw new RuntimeException("Call container not recognized");
    }

  }

  public abstract Object collect();

}
