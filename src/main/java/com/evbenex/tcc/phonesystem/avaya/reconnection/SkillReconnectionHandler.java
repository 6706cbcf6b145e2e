/*
 * Keeps a shared set of skill names whose monitors must be restored, and retries them on a daemon
 * thread. addSkill adds a name and wakes the thread. The thread waits while the set is empty,
 * sleeps for the configured period, then removes each skill that the adapter monitors
 * successfully.
 */
package com.evbenex.tcc.phonesystem.avaya.reconnection;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import io.vertx.core.impl.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for full monitor on skill reconnection.
 * It runs as a separate thread and waits for skill added to the queue.
 */
public class SkillReconnectionHandler {

    /**
     * Static, so all instances share one pending set.
     */
    private static final Set<String> skillsToReconnect = new ConcurrentHashSet<>();
    private static final Logger logger = LoggerFactory.getLogger(SkillReconnectionHandler.class);
    /**
     * Pause in milliseconds before each pass; 10000 if the key is unset.
     */
    private final int mainLoopWait = MainVerticle.appConfig.getInt("avayaaes.skill.reconnection.period", 10000);
    private final AvayaAdapter adapter;

    public SkillReconnectionHandler(AvayaAdapter adapter) {
        this.adapter = adapter;

        Thread reconnectionThread = new Thread(this::run, "SKILL_RECONNECTION");
        reconnectionThread.setDaemon(true);
        reconnectionThread.start();
    }

    /**
     * Skill added will be remonitored.
     */
    public void addSkill(String skill) {
        logger.info("Skill {} added to SkillReconnectionHandler", skill);
        skillsToReconnect.add(skill);

        // run checks the set under this same lock, so a notify cannot slip in between that check
        // and its wait.
        synchronized (this) {
            notify();
        }
    }

    private void run() {
        while (true) {
            synchronized (this) {
                if (skillsToReconnect.isEmpty()) {
                    try {
                        logger.info("Skill reconnection thread entered waiting state");
                        this.wait();
                        logger.error("Skill reconnection thread entered active state");
                    } catch (InterruptedException e) {
                        logger.error("Wait failed", e);
                    }
                }
            }

            //Wait between remonitor attempts
            SleepUtil.sleep(mainLoopWait);

            if (adapter.isReconnectInProgress()) {
                logger.warn("Reconnect is in progress, canceling individual skill remonitoring");
                // A full reconnect is under way, so all pending skills are dropped without a
                // restore attempt.
                skillsToReconnect.clear();
                continue;
            }

            logger.info("Restoring skill monitors");
            // Iterating over a copy lets skills that succeed be removed from the live set during
            // the loop.
            List<String> tmpSkills = new ArrayList<>(skillsToReconnect);

            for (String skill : tmpSkills) {
                logger.info("Restoring monitor on skill {}", skill);
                if (adapter.monitorAndGetLoggedInAgentsForSkill(skill, false)) {
                    logger.info("Restored monitor on skill {}", skill);
                    skillsToReconnect.remove(skill);
                } else {
                    // The skill stays in the set and is retried on the next pass.
                    logger.error("Restoring monitor on skill {} failed", skill);
                }
            }
        }
    }
}
