// Stand-in for the host's interop library: only the buffer messages the project uses, answering
// for java.nio.ByteBuffer objects, which are the stand-in's foreign buffers.
package com.oracle.truffle.api.interop;

import java.nio.ByteBuffer;

public final class InteropLibrary {

    private static final InteropLibrary UNCACHED = new InteropLibrary();

    private InteropLibrary() {
    }

    public static InteropLibrary getUncached() {
        return UNCACHED;
    }

    public boolean hasBufferElements(Object receiver) {
        return receiver instanceof ByteBuffer;
    }

    public long getBufferSize(Object receiver) {
        return ((ByteBuffer) receiver).capacity();
    }

    /**
     * Bad offsets throw IndexOutOfBoundsException or ArithmeticException here, not the host's
     * InvalidBufferOffsetException.
     */
    public byte readBufferByte(Object receiver, long byteOffset) {
        return ((ByteBuffer) receiver).get(Math.toIntExact(byteOffset));
    }

    public void writeBufferByte(Object receiver, long byteOffset, byte value) {
        ((ByteBuffer) receiver).put(Math.toIntExact(byteOffset), value);
    }
}
