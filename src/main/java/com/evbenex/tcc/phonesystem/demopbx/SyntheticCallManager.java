/*
 * Drives one scripted inbound call through DemoCallManager on its own thread, handing each status
 * change to the configured phone systems' event listener just as a live call's events would be.
 */
package com.evbenex.tcc.phonesystem.demopbx;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays one synthetic call after a phone system has been initialized, so that the way from the
 * phone system's event pipeline to the cloud can be seen working: an inbound call from
 * "demopbx.synthetic.call.phonenumber" rings "demopbx.synthetic.call.extension", is connected and
 * hangs up, one step a second. Nothing is played unless both are set.
 */
public class SyntheticCallManager {

    private static final Logger logger = LoggerFactory.getLogger(SyntheticCallManager.class);

    private static final long STEP_DELAY_MS = 1000;

    /**
     * Both values are read once, when the object is created. A missing or empty value disables the
     * call.
     */
    private final String extension = MainVerticle.appConfig.getString("demopbx.synthetic.call.extension");
    private final String phoneNumber = MainVerticle.appConfig.getString("demopbx.synthetic.call.phonenumber");

    public void initiateSyntheticEvents() {
        if (StringUtils.isEmpty(extension) || StringUtils.isEmpty(phoneNumber)) {
            logger.debug("No synthetic call configured");
            return;
        }
        logger.info("Starting synthetic call from {} to {}", phoneNumber, extension);
        // A separate thread runs the script, so the caller returns at once while the steps sleep.
        new Thread(this::playSyntheticCall, "synthetic-call").start();
    }

    private void playSyntheticCall() {
        // The listener is fetched when the thread starts, so it is the one configured at that
        // moment.
        PSEventListener listener = PhoneSystemManager.getInstance().getConfiguredPhoneSystems().getEventListener();
        DemoCall call = DemoCallManager.INSTANCE.createCall(extension, phoneNumber, PSCallDirection.Inbound);
        DemoCallManager.INSTANCE.changeStatus(call, PSCallStatus.Ringing, listener);
        // With STEP_DELAY_MS at 1000, the call rings at 0 s, connects at about 1 s and hangs up at
        // about 2 s.
        SleepUtil.sleep(STEP_DELAY_MS);
        DemoCallManager.INSTANCE.changeStatus(call, PSCallStatus.Connected, listener);
        SleepUtil.sleep(STEP_DELAY_MS);
        DemoCallManager.INSTANCE.changeStatus(call, PSCallStatus.Hangup, listener);
        logger.info("Synthetic call {} ended", call.getId());
    }
}
