// Stand-in for the host's native memory capability: the accesses that ManagedMemory answers and
// that the project's and the stand-in's nodes call.
package com.oracle.truffle.llvm.runtime.memory;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.runtime.floating.LLVM80BitFloat;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

public abstract class LLVMMemory {

    public abstract void memset(Node location, LLVMNativePointer address, long size, byte value);

    public abstract void copyMemory(Node location, long sourceAddress, long targetAddress, long length);

    public abstract void free(Node location, long address);

    public abstract LLVMNativePointer allocateMemory(Node location, long size);

    public abstract LLVMNativePointer reallocateMemory(Node location, LLVMNativePointer address, long size);

    public abstract byte getI8(Node location, long address);

    public abstract short getI16(Node location, long address);

    public abstract int getI32(Node location, long address);

    public abstract long getI64(Node location, long address);

    public abstract float getFloat(Node location, long address);

    public abstract double getDouble(Node location, long address);

    public abstract LLVMNativePointer getPointer(Node location, long address);

    public abstract void putI8(Node location, long address, byte value);

    public abstract void putI16(Node location, long address, short value);

    public abstract void putI32(Node location, long address, int value);

    public abstract void putI64(Node location, long address, long value);

    public abstract void putFloat(Node location, long address, float value);

    public abstract void putDouble(Node location, long address, double value);

    public abstract void put80BitFloat(Node location, long address, LLVM80BitFloat value);

    public abstract void putPointer(Node location, long address, long value);

    public abstract void putByteArray(Node location, long address, byte[] array);

    public abstract CMPXCHGI32 compareAndSwapI32(Node location, LLVMNativePointer address, int comparisonValue, int newValue);

    public abstract CMPXCHGI64 compareAndSwapI64(Node location, LLVMNativePointer address, long comparisonValue, long newValue);

    public abstract CMPXCHGI8 compareAndSwapI8(Node location, LLVMNativePointer address, byte comparisonValue, byte newValue);

    public abstract CMPXCHGI16 compareAndSwapI16(Node location, LLVMNativePointer address, short comparisonValue, short newValue);

    public abstract HandleContainer createHandleContainer(boolean floatingPointerWide, Assumption noHandleAccess);

    /**
     * Empty in this stub; the host's CMPXCHG results carry the old value and whether the swap
     * happened.
     */
    public static final class CMPXCHGI32 {
    }

    public static final class CMPXCHGI64 {
    }

    public static final class CMPXCHGI8 {
    }

    public static final class CMPXCHGI16 {
    }

    /**
     * The host's operator interfaces declare an apply method; these declare none.
     */
    public interface ShortBinaryOperator {
    }

    public interface ByteBinaryOperator {
    }

    public interface BooleanBinaryOperator {
    }

    /**
     * Handles stand for managed objects in native memory.
     */
    public abstract static class HandleContainer {

        public abstract LLVMNativePointer allocate(Node location, Object value);

        public abstract void free(Node location, long address);

        public abstract boolean isHandle(long address);

        public abstract LLVMManagedPointer getValue(Node location, long address);
    }
}
