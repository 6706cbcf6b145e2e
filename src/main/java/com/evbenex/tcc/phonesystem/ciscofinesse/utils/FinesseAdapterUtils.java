/*
 * Static helpers for Finesse call handling. Some pick Cisco Finesse calls out of all the calls
 * CallManager tracks and match them to an extension through their participants' media addresses.
 * Others match dialog participants against a transfer source's extension number, and one chooses
 * the UCCE or UCCX authentication handler from the adapter's environment version string.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.FinesseAgentData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.FinesseAuthenticationHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.UccxAuthenticationHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.ucce.UcceAuthenticationHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class FinesseAdapterUtils {

    /**
     * Prefix that marks an environment version as UCCE in getFinesseAuthenticationHandler.
     */
    public static final String UCCE_ENV = "UCCE";

    /**
     * Keeps only the calls whose underlying call object is a CiscoFinesseCall and drops every
     * other call type.
     */
    private static List<CiscoFinesseCall> fetchCiscoFinesseCallsFromCache() {
        Collection<TenfoldCall> tenfoldCalls =
                CallManager.getInstance().findAllCalls();

        return tenfoldCalls.stream()
                .map(t -> t.getCall())
                .filter(finesseCall -> finesseCall instanceof CiscoFinesseCall)
                .map(finesseCall -> (CiscoFinesseCall) finesseCall)
                .collect(Collectors.toList());
    }

    /**
     * A call is added once for each participant whose media address matches, so a call with two
     * matching participants appears twice; the result is empty when nothing matches.
     */
    public static List<CiscoFinesseCall> findCachedCallsByExtension(String extension) {
        final List<CiscoFinesseCall> cachedCalls = fetchCiscoFinesseCallsFromCache();

        List<CiscoFinesseCall> filteredList = new ArrayList<>();
        for(CiscoFinesseCall finesseCall : cachedCalls) {
            Collection<Participant> participants = finesseCall.getParticipants();
            for (Participant participant : participants) {
                if(participant.getMediaAddress().equals(extension)) {
                    filteredList.add(finesseCall);
                }
            }
        }

        return filteredList;
    }

    /**
     * True if any participant's media address equals the extension's number; false for an empty
     * collection.
     */
    public static boolean isTransferSourceParentInConfCall(Collection<Participant> parentsBasedOnDialogApi, Ccm.Extension extensionFrom) {
        return parentsBasedOnDialogApi.stream()
                .map(Participant::getMediaAddress)
                .anyMatch(a -> a.equals(extensionFrom.getNumber()));
    }

    /**
     * Returns the first participant at the source extension in the collection's iteration order,
     * or null when none matches.
     */
    public static Participant findTransferSourceInParentsListBasedOnDialogApi(final Collection<Participant> parentsBasedOnDialogApi, final Ccm.Extension extensionFrom) {
        return parentsBasedOnDialogApi.stream()
                .filter(p -> p.getMediaAddress().equals(extensionFrom.getNumber()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first participant not at the source extension, for example 2002 when the
     * participants are 1001 and 2002 and the source is 1001; returns null if every participant is
     * at the source or the collection is empty.
     */
    public static Participant findRemainingPartInParentsListBasedOnDialogApi(Collection<Participant> parentsBasedOnDialogApi, final Ccm.Extension extensionFrom) {
        return parentsBasedOnDialogApi.stream()
            .filter(p -> !p.getMediaAddress().equals(extensionFrom.getNumber()))
            .findFirst()
            .orElse(null);
    }

    /**
     * The prefix check is case-sensitive: a version such as "UCCE 12" selects the UCCE handler,
     * while any other value, including one only containing "UCCE" later in the string, falls
     * through to the UCCX handler.
     */
    public static FinesseAuthenticationHandler getFinesseAuthenticationHandler(final FinesseAgentData<?> finesseAgentData) {
        if(CiscoFinesseAdapter.environmentVersion.startsWith(UCCE_ENV)) {
            return new UcceAuthenticationHandler(finesseAgentData);
        } else {
            return new UccxAuthenticationHandler(finesseAgentData);
        }
    }
}
