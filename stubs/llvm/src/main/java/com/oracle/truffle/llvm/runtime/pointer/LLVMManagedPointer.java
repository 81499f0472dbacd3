// Stand-in for the host's managed pointer: an object and an offset into it.
package com.oracle.truffle.llvm.runtime.pointer;

public final class LLVMManagedPointer {

    private final Object object;
    private final long offset;

    private LLVMManagedPointer(Object object, long offset) {
        this.object = object;
        this.offset = offset;
    }

    public static LLVMManagedPointer create(Object object) {
        return new LLVMManagedPointer(object, 0);
    }

    public Object getObject() {
        return object;
    }

    public long getOffset() {
        return offset;
    }

    public LLVMManagedPointer increment(long bytes) {
        return new LLVMManagedPointer(object, offset + bytes);
    }

    @Override
    public String toString() {
        return "managed pointer to " + object.getClass().getSimpleName() + " + " + offset;
    }
}
