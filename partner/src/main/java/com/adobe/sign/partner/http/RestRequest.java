package com.adobe.sign.partner.http;

import com.adobe.sign.partner.io.ContentInputStream;
import com.adobe.sign.partner.io.IOUtil;
import com.adobe.sign.partner.util.PropertiesUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpHeaders;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This interface represents a simple REST request. It abstracts away several elements of the JDK {@link HttpRequest}.
 * In addition to the method, URI, body and headers, this allows for a java.io.InputStream as the body without relying
 * on an HTTP library specific BodyPublisher.
 */
public interface RestRequest<T> {

    public static interface BodyPublisher extends IOUtil.IOConsumer<OutputStream> {
    }

    public static interface StreamPublisher extends BodyPublisher {
        public InputStream getInputStream();
    }

    /**
     * A {@link Builder} can be used to build any {@link RestRequest}, not just a {@link Base}.
     */
    public static interface Builder {

        /**
         * Sets the given String to be the HTTP method used by the {@link HttpRequest}. Clients should
         * check that the method is valid.
         *
         * @param method
         *        the String representing the HTTP request method to be used
         *
         * @return this builder instance
         */
        Builder method(String method);

        /**
         * Sets the given URI to be the URI used by the {@link HttpRequest}.
         *
         * @param uri
         *        the URI to be used by the {@link HttpRequest}
         *
         * @return this builder instance
         */
        Builder uri(URI uri);

        /**
         * This method can be used to add or append header requests. If a header is already set within
         * the builder, the given value will be added to the existing list of values for that header.
         *
         * @param name the String name of the header
         * @param value the String value of the header to be added
         *
         * @return this builder instance
         */
        Builder header(String name, String value);

        /**
         * Adds the header names and values given in the varargs. The first String, and every other String after
         * represent the various header names, and the second String, and every other String after represents
         * the header values to be added/appended to the existing list of headers.
         *
         * <p> For instance, {@code builder.headers("foo", "bar", "bat", "baz")} will add the header "foo" with
         * a value of "bar" and the header "bat" with a value of "baz" to the builder. Note that the number
         * of arguments provided must be even.
         *
         * @param headers
         *        the header name and values to be added
         *
         * @return this builder instance
         *
         * @throws IllegalArgumentException
         *        if an even number of String objects are not supplied
         */
        Builder headers(String... headers);

        /**
         * Adds all of the headers in the map to this instance.
         *
         * @param headers
         *        the map of header names and values to be added/appended
         *
         * @return this builder instance
         */
        Builder headers(Map<String, List<String>> headers);
        Builder headers(HttpHeaders headers);

        /**
         * Sets only the given header name and value. If the given header name already exists, all of
         * the values are cleared, and then the new value is added to the existing header.
         *
         * @param name
         *        the name of the header to be set
         * @param value
         *        the String value of the header
         *
         * @return this builder instance
         */
        Builder setHeader(String name, String value);

        /**
         * This method builds an {@link RestRequest} with a {@code null} body. There is no guarantee, however,
         * that the resulting {@link RestRequest} will be valid, since that will depend on the implementation.
         * Depending on the provider, it may be that {@link #build(Object)} is necessary, instead.
         *
         * @return the {@link RestRequest} instance
         */
        RestRequest<Void> build();

        <T> RestRequest<T> build(T body);

        /**
         * This class represents a base {@link Builder} implementation.
         */
        public static class Base implements Builder {

            private String method;
            private URI uri;
            private Map<String, List<String>> headers;

            protected Base(URI uri) {
                // A builder made without an explicit method sends GET.
                this("GET", uri);
            }

            protected Base(String method, URI uri) {
                this.method = Objects.requireNonNull(method, "missing String method");
                this.uri = Objects.requireNonNull(uri, "missing URI");
                this.headers = new HashMap<>();
            }

            @Override
            public Builder method(String method) {
                // Unlike the constructors, these setters accept null, and a null method or URI
                // reaches the built request unchecked.
                this.method = method;
                return this;
            }

            @Override
            public Builder uri(URI uri) {
                this.uri = uri;
                return this;
            }

            @Override
            public Builder header(String name, String value) {
                // Appends to the list stored for the name and creates it on first use, so
                // duplicate values are kept. The stored list must be mutable.
                List<String> list = this.headers.get(name);
                if (list == null) {
                    list = new ArrayList<>();
                    this.headers.put(name, list);
                }
                list.add(value);
                return this;
            }

            @Override
            public Builder headers(String... headersAry) {
                // An odd count throws before any pair is added, so a failing call leaves the
                // builder unchanged. For example, ("a","1","b") throws, while ("a","1","b","2")
                // adds two headers.
                if (headersAry.length % 2 != 0) {
                    throw new IllegalArgumentException(
                            "headers(...) must be given an even number of arguments as name, value pairs");
                }
                for (int i = 0; i < headersAry.length; i+= 2) {
                    header(headersAry[i], headersAry[i+1]);
                }
                return this;
            };

            @Override
            public Builder headers(Map<String, List<String>> headers) {
                // Replaces any value list already stored under the same name instead of appending
                // to it. The given lists themselves are stored, so later header(...) calls add to
                // the caller's lists.
                this.headers.putAll(headers);
                return this;
            }

            @Override
            public Builder headers(HttpHeaders headers) {
                // Uses the same replace-per-name rule as headers(Map): each name in headers.map()
                // replaces the list this builder already holds for it.
                this.headers.putAll(headers.map());
                return this;
            }

            @Override
            public Builder setHeader(String name, String value) {
                // This is always a fresh list, so a list shared through headers(Map) or an
                // immutable one is never mutated here.
                List<String> list = new ArrayList<>();
                this.headers.put(name, list);
                list.add(value);
                return this;
            }

            @Override
            public RestRequest<Void> build() {
                 return new RestRequest.Base<Void>(this);
            }

            @Override
            public <T> RestRequest<T> build(T body) {
                // Rejects null, so a request without a body has to come from build(), which yields
                // RestRequest<Void>.
                Objects.requireNonNull(body);
                return new RestRequest.Base<T>(this, body);
            }

        }

    }

    public static interface Factory {

        public default Builder newBuilder(URI uri) {
            return new Builder.Base(uri);
        }

        public default Builder newBuilder(String method, URI uri) {
            return new Builder.Base(method, uri);
        }

        public default Builder newBuilder(RestRequest<?> req) {
            return new Builder.Base(req.method(), req.uri()).headers(req.headers());
        }

    }

    public static class BaseFactory implements Factory {

        public static final String PROPERTY = "com.adobe.sign.partner.http.RestRequest.Factory";

        /**
         * Resolved once, when BaseFactory is initialized, by PropertiesUtil from the system
         * property named by PROPERTY, with a BaseFactory supplied. Every static newBuilder call
         * goes through this instance.
         */
        static final Factory INSTANCE = PropertiesUtil.getSystemInstance(
                Factory.class, new BaseFactory(), PROPERTY);
    }

    public class Base<T> implements RestRequest<T> {

        private final String method;
        private final URI uri;
        private final HttpHeaders headers;
        private final T body;

        protected Base(RestRequest.Builder.Base builder, T body) {
            this.method = builder.method;
            this.uri = builder.uri;
            this.body = body;
            // Content-Type and Content-Length are filled in only when the body is a
            // StreamPublisher whose stream is a ContentInputStream, and only for headers not
            // already set. getInputStream() is called here, at construction, not when the body is
            // written.
            StreamPublisher streamPub = body instanceof StreamPublisher
                    ? (StreamPublisher) body
                    : null;
            InputStream bodyStream = streamPub != null
                    ? streamPub.getInputStream()
                    : null;
            ContentInputStream contentStream = bodyStream instanceof ContentInputStream
                    ? (ContentInputStream) bodyStream
                    : null;
            // The derived headers go into a copy, so they stay with this request and a later
            // build() on the same builder derives its own.
            Map<String, List<String>> headers = new HashMap<>(builder.headers);
            if (contentStream != null) {
                String requestType = HttpHeader.firstNullable(builder.headers, "Content-Type");
                if (requestType == null && contentStream.getType() != null) {
                    headers.put("Content-Type", List.of(contentStream.getType()));
                }
                String requestLength = HttpHeader.firstNullable(builder.headers, "Content-Length");
                if (requestLength == null && contentStream.getLength() != -1) {
                    // A length of -1 means unknown, so no Content-Length is added. A known length
                    // of 2048 becomes the header value "2048".
                    headers.put("Content-Length", List.of(String.valueOf(contentStream.getLength())));
                }
            }
            // The (k,v) -> true filter keeps every header name and value.
            this.headers = HttpHeaders.of(headers, (k,v) -> true);
        }

        protected Base(RestRequest.Builder.Base builder) {
            this(builder, null);
        }

        @Override
        public Builder builder() {
            return builder(method, uri);
        }

        @Override
        public Builder builder(URI uri) {
            return builder(method, uri);
        }

        @Override
        public Builder builder(String method, URI uri) {
            // The new builder starts from this request's headers but never its body. Both the
            // no-argument and the URI-only forms keep this request's method.
            return new RestRequest.Builder.Base(method, uri).headers(headers);
        }

        @Override
        public String method() {
            return method;
        }

        @Override
        public URI uri() {
            return uri;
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
            // Equal to any RestRequest implementation with the same method, URI, headers and body,
            // not only to Base. hashCode uses the same four values, so the two stay consistent. A
            // body without its own equals compares by identity.
            if (!(obj instanceof RestRequest<?>)) {
                return false;
            }
            RestRequest<?> that = (RestRequest<?>) obj;
            if (!Objects.equals(that.method(), this.method())) {
                return false;
            }
            if (!Objects.equals(that.uri(), this.uri())) {
                return false;
            }
            if (!Objects.equals(that.headers(), this.headers())) {
                return false;
            }
            if (!Objects.equals(that.body(), this.body())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(method(), uri(), headers(), body());
        }

        @Override
        public String toString() {
            // Shows only the URI followed by the method. Headers and body are left out.
            return uri().toString() + " " + method();
        }

    }

    /**
     * Creates a default {@link Builder} for a {@link RestRequest}, with a GET method.
     *
     * @param uri the URI to request
     *
     * @return a new {@link RestRequest} {@link Builder} instance with the given URI
     */
    public static RestRequest.Builder newBuilder(URI uri) {
        return BaseFactory.INSTANCE.newBuilder(uri);
    }

    /**
     * Creates a default {@link Builder} for a {@link RestRequest}, with the given String as the method.
     *
     * @param method
     *        the String method to be used for the {@link RestRequest}
     * @param uri
     *        the URI to be used for the {@link RestRequest}
     * @return
     *        a new {@link RestRequest} {@link Builder} instance with the given method and URI
     *
     * @throws NullPointerException
     *         if any of the arguments are {@code null}
     */
    public static Builder newBuilder(String method, URI uri) {
        return BaseFactory.INSTANCE.newBuilder(method, uri);
    }

    public static Builder newBuilder(RestRequest<?> req) {
        // Goes through the factory's (method, uri) overload and copies the headers itself, so a
        // Factory that overrides newBuilder(RestRequest) is not consulted here.
        return BaseFactory.INSTANCE.newBuilder(req.method(), req.uri()).headers(req.headers());
    }

    /**
     * The HTTP method to use
     */
    public String method();

    /**
     * The URI
     */
    public URI uri();

    /**
     * The headers
     *
     * @return The headers
     */
    public Map<String, List<String>> headers();

    public HttpHeaders httpHeaders();

    public T body();

    public Builder builder();

    public Builder builder(URI uri);
    public Builder builder(String method, URI uri);

}
