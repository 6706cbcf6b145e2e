/*
 * Switches the running TCC version by retagging images through the Docker Engine HTTP API. The
 * constructor reads the host, image and run tag from the app config and pings the engine, so a
 * usable instance means the engine answered once. checkIfImageIsAvailable pulls the wanted
 * version, and upgrade or rollback then points the run tag at it. Every call opens its own
 * short-lived HTTP client.
 */
package com.evbenex.tcc.tfcloud.ccm.docker;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;

import java.io.IOException;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;
import kong.unirest.UnirestInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UpgradeTcc: moves the TCC image tag that the host runs (app.docker.image, tag
 * app.docker.image.run.tag, default "current") to another version through the Docker Engine HTTP
 * API at app.docker.host; the host restarts the container on it.
 */
public class DockerImageUpgradeManager {
    private static final Logger logger = LoggerFactory.getLogger(DockerImageUpgradeManager.class);
    /**
     * Both timeouts are in milliseconds. The connect timeout bounds reaching the engine, and the
     * socket timeout bounds waiting on its reply.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    // A pull may take minutes
    private static final int SOCKET_TIMEOUT = 600000;

    private final String dockerHost;
    private final String image;
    private final String runTag;

    /**
     * Throws IOException when the Docker engine doesn't answer its ping.
     */
    public DockerImageUpgradeManager() throws IOException {
        this.dockerHost = MainVerticle.appConfig.getString("app.docker.host", "http://localhost:2375");
        this.image = MainVerticle.appConfig.getString("app.docker.image", "tcc");
        this.runTag = MainVerticle.appConfig.getString("app.docker.image.run.tag", "current");
        // An unreachable host throws IOException from request, and a reply other than 200 throws
        // here, so either one ends the construction.
        if (request("GET", "/_ping").getStatus() != 200) {
            throw new IOException("Docker engine is not reachable at " + dockerHost);
        }
    }

    /**
     * Pulls the image of the version; true when the engine has it.
     */
    public boolean checkIfImageIsAvailable(String version) throws IOException {
        // An empty version returns false without a request, and a null version is not allowed. The
        // pull goes through the engine's create-image endpoint, and only status 200 counts as
        // available.
        return !version.isEmpty()
                && request("POST", "/images/create?fromImage=" + image + "&tag=" + version).getStatus() == 200;
    }

    public CommandResult upgrade(String version) throws IOException {
        return retag(version, "upgrade");
    }

    public CommandResult rollback(String version) throws IOException {
        return retag(version, "rollback");
    }

    private CommandResult retag(String version, String operation) throws IOException {
        logger.info("Image {}: {}:{} -> {}:{}", operation, image, version, image, runTag);
        HttpResponse<String> response = request("POST",
                "/images/" + image + ":" + version + "/tag?repo=" + image + "&tag=" + runTag);
        // 201 is the engine's success status for tagging: for image tcc, version 2.3 and run tag
        // current, the request is POST /images/tcc:2.3/tag?repo=tcc&tag=current. Any other status
        // comes back as FAIL with the engine's reply body, not as an exception.
        if (response.getStatus() == 201) {
            return new CommandResult(CommandResult.Status.SUCCESS);
        }
        return new CommandResult(CommandResult.Status.FAIL,
                String.format("Image %s failed for version %s: %s", operation, version, response.getBody()));
    }

    private HttpResponse<String> request(String method, String path) throws IOException {
        logger.debug("Docker engine: {} {}", method, path);
        // The client is closed when the try ends, after asString has read the whole body. HTTP
        // error statuses come back as responses, and only transport failures turn into
        // IOException.
        try (UnirestInstance unirest = Unirest.spawnInstance()) {
            unirest.config().connectTimeout(CONNECTION_TIMEOUT).socketTimeout(SOCKET_TIMEOUT);
            return unirest.request(method, dockerHost + path).asString();
        } catch (UnirestException e) {
            throw new IOException("Docker engine request failed: " + method + " " + path, e);
        }
    }
}
