/*
 * Sends a BlueWave request through BlueWaveHttpClient using one HTTP verb and maps the response
 * body into the class the caller expects. Each execute method follows the same path: fetch the
 * body, optionally log the request and response pretty-printed, turn the text into an object in
 * mapResponse, then check that object's type in mapObject. Every failure is logged and turned into
 * an empty Optional, so callers see only a result or its absence. The failures are a missing
 * response, an unparsable body, a StandardErrorResponse and an unexpected type.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.rest;

import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.ReasonCodes;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.ReasonData;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.StandardErrorResponse;
import com.evbenex.tcc.phonesystem.ipcbluewave.util.UtilsHelper;

import io.vertx.core.http.HttpMethod;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueWaveRequestExecutor {

    private static final Logger logger = LoggerFactory.getLogger(BlueWaveRequestExecutor.class);

    private final BlueWaveHttpClient httpClient;

    private final BlueWaveObjectMapper mapper;

    /**
     * When true, each received response is logged at debug level together with its request body.
     * Both are passed through UtilsHelper.formatXML first.
     */
    private final boolean prettyLogs;

    public BlueWaveRequestExecutor(BlueWaveHttpClient httpClient, BlueWaveObjectMapper mapper, boolean prettyLogs) {
        this.httpClient = httpClient;
        this.mapper = mapper;
        this.prettyLogs = prettyLogs;
    }

    /**
     * This is the GET variant. executePOST, executePUT and executeDELETE differ only in the
     * httpClient method they call and the verb they log.
     */
    public <T> Optional<T> executeGET(BlueWaveHttpRequest httpRequest, Class<T> clazz) {

        logger.debug("Start executing request {} to class {}", httpRequest, clazz.getName());

        Optional<String> responseBodyOptional = httpClient.get(httpRequest);

        if(responseBodyOptional.isPresent()) {
            if(prettyLogs) {
                logRequest(HttpMethod.GET, httpRequest, responseBodyOptional.get());
            }

            logger.trace("For request: {} is response: {}", httpRequest, responseBodyOptional.get());
            // mapResponse decides the result from here on. An empty Optional after a present body
            // means the mapping or the type check failed.
            return mapResponse(responseBodyOptional.get(), httpRequest, clazz);

        } else {
            logger.error("Response is empty/null for request: {}", httpRequest);
        }

        return Optional.empty();
    }

    public <T> Optional<T> executePOST(BlueWaveHttpRequest httpRequest, Class<T> clazz) {

        logger.debug("Start executing request {} to class {}", httpRequest, clazz.getName());

        Optional<String> responseBodyOptional = httpClient.post(httpRequest);

        if(responseBodyOptional.isPresent()) {
            if(prettyLogs) {
                logRequest(HttpMethod.POST, httpRequest, responseBodyOptional.get());
            }

            logger.trace("For request: {} is response: {}", httpRequest, responseBodyOptional.get());
            return mapResponse(responseBodyOptional.get(), httpRequest, clazz);

        } else {
            logger.error("Response is empty/null for request: {}", httpRequest);
        }

        return Optional.empty();
    }

    public <T> Optional<T> executePUT(BlueWaveHttpRequest httpRequest, Class<T> clazz) {

        logger.debug("Start executing request {} to class {}", httpRequest, clazz.getName());

        Optional<String> responseBodyOptional = httpClient.put(httpRequest);

        if(responseBodyOptional.isPresent()) {
            if(prettyLogs) {
                logRequest(HttpMethod.PUT, httpRequest, responseBodyOptional.get());
            }

            logger.trace("For request: {} is response: {}", httpRequest, responseBodyOptional.get());
            return mapResponse(responseBodyOptional.get(), httpRequest, clazz);

        } else {
            logger.error("Response is empty/null for request: {}", httpRequest);
        }

        return Optional.empty();
    }

    public <T> Optional<T> executeDELETE(BlueWaveHttpRequest httpRequest, Class<T> clazz) {

        logger.debug("Start executing request {} to class {}", httpRequest, clazz.getName());

        Optional<String> responseBodyOptional = httpClient.delete(httpRequest);

        if(responseBodyOptional.isPresent()) {
            if(prettyLogs) {
                logRequest(HttpMethod.DELETE, httpRequest, responseBodyOptional.get());
            }

            logger.trace("For request: {} is response: {}", httpRequest, responseBodyOptional.get());
            return mapResponse(responseBodyOptional.get(), httpRequest, clazz);

        } else {
            logger.error("Response is empty/null for request: {}", httpRequest);
        }

        return Optional.empty();
    }

    private <T> Optional<T> mapResponse(String response, BlueWaveHttpRequest httpRequest, Class<T> clazz) {

        logger.debug("Start mapping response for request {} to {}", httpRequest, clazz.getName());
        logger.trace("Start mapping response {} for request {} to {}", response, httpRequest, clazz.getName());

        Optional<Object> objectOptional = mapper.mapToObject(response);

        if(objectOptional.isPresent()) {
            logger.trace("Mapping response {} for request {} to class {}", response, httpRequest, clazz.getName());

            return mapObject(objectOptional.get(), response, httpRequest, clazz);
        } else {
            logger.error("Response is empty/null for request: {}", httpRequest);
            return Optional.empty();
        }

    }

    /**
     * Checks run in this order: null, then the requested class, then StandardErrorResponse.
     * Because the class check comes first, a caller asking for StandardErrorResponse itself gets
     * it back instead of an error log. For any other requested class, an error response is logged
     * with its reason code and yields empty.
     */
    private <T> Optional<T> mapObject(Object object, String response, BlueWaveHttpRequest httpRequest, Class<T> clazz) {

        T result = null;

        if(object == null) {
            logger.error("Parsed response is null for request: {}", httpRequest);
        } else if(clazz.isInstance(object)) {
            // The unchecked cast cannot fail here because isInstance has already matched.
            result = (T) object;
        } else if(object instanceof StandardErrorResponse standardErrorResponse) {

            ReasonData reasonData = standardErrorResponse.getReason();

            if(reasonData != null) {
                ReasonCodes reasonCodes = reasonData.getReasonCode();
                String reasonDescription = reasonData.getReasonDescription();

                logger.error("Failed request: {} - reason code: {} - {}", httpRequest, reasonCodes, reasonDescription);
            } else {
                logger.error("Failed request: {} is StandardErrorResponse but reasonData is null", httpRequest);
            }

        } else {
            logger.error("Failed parse response for request: {} - unknown type ({}) parsed for response: {}", httpRequest, object.getClass().getName(), response);
        }

        // ofNullable turns every branch that left result null into an empty Optional.
        return Optional.ofNullable(result);
    }

    private void logRequest(HttpMethod method, BlueWaveHttpRequest blueWaveHttpRequest, String body) {
        // Any exception thrown while formatting is caught and logged. The calling execute method
        // then still goes on to map and return the response.
        try {
            logger.debug("For request {} {} wit body: \n{} \nreceived response with body: \n{}",
                    method,
                    blueWaveHttpRequest.getUrl(),
                    UtilsHelper.formatXML(blueWaveHttpRequest.getBody()),
                    UtilsHelper.formatXML(body)
            );

        } catch (Exception e) {
            logger.error("Failed log request-response", e);
        }
    }

}
