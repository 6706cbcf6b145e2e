/*
 * JTAPI provider observer that only logs provider changes. For each event in a batch it logs the
 * class, meta code and cause. For terminal-removed and terminal-created events, it also logs the
 * affected terminal's name.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.extensions.CiscoTermCreatedEv;
import com.cisco.jtapi.extensions.CiscoTermRemovedEv;

import javax.telephony.ProviderObserver;
import javax.telephony.Terminal;
import javax.telephony.events.ProvEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfProviderObserver implements ProviderObserver {

    private static final Logger logger = LoggerFactory.getLogger(TfProviderObserver.class);

    /**
     * Kept from the constructor. The callback itself only writes log entries.
     */
    private final ResourceChangeListener resourceChangeListener;

    public TfProviderObserver(final ResourceChangeListener resourceChangeListener) {
        this.resourceChangeListener = resourceChangeListener;
    }

    @Override
    public void providerChangedEvent(final ProvEv[] provEvs) {

        for(ProvEv provEv:provEvs){

            logger.info("providerChangedEvent: class: {}, metaCode: {}, cause: {}",
                    provEv.getClass().getName(),
                    provEv.getMetaCode(),
                    provEv.getCause());

            // The removed and created checks are two separate if blocks, not an else-if chain, and
            // each skips the name log when the event has no terminal.
            if(provEv instanceof CiscoTermRemovedEv){
                final CiscoTermRemovedEv ev = (CiscoTermRemovedEv)provEv;
                final Terminal terminal = ev.getTerminal();
                if(terminal != null){
                    final String terminalName = terminal.getName();
                    logger.info("providerChangedEvent: CiscoTermRemovedEv for terminal: {}", terminalName);
                }
            }

            if(provEv instanceof CiscoTermCreatedEv){
                final CiscoTermCreatedEv ev = (CiscoTermCreatedEv)provEv;
                final Terminal terminal = ev.getTerminal();
                if(terminal != null){
                    final String terminalName = terminal.getName();
                    logger.info("providerChangedEvent: CiscoTermCreatedEv for terminal: {}", terminalName);
                }
            }

        }

    }


}
