/*
 * Implements each BulkAccess message as a static body that gets its helper nodes as parameters.
 * Every path first asks a GetInteropTypeNode for the receiver's interop type; that lookup also
 * rejects receivers that cannot take part. The path then hands that class to a helper that
 * branches on it. ManagedAllocation means the backing array is copied with System.arraycopy; any
 * other type means the bytes go one at a time through the uncached InteropLibrary. Except for
 * native-to-native moves, bytes are staged in a fresh array between the read and the write, so
 * length must fit an int or Math.toIntExact throws ArithmeticException.
 */
package com.oracle.truffle.llvm.interop.bulk;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.BranchProfile;
import com.oracle.truffle.api.profiles.ConditionProfile;
import com.oracle.truffle.llvm.managed.exceptions.NativeAccessException;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.managedmemory.ManagedAllocation;
import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;
import com.oracle.truffle.llvm.runtime.nodes.memory.NativeProfiledMemMove;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

/**
 * The messages of {@link BulkAccess} for its receivers: managed allocations and foreign buffers.
 * The interop type of a receiver is the class through which its bytes are reached:
 * {@link ManagedAllocation} or, for a foreign buffer, {@link InteropLibrary}.
 */
final class BulkAccessLibrary {

    private BulkAccessLibrary() {
    }

    /**
     * Managed allocations are accepted by type alone; anything else must be a foreign buffer.
     */
    static boolean isAccessible(Object receiver) {
        return receiver instanceof ManagedAllocation || isForeign(receiver);
    }

    /**
     * Asked through the uncached library on every call, whatever the caller's own library state.
     */
    static boolean isForeign(Object receiver) {
        return InteropLibrary.getUncached().hasBufferElements(receiver);
    }

    /**
     * The type lookup runs first, so an unsupported receiver raises before the size helper casts
     * or queries it.
     */
    static long getSize(Object receiver, GetInteropTypeNode interopTypeNode, GetSizeHelper sizeHelper) {
        return sizeHelper.execute(receiver, interopTypeNode.execute(receiver));
    }

    /**
     * The whole fill is done by a single write of a length-sized array, so a length of 0 writes
     * nothing.
     */
    static void memset(Object receiver, long offset, long length, byte value, GetInteropTypeNode interopTypeNode, MemsetHelper memset) {
        memset.execute(receiver, interopTypeNode.execute(receiver), offset, length, value);
    }

    /**
     * The source's bytes are read out in full before any is written, so overlapping ranges of
     * one allocation move correctly.
     */
    static void memmove(Object receiver, long offset, Object source, long otherOffset, long length, MemmoveFromForeignHelper memmove, MemmoveToForeignHelper memmoveToForeign,
                    GetInteropTypeNode sourceInteropTypeNode, GetInteropTypeNode targetInteropTypeNode, BulkAccess targetLib, ConditionProfile conditionProfile, BranchProfile bufferProfile,
                    NativeProfiledMemMove nativeMemMove) {
        // The branches are chosen by which side is native. A native source into a native receiver
        // uses the profiled native copy; offset and otherOffset are not passed there, so the two
        // pointers alone give the addresses.
        if (conditionProfile.profile(source instanceof LLVMNativePointer)) {
            if (receiver instanceof LLVMNativePointer) {
                nativeMemMove.executeNative((LLVMNativePointer) receiver, (LLVMNativePointer) source, length);
            } else {
                // A native source into a managed or foreign receiver: the receiver's library
                // copies from the pointer into itself at offset. otherOffset is not used on this
                // path.
                targetLib.memmoveFromNative(receiver, offset, (LLVMNativePointer) source, length);
            }
        } else if (receiver instanceof LLVMNativePointer) {
            // A managed or foreign source into a native receiver: the roles flip, so the source
            // becomes the receiver of memmoveToNative. offset is not used on this path.
            targetLib.memmoveToNative(source, otherOffset, (LLVMNativePointer) receiver, length);
        } else {
            // Both sides are managed or foreign here. Each lookup raises if its object cannot take
            // part, and the source is checked first.
            Class<?> sourceType = sourceInteropTypeNode.execute(source);
            Class<?> targetType = targetInteropTypeNode.execute(receiver);
            // The branch profile only records that a foreign buffer was seen; the copy below is
            // the same either way.
            if (sourceType == InteropLibrary.class || targetType == InteropLibrary.class) {
                bufferProfile.enter();
            }
            // The read finishes into its array before the write starts. For example, moving 4
            // bytes from offset 0 to offset 2 of one allocation reads bytes 0 to 3 before bytes 2
            // to 5 are overwritten.
            memmoveToForeign.execute(receiver, targetType, offset, memmove.execute(source, sourceType, otherOffset, length));
        }
    }

    /**
     * Reads the receiver's range into an array, then writes it at the pointer's native address in
     * one putByteArray call; the helper node serves as the location for both.
     */
    static void memmoveToNative(Object receiver, long offset, LLVMNativePointer pointer, long length, MemmoveFromForeignHelper memmove, GetInteropTypeNode interopTypeNode) {
        byte[] bytes = memmove.execute(receiver, interopTypeNode.execute(receiver), offset, length);
        ManagedAccessNodes.getMemory(memmove).putByteArray(memmove, pointer.asNative(), bytes);
    }

    static void memmoveFromNative(Object receiver, long offset, LLVMNativePointer pointer, long length, GetInteropTypeNode interopTypeNode, MemmoveToForeignHelper memmove) {
        LLVMMemory memory = ManagedAccessNodes.getMemory(memmove);
        // Length is checked against the int range before any native byte is read.
        byte[] bytes = new byte[Math.toIntExact(length)];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i comes from the pointer's address plus i, so the array index equals the
            // distance from the pointer.
            bytes[i] = memory.getI8(memmove, pointer.asNative() + i);
        }
        // All the native bytes reach the receiver in one helper call, after the whole range has
        // been read.
        memmove.execute(receiver, interopTypeNode.execute(receiver), offset, bytes);
    }

    static void memmoveForeign(Object receiver, long offset, Object target, long otherOffset, long length, GetInteropTypeNode interopTypeNode, MemmoveToForeignHelper memmove) {
        // The same type node looks up both objects, receiver first. The read calls read directly
        // rather than going through a read helper.
        byte[] bytes = read(memmove, receiver, interopTypeNode.execute(receiver), offset, length);
        memmove.execute(target, interopTypeNode.execute(target), otherOffset, bytes);
    }

    /**
     * byteType is part of the message signature but is not used. The accessor keeps the library
     * together with the receiver, offset and target.
     */
    static ManagedAccessNodes.Accessor createAccessor(Object receiver, long offset, Object target, Object byteType, BulkAccess library) {
        return new ManagedAccessNodes.Accessor(library, receiver, offset, target);
    }

    /**
     * Called from the interop-type lookup, so every message that asks for a type rejects
     * unsupported receivers here. The exception carries no location and reports address 0.
     */
    static void prepare(Object receiver) {
        if (!isAccessible(receiver)) {
            throw new NativeAccessException(null, "bulk access to " + receiver.getClass().getName(), 0);
        }
    }

    /**
     * Returns a new array of length bytes taken from offset on. A managed allocation takes one
     * arraycopy from its backing array. A foreign buffer takes one readBufferByte per byte, so a
     * failure part way returns nothing.
     */
    static byte[] read(Node location, Object receiver, Class<?> type, long offset, long length) {
        byte[] bytes = new byte[Math.toIntExact(length)];
        if (type == ManagedAllocation.class) {
            // offset must fit an int, and offset plus length must stay within the backing array,
            // or arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(((ManagedAllocation) receiver).getBytes(location), Math.toIntExact(offset), bytes, 0, bytes.length);
        } else {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = InteropLibrary.getUncached().readBufferByte(receiver, offset + i);
            }
        }
        return bytes;
    }

    /**
     * Mirror of read: writes every byte of the array from offset on, either with one arraycopy
     * into the backing array or with one writeBufferByte per byte. A foreign write that fails part
     * way leaves the earlier bytes already written.
     */
    static void write(Node location, Object receiver, Class<?> type, long offset, byte[] bytes) {
        if (type == ManagedAllocation.class) {
            System.arraycopy(bytes, 0, ((ManagedAllocation) receiver).getBytes(location), Math.toIntExact(offset), bytes.length);
        } else {
            for (int i = 0; i < bytes.length; i++) {
                InteropLibrary.getUncached().writeBufferByte(receiver, offset + i, bytes[i]);
            }
        }
    }

    /**
     * The receiver's interop type; a receiver that cannot take part raises.
     */
    abstract static class GetInteropTypeNode extends Node {

        /**
         * Returns ManagedAllocation.class or InteropLibrary.class. The other helpers compare
         * against these two by identity.
         */
        abstract Class<?> execute(Object receiver);
    }

    abstract static class GetSizeHelper extends Node {

        /**
         * type must be the class that the type node returned for this same receiver, since it
         * decides the cast.
         */
        abstract long execute(Object receiver, Class<?> type);
    }

    abstract static class MemsetHelper extends Node {

        abstract void execute(Object receiver, Class<?> type, long offset, long length, byte value);
    }

    /**
     * Reads bytes out of a receiver.
     */
    abstract static class MemmoveFromForeignHelper extends Node {

        /**
         * The returned array has exactly length bytes.
         */
        abstract byte[] execute(Object receiver, Class<?> type, long offset, long length);
    }

    /**
     * Writes bytes into a receiver.
     */
    abstract static class MemmoveToForeignHelper extends Node {

        /**
         * The array's length is the number of bytes moved.
         */
        abstract void execute(Object receiver, Class<?> type, long offset, byte[] bytes);
    }
}
