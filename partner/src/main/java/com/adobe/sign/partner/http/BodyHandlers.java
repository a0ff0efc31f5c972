package com.adobe.sign.partner.http;

import com.adobe.sign.partner.io.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpHeaders;
import java.nio.ByteBuffer;

public class BodyHandlers {
    private BodyHandlers() {}

    /**
     * Reads the body to its end, so the connection can be reused, and yields null.
     */
    public static class NullBodyHandler implements RestResponse.BodyHandler<Void> {
        public static final NullBodyHandler INSTANCE = new NullBodyHandler();

        @Override
        public Void apply(HttpHeaders headers, InputStream ins) throws IOException {
            IOUtil.pipe(ins, new IOUtil.NullOutputStream(), ByteBuffer.allocate(4096));
            return null;
        }
    }
}
