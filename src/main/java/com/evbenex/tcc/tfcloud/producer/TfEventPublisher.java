/*
 * Sends events to the cloud over HTTP through one shared client. getInstance creates the single
 * publisher, and reinitializeUnirest can swap its client at any time. publish builds the outgoing
 * JSON with toPublishedJson and posts it with whichever client getUnirest returns. Success or
 * failure is reported by the boolean and the logs; nothing is retried here.
 */
package com.evbenex.tcc.tfcloud.producer;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.metrics.MetricNames;
import com.evbenex.tcc.metrics.TfMetrics;
import com.evbenex.tcc.tfcloud.model.TfEvent;
import com.evbenex.tcc.tfcloud.utils.TfHttpClientBuilder;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts each event's JSON to http.producer.url, with the event's organizations ("orgIds") and tag
 * ("eventTag") added.
 */
public class TfEventPublisher {
    private static final Logger logger = LoggerFactory.getLogger(TfEventPublisher.class);
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * In milliseconds: 10 s to connect and 30 s for the reply, so one publish can block its thread
     * for about that long.
     */
    private static final int SOCKET_TIMEOUT = 30000;

    private static TfEventPublisher instance;

    private UnirestInstance unirest;

    private TfEventPublisher() {
        reinitializeUnirest(false);
    }

    /**
     * Synchronized so that concurrent first calls create only one publisher.
     */
    public static synchronized TfEventPublisher getInstance() {
        if (instance == null) {
            instance = new TfEventPublisher();
        }
        return instance;
    }

    /**
     * Builds a new HTTP client; with closeCurrent the one in use is closed first.
     */
    public synchronized void reinitializeUnirest(boolean closeCurrent) {
        logger.info("Initializing event producer client");
        // The constructor passes false, since there is no client yet.
        if (closeCurrent && unirest != null) {
            unirest.close();
        }
        unirest = TfHttpClientBuilder.buildHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
    }

    /**
     * Returns true when the cloud accepted the event with a 2xx status.
     */
    public boolean publish(TfEvent event) {
        // Read on every publish, so a changed producer URL applies to the next event.
        String url = MainVerticle.appConfig.getString("http.producer.url");
        // Built outside the try, so a failure while converting the event, for example from
        // messageToJson, propagates to the caller instead of returning false.
        String body = toPublishedJson(event).encode();
        try {
            HttpResponse<String> response = getUnirest().post(url)
                    .header("Content-Type", "application/json")
                    .body(body)
                    .asString();
            // isSuccess means any 2xx status. Only then are the sent counter and the latency timer
            // recorded, the timer being given the phone system event's creation time.
            if (response.isSuccess()) {
                logger.debug("Event {} sent to {}", event, url);
                TfMetrics.incCounter(MetricNames.TCC_APP_EVENTS_SENT);
                TfMetrics.recTimer(MetricNames.TCC_APP_EVENTS_LATENCY_AVG, event.getPsEventCreatedTs());
                return true;
            }
            logger.error("Failed to send event {} to {}. HTTP status: {}", event, url, response.getStatus());
        } catch (Exception e) {
            logger.error("Failed to send event {} to {}", event, url, e);
        }
        return false;
    }

    /**
     * toJson runs first: a TenfoldCall sets its event tag there.
     */
    public static JsonObject toPublishedJson(TfEvent event) {
        JsonObject json = event.toJson();
        if (event.getOrgIds() != null) {
            // Copied into a new list because the JsonArray wraps the list it is given.
            json.put("orgIds", new JsonArray(new ArrayList<>(event.getOrgIds())));
        }
        if (event.getTfEventTag() != null) {
            json.put("eventTag", event.getTfEventTag().getValue());
        }
        return json;
    }

    /**
     * Synchronized with reinitializeUnirest, so publish sees the latest client.
     */
    private synchronized UnirestInstance getUnirest() {
        return unirest;
    }
}
