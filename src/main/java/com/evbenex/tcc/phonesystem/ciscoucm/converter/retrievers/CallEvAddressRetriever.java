package com.evbenex.tcc.phonesystem.ciscoucm.converter.retrievers;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.RoutableAddressCallEventsFilter;

import java.util.function.Function;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.callcontrol.CallControlCall;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.events.CallEv;

/**
 * Gives the calling and called party of an event. The original party is kept unless it is a
 * routing point or a media terminal (or missing); then the call's current party is used, which is
 * the person the call reached.
 */
public class CallEvAddressRetriever {

    private final RoutableAddressCallEventsFilter callEventsFilter;

    public CallEvAddressRetriever(RoutableAddressCallEventsFilter callEventsFilter) {
        this.callEventsFilter = callEventsFilter;
    }

    public Address getCallingAddress(CallCtlCallEv callEv) {
        return validAddress(callEv.getCallingAddress(), callEv.getCall(), CiscoCall::getCurrentCallingAddress);
    }

    public Address getCalledAddress(CallCtlCallEv callEv) {
        return validAddress(callEv.getCalledAddress(), callEv.getCall(), CiscoCall::getCurrentCalledAddress);
    }

    public Address getCallingAddressForCallEv(CallEv callEv) {
        Call call = callEv.getCall();
        Address original = call instanceof CallControlCall ? ((CallControlCall) call).getCallingAddress() : null;
        return validAddress(original, call, CiscoCall::getCurrentCallingAddress);
    }

    public Address getCalledAddressForCallEv(CallEv callEv) {
        Call call = callEv.getCall();
        Address original = call instanceof CallControlCall ? ((CallControlCall) call).getCalledAddress() : null;
        return validAddress(original, call, CiscoCall::getCurrentCalledAddress);
    }

    private Address validAddress(Address original, Call call, Function<CiscoCall, Address> current) {
        boolean usable = original != null
                && !callEventsFilter.isRouteAddress(original.getName())
                && !callEventsFilter.isMediaTerminalAddress(original.getName());
        if (usable || !(call instanceof CiscoCall)) {
            return original;
        }
        Address currentAddress = current.apply((CiscoCall) call);
        return currentAddress != null ? currentAddress : original;
    }
}
