/*
 * Helpers for copying streams, readers and channels through a buffer the caller supplies, with a
 * cap on how much may be copied. LengthLimiter holds that cap and throws IndexOutOfBoundsException
 * once the running total passes it. The static pipe methods use a cap of Integer.MAX_VALUE, while
 * the static readAllBytes methods use the configured maximum from getLongMaxContentLength. Every
 * copy closes its input but leaves the output open. The functional interfaces are versions of the
 * java.util.function types whose methods may throw IOException; RestRequest.BodyPublisher and
 * RestResponse.BodyHandler extend them.
 */
package com.adobe.sign.partner.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Objects;

/**
 * I/O helpers for copying and reading streams and channels through a supplied buffer,
 * with a limit on the number of bytes copied.
 */
public abstract class IOUtil {

    /**
     * Lowest starting array size for readAllBytes; a smaller pipeSize is raised to this.
     */
    static final int DEFAULT_PIPE_SIZE = 1024;

    /**
     * The property is read in megabytes: a value of "2" gives 2 * 1024 * 1024 = 2097152 bytes.
     */
    static final String MAX_CONTENT_LENGTH_NAME = "adobe.sign.integrations.maxContentLength";

    private IOUtil() {
        // no creation of instances
    }
    @FunctionalInterface
    public static interface IOBiConsumer<T,U> {

        public void accept(T left, U right) throws IOException;

        /**
         * Runs this consumer and then after on the same pair; if this one throws, after does not
         * run.
         */
        public default IOBiConsumer<T,U> andThen(IOBiConsumer<? super T, ? super U> after) throws IOException {
            Objects.requireNonNull(after);
            return (l,r) -> {
                accept(l,r);
                after.accept(l,r);
            };
        }
    }

    @FunctionalInterface
    public static interface IOConsumer<T> {

        public void accept(T arg) throws IOException;

        /**
         * Same order as IOBiConsumer.andThen: after runs only if this consumer returns normally.
         */
        public default IOConsumer<T> andThen(IOConsumer<? super T> after) throws IOException {
            Objects.requireNonNull(after);
            return t -> {
                accept(t);
                after.accept(t);
            };
        }

    }

    @FunctionalInterface
    public static interface IOFunction<T,R> {
        public R apply(T arg) throws IOException;
    }

    @FunctionalInterface
    public static interface IOBiFunction<T,U,R> {
        public R apply(T left, U right) throws IOException;
    }

    @FunctionalInterface
    public static interface IOSupplier<T> {
        public T get() throws IOException;
    }

    /**
     * Discards everything. Overriding the array write also skips OutputStream's default loop,
     * which would call write(int) once per byte.
     */
    public static class NullOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            // do nothing
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // do nothing
        }

    }

    /**
     * -1 means not yet computed. Two threads may both compute it at once, but they store the same
     * value.
     */
    private static volatile long maxContentLength = -1;

    public static long getLongMaxContentLength() {
        if (maxContentLength == -1) {
            long maxDefault = 128;
            String maxStr = System.getProperty(MAX_CONTENT_LENGTH_NAME);
            // With the property unset this is 128 * 1024 * 1024 = 134217728 bytes. A value that is
            // not a number makes parseLong throw NumberFormatException on every call, because
            // nothing is cached.
            maxContentLength = (maxStr != null ? Long.parseLong(maxStr) : maxDefault)
                    * 1024 * 1024;
        }
        return maxContentLength;
    }

    public static int getIntMaxContentLength() {
        long maxLength = getLongMaxContentLength();
        // Clamps to the int range so the result can size an array; the default of 134217728 fits
        // unchanged.
        return (int) Math.min(maxLength, (long) Integer.MAX_VALUE);
    }

    public static int getIntMaxContentLength(long givenLength) {
        long maxLength = getLongMaxContentLength();
        // Returns the smallest of the given length, the configured maximum and Integer.MAX_VALUE;
        // a given length of 5000 under the default returns 5000.
        return (int) Math.min(givenLength, Math.min(maxLength, (long) Integer.MAX_VALUE));
    }

    /**
     * A null stream is ignored and any IOException from close is dropped.
     */
    public static void closeQuiet(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
            // do nothing
        }
    }

    public static class LengthLimiter {

        private final long maxBytes;

        public LengthLimiter(long maxBytes) {
            // Zero or a negative value falls back to the configured maximum, so new
            // LengthLimiter(0) caps at 134217728 bytes by default.
            this.maxBytes = maxBytes > 0 ? maxBytes : IOUtil.getLongMaxContentLength();
        }

        private boolean exceedsMax(long given) {
            // Long.MAX_VALUE turns the check off.
            return maxBytes != Long.MAX_VALUE && given > maxBytes;
        }

        public void pipe(InputStream ins, OutputStream ous, ByteBuffer bbuf) throws IOException {
            Objects.requireNonNull(ins, "missing InputStream");
            Objects.requireNonNull(ous, "missing OutputStream");
            Objects.requireNonNull(bbuf, "missing ByteBuffer");
            // array() needs an array-backed buffer; a direct or read-only ByteBuffer makes it
            // throw.
            byte[] buf = bbuf.array();
            try (InputStream tins = ins) {
                long t = 0;
                int n = 0;
                while ((n = tins.read(buf, 0, buf.length)) != -1) {
                    t += n;
                    // The check runs before the chunk that crosses the cap is written. With a cap
                    // of 10 and an 8-byte buffer, the first 8 bytes are written, the next read
                    // brings the total to 16, and the call throws with only 8 bytes in ous.
                    if (exceedsMax(t)) {
                        closeQuiet(tins);
                        throw new IndexOutOfBoundsException("Cannot copy more than "
                                + maxBytes + " bytes from " + ins);
                    }
                    ous.write(buf, 0, n);
                }
            }
        }

        /**
         * Same loop as the stream version, except that the cap counts chars.
         */
        public void pipe(Reader ins, Writer ous, CharBuffer cbuf) throws IOException {
            Objects.requireNonNull(ins, "missing Reader");
            Objects.requireNonNull(ous, "missing Writer");
            Objects.requireNonNull(cbuf, "missing CharBuffer");
            char[] buf = cbuf.array();
            try (Reader tins = ins) {
                long t = 0;
                int n = 0;
                while ((n = tins.read(buf, 0, buf.length)) != -1) {
                    t += n;
                    if (exceedsMax(t)) {
                        closeQuiet(tins);
                        throw new IndexOutOfBoundsException("Cannot copy more than "
                                + maxBytes + " bytes from " + ins);
                    }
                    ous.write(buf, 0, n);
                }
            }
        }

        public void pipe(
                ReadableByteChannel inc,
                WritableByteChannel ouc,
                ByteBuffer bbuf) throws IOException {
            Objects.requireNonNull(inc, "missing ReadableByteChannel");
            Objects.requireNonNull(ouc, "missing OutputStream");
            Objects.requireNonNull(bbuf, "missing ByteBuffer");
            // Clearing discards whatever the buffer held before the call.
            bbuf.clear();
            try (ReadableByteChannel tinc = inc) {
                long t = 0;
                int n = 0;
                // The loop keeps going after end of stream while the buffer still holds bytes that
                // a partial write left behind; compact moves those bytes to the front.
                while ((n = tinc.read(bbuf)) != -1 || bbuf.position() != 0) {
                    // read returns -1 at end of stream while leftover bytes are still being
                    // drained, so it is counted as 0.
                    t += Math.max(n, 0);
                    if (exceedsMax(t)) {
                        closeQuiet(tinc);
                        throw new IndexOutOfBoundsException("Cannot copy more than "
                                + maxBytes + " bytes from " + inc);
                    }
                    bbuf.flip();
                    ouc.write(bbuf);
                    bbuf.compact();
                }
                bbuf.flip();
                while (bbuf.hasRemaining()) {
                    ouc.write(bbuf);
                }
            }
        }

        /**
         * Builds the array starting at pipeSize, then doubling, and never above the cap. For a
         * 3000-byte input with pipeSize 1024, the array grows 1024, 2048, 4096, and is then
         * trimmed to 3000 at end of stream.
         */
        public byte[] readAllBytes(InputStream ins, int pipeSize) throws IOException {
            int maxLength = (int) Math.min(this.maxBytes, (long) Integer.MAX_VALUE);
            pipeSize = Math.max(pipeSize, IOUtil.DEFAULT_PIPE_SIZE);
            try (InputStream istream = ins) {
                byte[] result = new byte[0];
                int pos = 0;
                while (true) {
                    if (pos >= result.length) {
                        int newLength = Math.min(maxLength, result.length == 0 ? pipeSize : result.length << 1);
                        // Growth stalls only once the array already holds maxLength bytes. End of
                        // stream is only seen by a further read, so one more byte is read: an input
                        // of exactly maxLength bytes is returned whole.
                        if (result.length >= newLength) {
                            if (istream.read() < 0) {
                                return result;
                            }
                            closeQuiet(istream);
                            throw new IndexOutOfBoundsException("Cannot copy more than "
                                    + maxLength + " bytes from " + ins);
                        }
                        result = Arrays.copyOf(result, newLength);
                    }
                    // A read may fill less than the remaining space, so pos moves forward by
                    // whatever arrived.
                    int n = istream.read(result, pos, (result.length - pos));
                    if (n < 0) {
                        // Trims the unused capacity so the array length equals the number of bytes
                        // read.
                        if (result.length != pos) {
                            result = Arrays.copyOf(result, pos);
                        }
                        break;
                    }
                    pos += n;
                }
                return result;
            }
        }

        public byte[] readAllBytes(InputStream ins) throws IOException {
            return readAllBytes(ins, IOUtil.DEFAULT_PIPE_SIZE);
        }

    }

    public static void pipe(InputStream ins, OutputStream ous, ByteBuffer bbuf) throws IOException {
        // The cap here is 2147483647 bytes, not the configured maximum.
        new LengthLimiter(Integer.MAX_VALUE).pipe(ins, ous, bbuf);
    }

    public static void pipe(Reader ins, Writer ous, CharBuffer cbuf) throws IOException {
        new LengthLimiter(Integer.MAX_VALUE).pipe(ins, ous, cbuf);
    }

    public static void pipe(
            ReadableByteChannel inc,
            WritableByteChannel ouc,
            ByteBuffer bbuf) throws IOException {
        new LengthLimiter(Integer.MAX_VALUE).pipe(inc, ouc, bbuf);
    }

    public static byte[] readAllBytes(InputStream ins, int pipeSize) throws IOException {
        // Uses the configured maximum clamped to int, 134217728 bytes by default.
        return new LengthLimiter(getIntMaxContentLength()).readAllBytes(ins, pipeSize);
    }

    public static byte[] readAllBytes(InputStream ins) throws IOException {
        return new LengthLimiter(getIntMaxContentLength()).readAllBytes(ins);
    }

}
