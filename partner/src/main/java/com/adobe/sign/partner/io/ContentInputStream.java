package com.adobe.sign.partner.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An InputStream that knows the content type and length of what it reads; a length of -1 is
 * unknown.
 */
public class ContentInputStream extends FilterInputStream {
    private final String type;
    private final long length;

    public ContentInputStream(InputStream in, String type, long length) {
        super(in);
        this.type = type;
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public long getLength() {
        return length;
    }
}
