package com.adobe.sign.partner.http;

import com.adobe.sign.partner.io.IOUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BodyPublishers {
    private BodyPublishers() {}

    /**
     * The publisher that writes the given request body: a BodyPublisher is used as it is, a byte
     * array or text (UTF-8) is written whole, and an InputStream is piped and closed. A null body
     * has no publisher.
     */
    public static RestRequest.BodyPublisher getPublisher(Object body) {
        if (body == null) return null;
        if (body instanceof RestRequest.BodyPublisher) return (RestRequest.BodyPublisher) body;
        if (body instanceof byte[]) return ous -> ous.write((byte[]) body);
        if (body instanceof CharSequence) return ous -> ous.write(body.toString().getBytes(StandardCharsets.UTF_8));
        if (body instanceof InputStream)
            return ous -> IOUtil.pipe((InputStream) body, ous, ByteBuffer.allocate(4096));
        throw new IllegalArgumentException("unsupported request body: " + body.getClass().getName());
    }
}
