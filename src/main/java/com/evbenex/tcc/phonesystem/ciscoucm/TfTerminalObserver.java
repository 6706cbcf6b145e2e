/*
 * JTAPI terminal observer that logs terminal state changes. Every event's simple class name is
 * logged at debug level. In-service and out-of-service events also log the terminal's name and
 * whether it reports itself as registered.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.extensions.CiscoTermInServiceEv;
import com.cisco.jtapi.extensions.CiscoTermOutOfServiceEv;
import com.cisco.jtapi.extensions.CiscoTerminal;
import com.evbenex.tcc.phonesystem.ciscoucm.adapter.CiscoUcmAdapter;

import javax.telephony.TerminalObserver;
import javax.telephony.events.TermEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfTerminalObserver implements TerminalObserver {


    /**
     * The logger is created for CiscoUcmAdapter, so these entries appear under that logger's name
     * and level settings.
     */
    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmAdapter.class);
    private final ResourceChangeListener resourceChangeListener;

    public TfTerminalObserver(final ResourceChangeListener resourceChangeListener){
        this.resourceChangeListener = resourceChangeListener;
    }

    /**
     * Callback called when events are delivered for a Terminal.
     *
     * @param terminalEvent array of events
     */
    @Override
    public void terminalChangedEvent(final TermEv[] terminalEvent) {

        for(TermEv termEv:terminalEvent){

            logger.debug("Received terminal event {}", termEv.getClass().getSimpleName());

            if(termEv instanceof CiscoTermInServiceEv){
                final CiscoTermInServiceEv ev = (CiscoTermInServiceEv)termEv;
                // Casting to CiscoTerminal gives access to isRegistered. The terminal is not
                // checked against that type before the cast.
                final CiscoTerminal terminal = (CiscoTerminal)ev.getTerminal();
                if(terminal != null){
                    final String terminalName = terminal.getName();
                    logger.info("CiscoTermInServiceEv event data: terminal name: {}, isRegistered? {}", terminalName, terminal.isRegistered());
                }
            }

            // The in-service and out-of-service checks are two separate if blocks rather than an
            // else-if chain. A null terminal means only the debug line is logged.
            if(termEv instanceof CiscoTermOutOfServiceEv){
                final CiscoTermOutOfServiceEv ev = (CiscoTermOutOfServiceEv)termEv;
                final CiscoTerminal terminal = (CiscoTerminal)ev.getTerminal();
                if(terminal != null){
                    final String terminalName = terminal.getName();
                    logger.info("CiscoTermOutOfServiceEv event data: terminal name: {}, isRegistered? {}", terminalName, terminal.isRegistered());
                }
            }
        }

    }
}
