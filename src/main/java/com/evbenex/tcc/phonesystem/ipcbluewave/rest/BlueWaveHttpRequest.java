/*
 * Holds the URL, headers and body for one BlueWave HTTP call, and is built only through the nested
 * Builder. Both Builder constructors preset the API version header and an XML Content-Type. They
 * also set either a Basic Authorization header or the token header, and the setters then add to or
 * overwrite that map. toString prints the URL and a copy of the headers with the auth values
 * replaced by asterisks, and leaves the body out.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.rest;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class BlueWaveHttpRequest {

    private String url;

    private Map<String, String> headers;

    private String body;

    private BlueWaveHttpRequest(Builder builder) {
        this.headers = new HashMap<>();
        this.url = builder.url;
        // The request keeps the builder's own map rather than a copy, so getHeaders exposes that
        // same map instance.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // credentials are masked so they never end up in logs
        Map<String, String> maskedHeaders = headers;
        if (headers != null) {
            maskedHeaders = new HashMap<>(headers);
            // computeIfPresent does nothing for a header that was never set, so masking never adds
            // entries to the printed map.
            maskedHeaders.computeIfPresent("Authorization", (key, value) -> "***");
            maskedHeaders.computeIfPresent("X-IPCAuthToken", (key, value) -> "***");
        }
        return "BlueWaveHttpRequest{" +
                "url='" + url + '\'' +
                ", headers=" + maskedHeaders +
                ", body='" + "" + '\'' +
                '}';
    }

    public static class Builder {

        private final String url;

        private Map<String, String> headers;

        private String body;

        public Builder(String url, String login, String password, String blueWaveVersion) {
            this.headers = new HashMap<>();
            this.url = url;
            basicAuth(login, password);
            blueWaveVersion(blueWaveVersion);
            contentType("application/xml");
        }

        public Builder(String url, String blueWaveToken, String blueWaveVersion) {
            this.headers = new HashMap<>();
            this.url = url;
            blueWaveToken(blueWaveToken);
            blueWaveVersion(blueWaveVersion);
            contentType("application/xml");
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * Replaces the whole map. Headers already set by the constructor (auth, version and
         * content type) are lost unless the given map contains them, and later contentType, token
         * or auth calls write into the new map.
         */
        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder contentType(String contentType) {
            this.headers.put("Content-Type", contentType);
            return this;
        }

        public Builder blueWaveToken(String blueWaveToken) {
            this.headers.put("X-IPCAuthToken", blueWaveToken);
            return this;
        }

        public Builder blueWaveVersion(String blueWaveVersion) {
            this.headers.put("X-IPCBWAPIVersion", blueWaveVersion);
            return this;
        }

        public Builder authorizationHeader(String authHeader) {
            this.headers.put("Authorization", authHeader);
            return this;
        }

        public Builder basicAuth(String login, String password) {
            // Joins the credentials as login:password, turns them into bytes with the platform
            // default charset and Base64-encodes them. For example, login a with password b
            // encodes to YTpi, so the header becomes Basic YTpi.
            String encodeAuth = Base64.getEncoder().encodeToString(String.format("%s:%s", login, password).getBytes());
            authorizationHeader(String.format("Basic %s", encodeAuth.trim()));
            return this;
        }

        public BlueWaveHttpRequest build() {
            return new BlueWaveHttpRequest(this);
        }

    }
}
