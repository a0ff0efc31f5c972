/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the headers sent with every call and the base URL of the REST API, which the system
 * property or environment variable SIGN_API_BASE_URL sets.
 */
public class ApiClient {
    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();

    public ApiClient addDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value);
        return this;
    }

    public Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    public String getBasePath() {
        String base = System.getProperty("SIGN_API_BASE_URL", System.getenv("SIGN_API_BASE_URL"));
        return base == null ? null : base.replaceAll("/+$", "");
    }
}
