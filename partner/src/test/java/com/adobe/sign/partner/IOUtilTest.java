/*
 * Tests the IOUtil copy helpers over streams, readers and channels, and LengthLimiter's cap on the
 * bytes it reads. The buffers are smaller than the data, so each copy takes many rounds. A copy
 * that dropped a partial last buffer would therefore show up as a mismatch.
 */
package com.adobe.sign.partner;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.io.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;

import org.junit.jupiter.api.Test;

class IOUtilTest {

    /**
     * Byte i holds i modulo 256, so chunks that come out of order or repeated change the array.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return b;
    }

    @Test
    void pipesCopyStreamsReadersAndChannels() throws Exception {
        byte[] data = bytes(5000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.pipe(new ByteArrayInputStream(data), out, ByteBuffer.allocate(64));
        assertArrayEquals(data, out.toByteArray());

        StringWriter w = new StringWriter();
        // A two-char buffer splits the text over several reads, and one of those reads holds the
        // accented char.
        IOUtil.pipe(new StringReader("héllo"), w, CharBuffer.allocate(2));
        assertEquals("héllo", w.toString());

        ByteArrayOutputStream chOut = new ByteArrayOutputStream();
        IOUtil.pipe(Channels.newChannel(new ByteArrayInputStream(data)), Channels.newChannel(chOut), ByteBuffer.allocate(100));
        assertArrayEquals(data, chOut.toByteArray());

        assertArrayEquals(data, IOUtil.readAllBytes(new ByteArrayInputStream(data)));
        // An empty stream gives an empty array, not null.
        assertEquals(0, IOUtil.readAllBytes(new ByteArrayInputStream(new byte[0])).length);
    }

    @Test
    void lengthLimiterStopsPastItsLimit() throws Exception {
        IOUtil.LengthLimiter limiter = new IOUtil.LengthLimiter(3000);
        assertEquals(2999, limiter.readAllBytes(new ByteArrayInputStream(bytes(2999))).length);
        // an input of exactly the limit is read whole; one byte more is refused
        assertEquals(3000, limiter.readAllBytes(new ByteArrayInputStream(bytes(3000))).length);
        assertThrows(IndexOutOfBoundsException.class, () -> limiter.readAllBytes(new ByteArrayInputStream(bytes(3001))));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With 1024-byte buffers the copy writes 1024 bytes, then 2048. The third chunk would
        // bring the total to 3072, which is past 3000, so the pipe throws and the output stays at
        // 2048.
        assertThrows(IndexOutOfBoundsException.class,
                () -> limiter.pipe(new ByteArrayInputStream(bytes(3500)), out, ByteBuffer.allocate(1024)));
        // the chunk that crosses the limit is not written
        assertEquals(2048, out.size());
    }
}
