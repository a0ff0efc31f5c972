/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.utils;

public final class Context {
    private static final ApiClient DEFAULT_API_CLIENT = new ApiClient();

    private Context() {
    }

    public static ApiClient getDefaultApiClient() {
        return DEFAULT_API_CLIENT;
    }
}
