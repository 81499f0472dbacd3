/*
 * Implements the memory interface for a mode with no native memory and no handles: each load,
 * store, atomic, allocation, free, reallocation, memset and copy method throws instead of touching
 * memory. Most of these methods go through newNativeAccessError, which tags a
 * NativeAccessException with the calling node, an operation label and a raw address.
 * allocateMemory and the handle container throw their own exceptions instead. Apart from the
 * constructor and that helper, the only members that return normally are getPageSize,
 * supportsHandles, createHandleContainer and the container's isHandle.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.managed.exceptions.HandleAllocationException;
import com.oracle.truffle.llvm.managed.exceptions.NativeAccessException;
import com.oracle.truffle.llvm.managed.exceptions.NativeAllocationException;
import com.oracle.truffle.llvm.runtime.LLVMIVarBit;
import com.oracle.truffle.llvm.runtime.except.LLVMException;
import com.oracle.truffle.llvm.runtime.floating.LLVM128BitFloat;
import com.oracle.truffle.llvm.runtime.floating.LLVM80BitFloat;
import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Memory for managed mode: native memory and handles are not available, so every access throws.
 */
public final class ManagedMemory extends PointerProtectionMemory {

    /**
     * Holds no fields of its own; both flags are passed unchanged to the superclass constructor,
     * so their effect lies entirely there.
     */
    public ManagedMemory(DeadPointerMode deadPointerMode, boolean keepAlive) {
        super(deadPointerMode, keepAlive);
    }

    @Override
    @Deprecated
    public void memset(Node location, LLVMNativePointer p, long length, byte value) {
        // Reports the pointer's raw address from asNative(), so the error names where the write
        // would have started; length and value are never read.
        throw newNativeAccessError(location, "memset", p.asNative());
    }

    @Deprecated
    public void copyMemory(Node location, long source, long target, long length) {
        // The one label covers either call, and only the source address reaches the error; target
        // and length go unused.
        throw newNativeAccessError(location, "memmove/memcpy", source);
    }

    @Override
    public void free(Node location, long address) {
        // Freeing is refused like any other native access; allocateMemory never hands out an
        // address, so there is nothing valid to free.
        throw newNativeAccessError(location, "free", address);
    }

    public int getPageSize() {
        // A fixed constant; nothing in this class allocates pages, so the value is only reported
        // to callers.
        return 1024;
    }

    @Override
    public LLVMNativePointer allocateMemory(Node location, long size) {
        // Uses NativeAllocationException rather than the access helper, because there is no
        // address yet to report.
        throw new NativeAllocationException(location, "Allocation of native memory is not possible in managed mode.");
    }

    @Deprecated
    public LLVMNativePointer reallocateMemory(Node location, LLVMNativePointer address, long size) {
        // Reallocation is reported as an access to the old block, so the old pointer's address
        // appears in the error; size is ignored.
        throw newNativeAccessError(location, "realloc", address.asNative());
    }

    public boolean getI1(Node location, long address) {
        throw newNativeAccessError(location, "load i1", address);
    }

    @Override
    public byte getI8(Node location, long address) {
        throw newNativeAccessError(location, "load i8", address);
    }

    @Override
    public short getI16(Node location, long address) {
        throw newNativeAccessError(location, "load i16", address);
    }

    @Override
    public int getI32(Node location, long address) {
        throw newNativeAccessError(location, "load i32", address);
    }

    public LLVMIVarBit getIVarBit(Node location, LLVMNativePointer address, int bitSize) {
        // Leaves compiled code and invalidates it before the message is built, so the string
        // concatenation with bitSize runs only in the interpreter.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        // The label is built from the requested width, e.g. bitSize 128 gives "load i128".
        throw newNativeAccessError(location, "load i" + bitSize, address.asNative());
    }

    @Override
    public long getI64(Node location, long address) {
        throw newNativeAccessError(location, "load i64", address);
    }

    @Override
    public float getFloat(Node location, long address) {
        throw newNativeAccessError(location, "load float", address);
    }

    @Override
    public double getDouble(Node location, long address) {
        throw newNativeAccessError(location, "load double", address);
    }

    public LLVM80BitFloat get80BitFloat(Node location, LLVMNativePointer address) {
        // Unlike the long-address loads, the fp80 and fp128 loads take a pointer object and report
        // its asNative() address.
        throw newNativeAccessError(location, "load fp80", address.asNative());
    }

    public LLVM128BitFloat get128BitFloat(Node location, LLVMNativePointer address) {
        throw newNativeAccessError(location, "load fp128", address.asNative());
    }

    public LLVMNativePointer getPointer(Node location, long address) {
        throw newNativeAccessError(location, "load pointer", address);
    }

    public void putI1(Node location, long address, boolean value) {
        throw newNativeAccessError(location, "store i1", address);
    }

    @Override
    public void putI8(Node location, long address, byte value) {
        throw newNativeAccessError(location, "store i8", address);
    }

    @Override
    public void putI16(Node location, long address, short value) {
        throw newNativeAccessError(location, "store i16", address);
    }

    @Override
    public void putI32(Node location, long address, int value) {
        throw newNativeAccessError(location, "store i32", address);
    }

    @Override
    public void putI64(Node location, long address, long value) {
        throw newNativeAccessError(location, "store i64", address);
    }

    public void putIVarBit(Node location, long address, LLVMIVarBit value) {
        // Same move to the interpreter as in getIVarBit, placed before the label is concatenated.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        // The width comes from the value itself, so a 65-bit value yields "store i65"; none of its
        // bits are written.
        throw newNativeAccessError(location, "store i" + value.getBitSize(), address);
    }

    @Override
    public void putFloat(Node location, long address, float value) {
        throw newNativeAccessError(location, "store float", address);
    }

    @Override
    public void putDouble(Node location, long address, double value) {
        throw newNativeAccessError(location, "store double", address);
    }

    public void put80BitFloat(Node location, long address, LLVM80BitFloat value) {
        throw newNativeAccessError(location, "store fp80", address);
    }

    public void put128BitFloat(Node location, long address, LLVM128BitFloat value) {
        throw newNativeAccessError(location, "store fp128", address);
    }

    @Override
    public void putPointer(Node location, long address, long value) {
        throw newNativeAccessError(location, "store pointer", address);
    }

    public void putByteArray(Node location, long address, byte[] array) {
        // A byte array store is reported under the single-byte label "store i8", whatever the
        // array's length, including an empty array.
        throw newNativeAccessError(location, "store i8", address);
    }

    @Override
    public LLVMMemory.CMPXCHGI32 compareAndSwapI32(Node location, LLVMNativePointer address, int oldValue, int newValue) {
        // Refused before any comparison: neither oldValue nor newValue is examined, and no
        // CMPXCHGI32 result is built.
        throw newNativeAccessError(location, "cmpxchg i32", address.asNative());
    }

    @Override
    public LLVMMemory.CMPXCHGI64 compareAndSwapI64(Node location, LLVMNativePointer address, long oldValue, long newValue) {
        throw newNativeAccessError(location, "cmpxchg i64", address.asNative());
    }

    @Override
    public LLVMMemory.CMPXCHGI8 compareAndSwapI8(Node location, LLVMNativePointer address, byte oldValue, byte newValue) {
        throw newNativeAccessError(location, "cmpxchg i8", address.asNative());
    }

    @Override
    public LLVMMemory.CMPXCHGI16 compareAndSwapI16(Node location, LLVMNativePointer address, short oldValue, short newValue) {
        throw newNativeAccessError(location, "cmpxchg i16", address.asNative());
    }

    public long getAndSetI64(Node location, LLVMNativePointer address, long value) {
        // The read-modify-write methods report only the load part of the operation, labeled by
        // width, so getAndSet, getAndAdd, getAndSub and getAndOp at 64 bits all produce the same
        // "load i64" message.
        throw newNativeAccessError(location, "load i64", address.asNative());
    }

    public long getAndAddI64(Node location, LLVMNativePointer address, long value) {
        throw newNativeAccessError(location, "load i64", address.asNative());
    }

    public long getAndSubI64(Node location, LLVMNativePointer address, long value) {
        throw newNativeAccessError(location, "load i64", address.asNative());
    }

    public long getAndOpI64(Node location, LLVMNativePointer address, long value, LongBinaryOperator op) {
        // The operator op is never applied, so no caller-supplied function runs.
        throw newNativeAccessError(location, "load i64", address.asNative());
    }

    public int getAndSetI32(Node location, LLVMNativePointer address, int value) {
        throw newNativeAccessError(location, "load i32", address.asNative());
    }

    public int getAndAddI32(Node location, LLVMNativePointer address, int value) {
        throw newNativeAccessError(location, "load i32", address.asNative());
    }

    public int getAndSubI32(Node location, LLVMNativePointer address, int value) {
        throw newNativeAccessError(location, "load i32", address.asNative());
    }

    public int getAndOpI32(Node location, LLVMNativePointer address, int value, IntBinaryOperator op) {
        throw newNativeAccessError(location, "load i32", address.asNative());
    }

    public short getAndOpI16(Node location, LLVMNativePointer address, short value, LLVMMemory.ShortBinaryOperator op) {
        throw newNativeAccessError(location, "load i16", address.asNative());
    }

    public byte getAndOpI8(Node location, LLVMNativePointer address, byte value, LLVMMemory.ByteBinaryOperator op) {
        throw newNativeAccessError(location, "load i8", address.asNative());
    }

    public boolean getAndOpI1(Node location, LLVMNativePointer address, boolean value, LLVMMemory.BooleanBinaryOperator op) {
        // The i1 variant follows the same pattern and reports "load i1".
        throw newNativeAccessError(location, "load i1", address.asNative());
    }

    public boolean supportsHandles() {
        // Returning false matches the container below, whose isHandle also answers false for every
        // address.
        return false;
    }

    /**
     * Handle table stub: every operation that would create, release or read a handle throws, and
     * only the membership test returns.
     */
    private static final class ManagedHandleContainer extends LLVMMemory.HandleContainer {

        public LLVMNativePointer allocate(Node location, Object value) {
            throw new HandleAllocationException(location, "Allocation of handles is not possible in managed mode.");
        }

        public void free(Node location, long address) {
            // Freeing a handle reuses the allocation exception and its allocation message, since
            // this container never produces a handle.
            throw new HandleAllocationException(location, "Allocation of handles is not possible in managed mode.");
        }

        public boolean isHandle(long addr) {
            // Answering false instead of throwing lets callers test any address for handle status
            // without catching an exception.
            return false;
        }

        public LLVMManagedPointer getValue(Node location, long addr) {
            // Reading through a handle is reported as a native access at addr under the "deref
            // handle" label.
            throw new NativeAccessException(location, "deref handle", addr);
        }
    }

    public LLVMMemory.HandleContainer createHandleContainer(boolean floatingPointerWide, Assumption noHandleAccess) {
        // Both parameters are ignored, and each call makes a new container with no fields, so any
        // two instances behave the same.
        return new ManagedHandleContainer();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * newNativeAccessError(...), which lets methods with a return type compile without a dummy
     * return value.
     */
    private static LLVMException newNativeAccessError(Node location, String operationInfo, long address) {
        return new NativeAccessException(location, operationInfo, address);
    }
}
