package com.adobe.sign.partner.http;

import java.util.List;
import java.util.Map;

public class HttpHeader {
    private HttpHeader() {}

    /**
     * The first value of the named header, its name matched without regard to case, or null.
     */
    public static String firstNullable(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> item : headers.entrySet()) {
            if (name.equalsIgnoreCase(item.getKey()) && item.getValue() != null && !item.getValue().isEmpty()) {
                return item.getValue().get(0);
            }
        }
        return null;
    }
}
