package com.evbenex.tcc.tfcloud.ccm.docker;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UpgradeTcc: moves the TCC image tag that the host runs (app.docker.image, tag
 * app.docker.image.run.tag, default "current") to another version with the docker CLI; the host
 * restarts the container on it. Needs the docker CLI and access to the docker daemon.
 */
public class DockerImageUpgradeManager {
    private static final Logger logger = LoggerFactory.getLogger(DockerImageUpgradeManager.class);
    private static final long COMMAND_TIMEOUT_MINUTES = 10;

    private final String image;
    private final String runTag;

    /**
     * Throws IOException when the docker CLI can't be run.
     */
    public DockerImageUpgradeManager() throws IOException {
        this.image = MainVerticle.appConfig.getString("app.docker.image", "tcc");
        this.runTag = MainVerticle.appConfig.getString("app.docker.image.run.tag", "current");
        if (run("docker", "version") != 0) {
            throw new IOException("Docker daemon is not reachable");
        }
    }

    /**
     * Pulls the image of the version; true when it is there.
     */
    public boolean checkIfImageIsAvailable(String version) throws IOException {
        return !version.isEmpty() && run("docker", "pull", image + ":" + version) == 0;
    }

    public CommandResult upgrade(String version) throws IOException {
        return retag(version, "upgrade");
    }

    public CommandResult rollback(String version) throws IOException {
        return retag(version, "rollback");
    }

    private CommandResult retag(String version, String operation) throws IOException {
        logger.info("Image {}: {}:{} -> {}:{}", operation, image, version, image, runTag);
        if (run("docker", "tag", image + ":" + version, image + ":" + runTag) == 0) {
            return new CommandResult(CommandResult.Status.SUCCESS);
        }
        return new CommandResult(CommandResult.Status.FAIL, String.format("Image %s failed for version %s", operation, version));
    }

    private int run(String... command) throws IOException {
        logger.debug("Running: {}", Arrays.toString(command));
        Process process = new ProcessBuilder(command).inheritIO().start();
        try {
            if (!process.waitFor(COMMAND_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IOException(String.format("Command timed out: %s", Arrays.toString(command)));
            }
            return process.exitValue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running docker", e);
        }
    }
}
