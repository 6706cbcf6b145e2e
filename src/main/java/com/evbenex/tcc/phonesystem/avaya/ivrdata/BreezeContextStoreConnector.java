/*
 * Fetches a call's IVR data over HTTP from a context store. shouldInvokeIvr is true only when a
 * base URL is set, the UCID is present and the IVR has not been asked yet. getIvrData then issues
 * one GET and turns the JSON reply into a flat map. Every failure is returned inside the map
 * rather than thrown.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kong.unirest.HttpResponse;
import kong.unirest.HttpStatus;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the IVR data of a call from a context store (avayaaes.ivrdatasource=ContextStore): the
 * context whose id is the call's UCID, fetched with GET avayaaes.ivr.contextstore.url/UCID. The
 * fields of the returned JSON object become the call's IVR data; a failed request gives the error
 * as a JsonObject under "error".
 */
public class BreezeContextStoreConnector implements IVRDataExchange {

    private static final Logger logger = LoggerFactory.getLogger(BreezeContextStoreConnector.class);

    private static final String PROP_CONTEXT_STORE_URL = "avayaaes.ivr.contextstore.url";

    private final String contextStoreUrl;

    public BreezeContextStoreConnector(Properties config) {
        // A trailing slash is dropped so appending "/{contextId}" never makes a double slash, e.g.
        // "base/" becomes "base". A missing setting leaves the URL empty, which makes
        // shouldInvokeIvr false.
        this.contextStoreUrl = StringUtils.removeEnd(config.getProperty(PROP_CONTEXT_STORE_URL, "").trim(), "/");
    }

    @Override
    public boolean shouldInvokeIvr(AvayaCall call) {
        return StringUtils.isNotEmpty(contextStoreUrl) && StringUtils.isNotEmpty(call.getUCID()) && !call.calledIVR();
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        HashMap<Object, Object> data = new HashMap<>();
        try {
            // The UCID fills the {contextId} placeholder through routeParam rather than by joining
            // strings.
            HttpResponse<String> response = AvayaAdapter.getUnirestInstance()
                .get(contextStoreUrl + "/{contextId}")
                .routeParam("contextId", call.getUCID())
                .asString();
            if (response.isSuccess()) {
                // Each top-level field becomes one entry holding its value's toString, so nested
                // objects and arrays arrive as JSON text and a JSON null stays null. A body that
                // is not a JSON object throws and ends in the catch below.
                for (Map.Entry<String, Object> entry : new JsonObject(response.getBody())) {
                    data.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
            } else if (response.getStatus() == HttpStatus.NOT_FOUND) {
                // Not found means this call has no context: the map comes back empty, with no
                // error entry.
                logger.info("No context for UCID {}", call.getUCID());
            } else {
                // Any other HTTP failure gives an error object with the status code and status
                // text.
                data.put("error", new JsonObject().put("source", "ContextStore").put("status", response.getStatus())
                    .put("message", response.getStatusText()));
            }
        } catch (Exception e) {
            logger.error("Reading context for UCID {} failed", call.getUCID(), e);
            // Connection errors and unparsable bodies give an error object without a status.
            data.put("error", new JsonObject().put("source", "ContextStore").put("message", e.getMessage()));
        }
        return data;
    }
}
