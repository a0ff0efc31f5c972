/*
 * Stand-in for the e-signature service's Java SDK (see README, stubs/): only the members the
 * app calls, written from its callers.
 */
package com.adobe.sign.utils;

public final class OAuthUtils {
    private OAuthUtils() {
    }

    /**
     * The value of the first "key=value" pair with the given key, null when none has it.
     */
    public static String getValueByKey(String[] pairs, String key) {
        for (String pair : pairs) {
            int pos = pair.indexOf('=');
            if (pos > 0 && pair.substring(0, pos).equals(key)) {
                return pair.substring(pos + 1);
            }
        }
        return null;
    }
}
