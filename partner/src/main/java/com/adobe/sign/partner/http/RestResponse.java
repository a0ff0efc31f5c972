package com.adobe.sign.partner.http;

import com.adobe.sign.partner.io.IOUtil;
import com.adobe.sign.partner.util.PropertiesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpHeaders;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This interface represents a REST response. It abstracts away the {@link HttpResponse}.
 */
public interface RestResponse<T> {

    /**
     * Receives the response headers and the raw body stream and turns them into the body value. It
     * may throw IOException.
     */
    public interface BodyHandler<T> extends IOUtil.IOBiFunction<HttpHeaders, InputStream, T> {
    }

    /**
     * A {@link Builder} can be used to build any {@link RestResponse}, not just a {@link Base}.
     */
    public static interface Builder {

        /**
         * Sets the given int as the HTTP status code for this response.
         *
         * @param statusCode
         *        the HTTP status code for this response
         *
         * @return this builder instance
         */
        Builder statusCode(int statusCode);

        /**
         * Sets all the headers for this response to those supplied here.
         *
         * @param headers
         *        the {@link HttpHeaders} object to set
         *
         * @return this builder instance
         */
        Builder headers(HttpHeaders headers);

        /**
         * Sets all the headers for this response to those supplied here. The existing headers
         * are replaced by the given map of headers.
         *
         * @param headers
         *        the map of header names and values to be set
         *
         * @return this builder instance
         */
        Builder headers(Map<String, List<String>> headers);

        /**
         * This method builds an {@link RestResponse} with the given {@code body}.
         *
         * @return the {@link RestResponse} instance
         */
        <T> RestResponse<T> build(T body);

        /**
         * This method builds an {@link RestResponse} and handles the given {@code bodyHandler} and given stream.
         * The {@link BodyHandler} can transform the given {@code ins} into a body object of type {@code <T>}.
         *
         * @param bodyHandler
         *        the {@link BodyHandler} to apply to the given {@code ins}
         * @param ins
         *        the InputStream to apply to the given {@code handler}
         *
         * @return the {@link RestResponse} instance
         */
        <T> RestResponse<T> build(BodyHandler<T> bodyHandler, InputStream ins) throws IOException;

        /**
         * This class represents a base {@link Builder} implementation.
         */
        public static class Base implements Builder {

            /**
             * The {@link RestRequest} used to build this response
             */
            private final RestRequest<?> request;

            /** The HTTP status code to be returned */
            private int statusCode;

            /** The headers to be used in the final response */
            private HttpHeaders headers = HttpHeaders.of(Map.of(), (k,v) -> true);

            /**
             * statusCode stays 0 and headers stay empty until they are set. build(...) passes both
             * on unchanged.
             */
            public Base(RestRequest<?> request) {
                this.request = Objects.requireNonNull(request, "missing RestRequest<?>");
            }

            @Override
            public Builder statusCode(int statusCode) {
                this.statusCode = statusCode;
                return this;
            }

            @Override
            public Builder headers(HttpHeaders headers) {
                this.headers = headers;
                return this;
            }

            @Override
            public Builder headers(Map<String, List<String>> headers) {
                // Replaces, rather than merges, any headers set before. The (k,v) -> true filter
                // keeps every entry.
                this.headers = HttpHeaders.of(headers, (k,v) -> true);
                return this;
            }

            @Override
            public <T> RestResponse<T> build(T body) {
                return new RestResponse.Base<T>(request, statusCode, headers, body);
            }

            @Override
            public <T> RestResponse<T> build(BodyHandler<T> bodyHandler, InputStream ins)
                    throws IOException {
                // headers are empty unless headers(...) was called before this, and the handler then
                // receives them empty. The handler consumes ins, and nothing here closes it.
                T body = bodyHandler.apply(headers, ins);
                return build(body);
            }

        }

    }

    public static interface Factory {

        public default Builder newBuilder(RestRequest<?> request) {
            return new Builder.Base(request);
        }

    }

    public static class BaseFactory implements Factory {

        public static final String PROPERTY = "com.adobe.sign.partner.http.RestResponse.Factory";

        static final Factory INSTANCE = PropertiesUtil.getSystemInstance(
                Factory.class, new BaseFactory(), PROPERTY);
    }

    public class Base<T> implements RestResponse<T> {

        /** The {@link RestRequest} used to make this response */
        private final RestRequest<?> request;

        /** The HTTP status code to be returned */
        private final int statusCode;

        /** The headers to be used in the final response */
        private final HttpHeaders headers;

        /** The body type for the response */
        private final T body;

        protected Base(int statusCode, T body) {
            // Builds a response with no request and an empty header set, so request() returns null
            // for it.
            this(null, statusCode, HttpHeaders.of(Map.of(), (k,v) -> true), body);
        }

        protected Base(RestRequest<?> request, int statusCode, HttpHeaders headers, T body) {
            this.request = request;
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public RestRequest<?> request() {
            return request;
        }

        @Override
        public int statusCode() {
            return statusCode;
        }

        @Override
        public Map<String, List<String>> headers() {
            return headers.map();
        }

        @Override
        public HttpHeaders httpHeaders() {
            return headers;
        }

        @Override
        public T body() {
            return body;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RestResponse<?>)) {
                return false;
            }
            RestResponse<?> that = (RestResponse<?>) obj;
            // The originating request is part of equality, so two responses with the same status,
            // headers and body differ when they were made for different requests. hashCode uses
            // the same four values.
            if (!Objects.equals(that.request(), this.request())) {
                return false;
            }
            if (!Objects.equals(that.headers(), this.headers())) {
                return false;
            }
            if (that.statusCode() != this.statusCode()) {
                return false;
            }
            if (!Objects.equals(that.body(), this.body())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(request(), headers(), statusCode(), body());
        }

    }

    public static Builder newBuilder(RestRequest<?> request) {
        // Goes through the Factory chosen once from the system property named by
        // BaseFactory.PROPERTY.
        return BaseFactory.INSTANCE.newBuilder(request);
    }

    public RestRequest<?> request();

    public int statusCode();

    public Map<String, List<String>> headers();

    public HttpHeaders httpHeaders();

    public T body();

}
