/*
 * A call observer whose callChangedEvent ignores every event list it receives.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import javax.telephony.callcontrol.CallControlCallObserver;
import javax.telephony.events.CallEv;

public class BasicCiscoCallObserver implements CallControlCallObserver
{
	@Override
	public void callChangedEvent(CallEv[] eventlist)
	{
	}

}
