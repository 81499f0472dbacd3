/*
 * Reads and writes ints and objects through the pointer values the managed nodes receive. A
 * managed pointer selects a ManagedAllocation and an offset. Ints go through its bytes in
 * little-endian order and objects through its offset-keyed map, so an int and an object at the
 * same offset do not overwrite each other. Any other pointer is cast to a native pointer and
 * passed to the current language's LLVMMemory capability. Accessor ties a bulk-access copy to a
 * fixed source and target.
 */
package com.oracle.truffle.llvm.managed.nodes.memory;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.interop.bulk.BulkAccess;
import com.oracle.truffle.llvm.managedmemory.ManagedAllocation;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.floating.LLVM80BitFloat;
import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/**
 * Reading and writing through a pointer for the managed nodes: a managed pointer reaches its
 * allocation at its offset; a native pointer goes to the memory capability, which refuses every
 * access in managed mode.
 */
public final class ManagedAccessNodes {

    private ManagedAccessNodes() {
    }

    public static LLVMMemory getMemory(Node location) {
        return LLVMLanguage.get(location).getCapability(LLVMMemory.class);
    }

    public static boolean isNull(Object pointer) {
        // Only a native pointer at address 0 counts as null; a managed pointer never does.
        return pointer instanceof LLVMNativePointer && ((LLVMNativePointer) pointer).asNative() == 0;
    }

    public static ManagedAllocation getAllocation(Object pointer) {
        return (ManagedAllocation) ((LLVMManagedPointer) pointer).getObject();
    }

    public static int readI32(Node location, Object pointer) {
        if (pointer instanceof LLVMManagedPointer) {
            // Reads the allocation's bytes in place. For example, bytes {1, 0, 0, 0} at offset 0
            // read as 1, and an offset less than four bytes from the end throws
            // IndexOutOfBoundsException.
            return asBuffer(location, pointer).getInt(offset(pointer));
        }
        return getMemory(location).getI32(location, ((LLVMNativePointer) pointer).asNative());
    }

    public static void writeI32(Node location, Object pointer, int value) {
        if (pointer instanceof LLVMManagedPointer) {
            // The buffer wraps the allocation's own array, so the put lands in the allocation
            // directly.
            asBuffer(location, pointer).putInt(offset(pointer), value);
        } else {
            getMemory(location).putI32(location, ((LLVMNativePointer) pointer).asNative(), value);
        }
    }

    /**
     * The object kept at the pointer; memory that keeps none yet (zeroed memory) first gets the
     * one that create makes.
     */
    public static Object readObject(Node location, Object pointer, Supplier<?> create) {
        if (pointer instanceof LLVMManagedPointer) {
            return getAllocation(pointer).getObject(location, offset(pointer), create);
        }
        return getMemory(location).getPointer(location, ((LLVMNativePointer) pointer).asNative());
    }

    public static void writeObject(Node location, Object pointer, Object value) {
        if (pointer instanceof LLVMManagedPointer) {
            getAllocation(pointer).putObject(location, offset(pointer), value);
            return;
        }
        LLVMMemory memory = getMemory(location);
        long address = ((LLVMNativePointer) pointer).asNative();
        // Only an 80-bit float is written as itself; every other value gets a newly allocated
        // handle on each call.
        if (value instanceof LLVM80BitFloat) {
            memory.put80BitFloat(location, address, (LLVM80BitFloat) value);
        } else {
            // native memory holds a managed object only as a handle
            memory.putPointer(location, address, memory.createHandleContainer(false, null).allocate(location, value).asNative());
        }
    }

    private static int offset(Object pointer) {
        // An offset beyond int range throws ArithmeticException, because array indices are ints.
        return Math.toIntExact(((LLVMManagedPointer) pointer).getOffset());
    }

    private static ByteBuffer asBuffer(Node location, Object pointer) {
        // A new little-endian view is made on each call; getBytes raises first if the allocation
        // was freed.
        return ByteBuffer.wrap(getAllocation(pointer).getBytes(location)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Copies bytes of a receiver of the bulk access library, from its offset on, into a target,
     * through the library that it was given.
     */
    public static final class Accessor {

        private final BulkAccess library;
        private final Object receiver;
        private final long offset;
        private final Object target;

        public Accessor(BulkAccess library, Object receiver, long offset, Object target) {
            this.library = library;
            this.receiver = receiver;
            this.offset = offset;
            this.target = target;
        }

        public void copy(long targetOffset, long length) {
            // The arguments run source, source offset, target, target offset, length. For example,
            // offset 4, targetOffset 0 and length 2 copy receiver bytes 4 and 5 to target bytes 0
            // and 1.
            library.memmoveForeign(receiver, offset, target, targetOffset, length);
        }
    }
}
