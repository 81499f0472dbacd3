/*
 * Backs one block of managed memory with a zero-filled byte array plus a concurrent map of objects
 * keyed by byte offset, so bytes and stored objects are kept apart. Every accessor first checks
 * the volatile freed flag, and free sets it, so any later use raises NativeAccessException.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.managed.exceptions.NativeAccessException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * One allocation of managed memory: its bytes, zeroed when it is made, the objects stored into it
 * by offset (pointers, locks), and whether it was freed. Any use of a freed allocation raises.
 */
public final class ManagedAllocation {

    private final byte[] bytes;
    /**
     * A concurrent map, so several threads may look up and create objects at the same time.
     */
    private final Map<Long, Object> objects = new ConcurrentHashMap<>();
    /**
     * Volatile, so a free on one thread is seen by the check on every other thread.
     */
    private volatile boolean freed;

    public ManagedAllocation(long size) {
        // A size above Integer.MAX_VALUE throws ArithmeticException.
        this.bytes = new byte[Math.toIntExact(size)];
    }

    public long getSize() {
        return bytes.length;
    }

    /**
     * The allocation's bytes themselves, to read or write in place.
     */
    public byte[] getBytes(Node location) {
        checkNotFreed(location, "access", 0);
        return bytes;
    }

    /**
     * The object stored at the offset. Where none is stored yet (zeroed memory), the one that
     * create makes is stored first, once even when several threads ask at the same time.
     */
    public Object getObject(Node location, long offset, Supplier<?> create) {
        checkNotFreed(location, "load", offset);
        // computeIfAbsent makes create-and-store atomic for one offset; if create returns null,
        // nothing is stored and null is returned.
        return objects.computeIfAbsent(offset, key -> create.get());
    }

    public void putObject(Node location, long offset, Object value) {
        checkNotFreed(location, "store", offset);
        objects.put(offset, value);
    }

    /**
     * Copies what fits of this allocation, bytes and objects, to the start of the target.
     */
    public void copyTo(Node location, ManagedAllocation target) {
        // Copies min(source, target) bytes, and getBytes checks the freed flag on both sides.
        System.arraycopy(getBytes(location), 0, target.getBytes(location), 0, Math.min(bytes.length, target.bytes.length));
        objects.forEach((offset, value) -> {
            // Keys are byte offsets: copying into a 6-byte target keeps an object at offset 5 and
            // drops one at offset 6. Objects already in the target stay unless they are
            // overwritten.
            if (offset < target.bytes.length) {
                target.putObject(location, offset, value);
            }
        });
    }

    public void free(Node location) {
        // A second free of the same allocation raises.
        checkNotFreed(location, "free", 0);
        freed = true;
    }

    private void checkNotFreed(Node location, String operation, long offset) {
        if (freed) {
            throw new NativeAccessException(location, operation + " of freed memory", offset);
        }
    }
}
