/*
 * Gets a call's IVR data over HTTP once per UCID. shouldInvokeIvr decides whether to ask.
 * getIvrData looks in the shared IbmIvrCache first; otherwise it calls requestIvrData up to
 * retries + 1 times and caches only a result without an "error" key. requestIvrData builds the GET
 * and turns the JSON reply, or the failure, into a map. The constructor must run before
 * getIvrData, because it creates the shared cache that getIvrData reads.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.IVRDataExchange;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kong.unirest.HttpRequest;
import kong.unirest.HttpResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the IVR data of a call from a custom IVR's REST service (avayaaes.ivrdatasource=Custom):
 * GET avayaaes.ivr.custom.url with the call's UCID, and for a user the IVR user name and language
 * from the user's details, as query parameters. The fields of the returned JSON object become the
 * call's IVR data and are kept in the IbmIvrCache by UCID, so the IVR is asked once per call. The
 * request is tried once more for each retry; a last failure gives the error as a JsonObject under
 * "error".
 */
public class CustomIVRDataExchange implements IVRDataExchange {

    private static final Logger logger = LoggerFactory.getLogger(CustomIVRDataExchange.class);

    private static final String PROP_CUSTOM_URL = "avayaaes.ivr.custom.url";
    private static final String PROP_CUSTOM_CACHE_EXPIRY = "avayaaes.ivr.custom.cache.expiry.minutes";

    private final String url;
    private final Ccm.User user;
    /**
     * Extra attempts after the first one; the one-argument constructor passes 0, which means a
     * single request.
     */
    private final int retries;

    public CustomIVRDataExchange(Properties config) {
        this(config, null, 0);
    }

    public CustomIVRDataExchange(Properties config, Ccm.User user, int retries) {
        // A missing URL becomes the empty string, which shouldInvokeIvr treats as switched off.
        this.url = config.getProperty(PROP_CUSTOM_URL, "").trim();
        this.user = user;
        this.retries = retries;
        // Only the first exchange created sets the expiry, 60 minutes by default; initCache
        // ignores a later, different value. A value that is not a number throws
        // NumberFormatException here.
        IbmIvrCache.getInstance().initCache(Long.parseLong(config.getProperty(PROP_CUSTOM_CACHE_EXPIRY, "60").trim()));
    }

    @Override
    public boolean shouldInvokeIvr(AvayaCall call) {
        // A non-empty UCID is also what getIvrData needs as its cache key.
        return StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(call.getUCID()) && !call.calledIVR();
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        IbmIvrCache ibmIvrCache = IbmIvrCache.getInstance();
        HashMap<Object, Object> cached = ibmIvrCache.getCache().getIfPresent(call.getUCID());
        if (cached != null) {
            logger.debug("IVR data of UCID {} taken from cache", call.getUCID());
            // A copy is returned so the caller can change its map without touching the cached
            // entry; the put below stores a copy for the same reason.
            return new HashMap<>(cached);
        }

        HashMap<Object, Object> data = new HashMap<>();
        // attempt runs from 0 to retries, so retries = 2 gives at most three requests, with no
        // pause between them; a negative value sends none and returns the empty map.
        for (int attempt = 0; attempt <= retries; attempt++) {
            data = requestIvrData(call);
            // Any map with an "error" key counts as failed, including a successful reply whose
            // JSON has its own "error" field; the caller gets the last failure and nothing is
            // cached.
            if (!data.containsKey("error")) {
                ibmIvrCache.getCache().put(call.getUCID(), new HashMap<>(data));
                break;
            }
        }
        return data;
    }

    private HashMap<Object, Object> requestIvrData(AvayaCall call) {
        HashMap<Object, Object> data = new HashMap<>();
        try {
            HttpRequest<?> request = AvayaAdapter.getUnirestInstance().get(url).queryString("ucid", call.getUCID());
            if (user != null) {
                // The user name from the details map wins over the account user name; the language
                // is passed as the details hold it.
                request = request.queryString("username", user.getUserDetailMapMap().getOrDefault("username", user.getUsername()))
                    .queryString("language", user.getUserDetailMapMap().get("language"));
            }
            HttpResponse<String> response = request.asString();
            if (response.isSuccess()) {
                // A body that is not a JSON object throws, and the catch below reports it as an
                // error.
                for (Map.Entry<String, Object> entry : new JsonObject(response.getBody())) {
                    // Values are stored as their toString text, so numbers and nested objects
                    // become strings; a JSON null stays null.
                    data.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
            } else {
                // A reply outside 2xx keeps the HTTP status and the status text, with source
                // "Custom".
                data.put("error", new JsonObject().put("source", "Custom").put("status", response.getStatus())
                    .put("message", response.getStatusText()));
            }
        } catch (Exception e) {
            logger.error("Reading IVR data for UCID {} failed", call.getUCID(), e);
            // This error has no "status", which tells a thrown failure apart from a reply outside
            // 2xx.
            data.put("error", new JsonObject().put("source", "Custom").put("message", e.getMessage()));
        }
        return data;
    }
}
