/*
 * Runs RestURLClient against the JDK's built-in HttpServer on a loopback port that the system
 * picks. Three handlers cover an echo that records what the request carried, a 404 with a JSON
 * body, and a 410 with no body. Handlers write into one shared map, and each test reads it right
 * after its own exchange. A value in the map is valid only until the next request overwrites it.
 */
package com.adobe.sign.partner;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.http.RestRequest;
import com.adobe.sign.partner.http.RestResponse;
import com.adobe.sign.partner.http.RestURLClient;
import com.adobe.sign.partner.io.ContentInputStream;
import com.adobe.sign.partner.io.IOUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestURLClientTest {
    static HttpServer server;
    static URI base;
    /**
     * Handlers run on the server's threads while the test thread reads this map, so it is a
     * concurrent map.
     */
    static final Map<String, String> seen = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back into base
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = IOUtil.readAllBytes(ex.getRequestBody());
            seen.put("method", ex.getRequestMethod());
            seen.put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            // String.valueOf turns a missing header into the text "null", not into null.
            seen.put("length", String.valueOf(ex.getRequestHeaders().getFirst("Content-Length")));
            seen.put("token", String.valueOf(ex.getRequestHeaders().getFirst("Access-Token")));
            ex.getResponseHeaders().add("X-Echo", "yes");
            // The echo replies with 201 and the exact length of the body it read.
            ex.sendResponseHeaders(201, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/missing", ex -> {
            seen.put("method", ex.getRequestMethod());
            byte[] body = "{\"code\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/gone", ex -> {
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(410, -1);
            ex.close();
        });
        server.start();
        base = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Reads the whole response stream as UTF-8 text and ignores the headers argument.
     */
    static final RestResponse.BodyHandler<String> TEXT =
            (headers, ins) -> new String(IOUtil.readAllBytes(ins), StandardCharsets.UTF_8);

    @Test
    void exchangeSendsTheRequestAndReturnsStatusHeadersAndBody() throws Exception {
        RestRequest<String> req = RestRequest.newBuilder("POST", base.resolve("/echo"))
                .headers("Content-Type", "text/plain", "Access-Token", "t1")
                .build("hello");
        RestResponse<String> resp = RestURLClient.newClient().exchange(req, TEXT);

        assertEquals(201, resp.statusCode());
        assertEquals("hello", resp.body());
        // The lookup by lowercase name finds the header the server sent as X-Echo.
        assertEquals("yes", resp.httpHeaders().firstValue("x-echo").orElse(null));
        // The response keeps the very request that produced it.
        assertSame(req, resp.request());
        assertEquals("POST", seen.get("method"));
        assertEquals("t1", seen.get("token"));
    }

    @Test
    void aContentStreamBodySetsTypeAndLength() throws Exception {
        byte[] pdf = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);
        InputStream content = new ContentInputStream(new ByteArrayInputStream(pdf), "application/pdf", pdf.length);
        // The request takes Content-Type and Content-Length from the ContentInputStream that
        // getInputStream returns. accept copies the body out in 8-byte steps.
        RestRequest.StreamPublisher body = new RestRequest.StreamPublisher() {
            public InputStream getInputStream() { return content; }
            public void accept(java.io.OutputStream ous) throws java.io.IOException {
                IOUtil.pipe(content, ous, ByteBuffer.allocate(8));
            }
        };
        RestRequest.Builder builder = RestRequest.newBuilder("PUT", base.resolve("/echo"));
        RestRequest<?> req = builder.build(body);
        assertEquals("application/pdf", req.httpHeaders().firstValue("Content-Type").orElse(null));
        // the same builder with another body derives that body's own type and length
        InputStream text = new ContentInputStream(new ByteArrayInputStream(new byte[7]), "text/plain", 7);
        RestRequest<?> other = builder.build(new RestRequest.StreamPublisher() {
            public InputStream getInputStream() { return text; }
            // This body writes nothing, because it is only built to check its headers and is never
            // sent.
            public void accept(java.io.OutputStream ous) { }
        });
        assertEquals("text/plain", other.httpHeaders().firstValue("Content-Type").orElse(null));
        assertEquals("7", other.httpHeaders().firstValue("Content-Length").orElse(null));

        // exchange without a body handler gives a Void response with a null body.
        RestResponse<Void> resp = RestURLClient.newClient().exchange(req);
        assertEquals(201, resp.statusCode());
        assertNull(resp.body());
        // a response built without headers has none, and compares and hashes
        RestResponse<String> bare = RestResponse.newBuilder(req).statusCode(200).build("x");
        assertEquals(Map.of(), bare.headers());
        assertEquals(bare.hashCode(), RestResponse.newBuilder(req).statusCode(200).build("x").hashCode());
        assertEquals("application/pdf", seen.get("type"));
        // The server saw the type and length that were taken from the stream.
        assertEquals(String.valueOf(pdf.length), seen.get("length"));
    }

    @Test
    void anErrorStatusReturnsTheErrorBodyOrAnEmptyOne() throws Exception {
        RestResponse<String> resp = RestURLClient.newClient()
                .exchange(RestRequest.newBuilder(base.resolve("/missing")).build(), TEXT);
        assertEquals("GET", seen.get("method"));
        assertEquals(404, resp.statusCode());
        // On an error status the error body still reaches the handler.
        assertEquals("{\"code\":\"NOT_FOUND\"}", resp.body());
        resp = RestURLClient.newClient().exchange(RestRequest.newBuilder("DELETE", base.resolve("/gone")).build(), TEXT);
        assertEquals(410, resp.statusCode());
        // A 410 with no content reaches TEXT as an empty string.
        assertEquals("", resp.body());
        // headers takes name-value pairs, so an odd number of arguments is refused.
        assertThrows(IllegalArgumentException.class, () -> RestRequest.newBuilder(base).headers("a", "1", "b"));
    }
}
