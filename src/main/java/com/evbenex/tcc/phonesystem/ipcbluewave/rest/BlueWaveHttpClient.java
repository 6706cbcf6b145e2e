/*
 * Sends GET, POST, PUT and DELETE requests to BlueWave through a private Unirest instance and
 * returns the response body as text. Each public verb builds the Unirest request from the URL.
 * sendWithBody adds a body only when one is set. send attaches the headers, executes the request,
 * and logs a status outside the success range without dropping the body.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.rest;

import java.util.Optional;

import kong.unirest.HttpRequest;
import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a BlueWaveHttpRequest with its headers and body and gives back the response body, whatever the
 * status: BlueWave tells a refused request in the body (StandardErrorResponse). A request that gets no
 * response gives an empty Optional.
 */
public class BlueWaveHttpClient {

    private static final Logger logger = LoggerFactory.getLogger(BlueWaveHttpClient.class);

    private final UnirestInstance unirest;

    public BlueWaveHttpClient(int connectTimeout, int socketTimeout) {
        // spawnInstance gives a separate instance, so these timeouts leave the global Unirest
        // configuration untouched.
        this.unirest = Unirest.spawnInstance();
        this.unirest.config().connectTimeout(connectTimeout).socketTimeout(socketTimeout);
    }

    public Optional<String> get(BlueWaveHttpRequest request) {
        return send(unirest.get(request.getUrl()), request);
    }

    public Optional<String> post(BlueWaveHttpRequest request) {
        return sendWithBody(unirest.post(request.getUrl()), request);
    }

    public Optional<String> put(BlueWaveHttpRequest request) {
        return sendWithBody(unirest.put(request.getUrl()), request);
    }

    public Optional<String> delete(BlueWaveHttpRequest request) {
        // DELETE also goes through sendWithBody, so a request that has a body sends it on a DELETE
        // too.
        return sendWithBody(unirest.delete(request.getUrl()), request);
    }

    private Optional<String> sendWithBody(HttpRequestWithBody httpRequest, BlueWaveHttpRequest request) {
        if (request.getBody() != null) {
            return send(httpRequest.body(request.getBody()), request);
        }
        return send(httpRequest, request);
    }

    private Optional<String> send(HttpRequest<?> httpRequest, BlueWaveHttpRequest request) {
        try {
            HttpResponse<String> response = httpRequest.headers(request.getHeaders()).asString();
            // A refused request still returns its body here, so callers can map it to a
            // StandardErrorResponse; the status is only logged.
            if (!response.isSuccess()) {
                logger.warn("Request {} answered with status {}", request, response.getStatus());
            }
            return Optional.ofNullable(response.getBody());
        } catch (Exception e) {
            logger.error("Request {} failed", request, e);
            return Optional.empty();
        }
    }
}
