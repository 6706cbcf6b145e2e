/*
 * Mutable carrier of one incoming request's body, path, path parameters, headers and query
 * parameters, filled through setters and read by the handler. Any field left unset stays null.
 */
package com.evbenex.tcc.rest;

import java.util.Map;

/**
 * A request received by a TfWebServer, handed to the RequestEventHandler registered for its path.
 */
public class Request {
    private String body;
    private String path;
    private Map<String, String> paramsPath;
    private Map<String, String> headers;
    private Map<String, String> queryParams;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, String> getParamsPath() {
        return paramsPath;
    }

    public void setParamsPath(Map<String, String> paramsPath) {
        this.paramsPath = paramsPath;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    @Override
    public String toString() {
        // Leaves out the body and headers, so logging a request does not print them; for example
        // Request{path='/x', paramsPath={id=1}, queryParams=null}.
        return "Request{" +
                "path='" + path + '\'' +
                ", paramsPath=" + paramsPath +
                ", queryParams=" + queryParams +
                '}';
    }
}
