/*
 * Declares the bulk byte-moving messages whose bodies live in BulkAccessLibrary. isAccessible and
 * isForeign classify a receiver. getSize and memset act on a single receiver. The memmove family
 * copies bytes between receivers, foreign targets and native pointers. prepare is the guard that
 * the interop-type lookup runs before any of the other messages touch a receiver.
 */
package com.oracle.truffle.llvm.interop.bulk;

import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

/**
 * Library for moving bytes in bulk between managed allocations, foreign buffers and native
 * memory. Its default export is {@code BulkAccessLibraryGen}, with the bodies in
 * {@link BulkAccessLibrary}.
 */
public abstract class BulkAccess extends Library {

    /**
     * Whether the receiver is a managed allocation or a foreign buffer.
     */
    public abstract boolean isAccessible(Object receiver);

    /**
     * True for any receiver that the uncached interop library reports as having buffer elements.
     */
    public abstract boolean isForeign(Object receiver);

    /**
     * The receiver's size in bytes.
     */
    public abstract long getSize(Object receiver);

    /**
     * Writes length copies of value from offset on. The bytes are first filled into one array, so
     * length must fit an int.
     */
    public abstract void memset(Object receiver, long offset, long length, byte value);

    /**
     * Moves length bytes of the source, from otherOffset on, into the receiver at offset.
     */
    public abstract void memmove(Object receiver, long offset, Object source, long otherOffset, long length);

    /**
     * Copies length bytes of the receiver, from offset on, to the native address of pointer. The
     * receiver's range is read into an array first.
     */
    public abstract void memmoveToNative(Object receiver, long offset, LLVMNativePointer pointer, long length);

    /**
     * Copies length bytes from the native address of pointer into the receiver at offset, reading
     * them one byte at a time.
     */
    public abstract void memmoveFromNative(Object receiver, long offset, LLVMNativePointer pointer, long length);

    /**
     * Moves length bytes of the receiver, from offset on, into the foreign target at otherOffset.
     */
    public abstract void memmoveForeign(Object receiver, long offset, Object target, long otherOffset, long length);

    /**
     * Builds a ManagedAccessNodes.Accessor over the receiver, offset and target. byteType is not
     * passed on to it.
     */
    public abstract ManagedAccessNodes.Accessor createAccessor(Object receiver, long offset, Object target, Object byteType);

    /**
     * Raises for a receiver that cannot take part in bulk access.
     */
    public abstract void prepare(Object receiver);
}
