/*
 * Declares a REST client that sends a RestRequest within connect and read timeouts and returns a
 * RestResponse, built by a BodyHandler or as Void; its Builder sets both timeouts before build().
 */
package com.adobe.sign.partner.http;

import java.io.IOException;
import java.time.Duration;

public interface RestClient {

    Duration connectTimeout();

    Duration readTimeout();

    <T> RestResponse<T> exchange(RestRequest<?> request, RestResponse.BodyHandler<T> bodyHandler)
            throws IOException, InterruptedException;

    RestResponse<Void> exchange(RestRequest<?> request) throws IOException, InterruptedException;

    public static interface Builder {

        Builder connectTimeout(Duration duration);

        Builder readTimeout(Duration duration);

        RestClient build();
    }
}
