/*
 * Supplies the concrete helper nodes that BulkAccessLibrary's bodies take as parameters. Each node
 * is a thin wrapper over prepare or over BulkAccessLibrary's read and write. Each factory's create
 * always makes a new node, while getUncached returns one static instance built when the factory
 * class initialises. The node classes declare no fields of their own. The type node is the one
 * place receivers are checked, and its result is the class every other helper branches on.
 */
package com.oracle.truffle.llvm.interop.bulk;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.llvm.managedmemory.ManagedAllocation;

import java.util.Arrays;

/**
 * The helper nodes of {@link BulkAccessLibrary} and their factories: create() makes a node for a
 * cached library, getUncached() answers the one node that the uncached library shares.
 */
final class InteropNodes {

    private InteropNodes() {
    }

    /**
     * prepare runs before the type is chosen, so a receiver that is neither a managed allocation
     * nor a buffer raises NativeAccessException instead of getting a type.
     */
    private static final class InteropTypeNode extends BulkAccessLibrary.GetInteropTypeNode {

        @Override
        Class<?> execute(Object receiver) {
            BulkAccessLibrary.prepare(receiver);
            // Anything that passed prepare and is not a ManagedAllocation is treated as a foreign
            // buffer.
            return receiver instanceof ManagedAllocation ? ManagedAllocation.class : InteropLibrary.class;
        }
    }

    private static final class GetSizeHelperNode extends BulkAccessLibrary.GetSizeHelper {

        @Override
        long execute(Object receiver, Class<?> type) {
            // A managed allocation reports its own size; a foreign buffer's size comes from the
            // uncached interop library.
            return type == ManagedAllocation.class ? ((ManagedAllocation) receiver).getSize() : InteropLibrary.getUncached().getBufferSize(receiver);
        }
    }

    private static final class MemsetHelperNode extends BulkAccessLibrary.MemsetHelper {

        @Override
        void execute(Object receiver, Class<?> type, long offset, long length, byte value) {
            // The fill goes through a full-sized array. For example, a memset of 1000 bytes with
            // value 7 builds 1000 sevens and writes them in one write call.
            byte[] bytes = new byte[Math.toIntExact(length)];
            Arrays.fill(bytes, value);
            BulkAccessLibrary.write(this, receiver, type, offset, bytes);
        }
    }

    private static final class MemmoveFromForeignHelperNode extends BulkAccessLibrary.MemmoveFromForeignHelper {

        @Override
        byte[] execute(Object receiver, Class<?> type, long offset, long length) {
            // The node itself is passed as the location for the read.
            return BulkAccessLibrary.read(this, receiver, type, offset, length);
        }
    }

    private static final class MemmoveToForeignHelperNode extends BulkAccessLibrary.MemmoveToForeignHelper {

        @Override
        void execute(Object receiver, Class<?> type, long offset, byte[] bytes) {
            BulkAccessLibrary.write(this, receiver, type, offset, bytes);
        }
    }

    /**
     * All five factories follow the same pattern: UNCACHED is created once and returned on every
     * getUncached call, while create returns a new node each time.
     */
    static final class InteropTypeNodeFactory {

        private static final InteropTypeNode UNCACHED = new InteropTypeNode();

        static BulkAccessLibrary.GetInteropTypeNode create() {
            return new InteropTypeNode();
        }

        static BulkAccessLibrary.GetInteropTypeNode getUncached() {
            return UNCACHED;
        }
    }

    static final class GetSizeHelperFactory {

        private static final GetSizeHelperNode UNCACHED = new GetSizeHelperNode();

        static BulkAccessLibrary.GetSizeHelper create() {
            return new GetSizeHelperNode();
        }

        static BulkAccessLibrary.GetSizeHelper getUncached() {
            return UNCACHED;
        }
    }

    static final class MemsetHelperFactory {

        private static final MemsetHelperNode UNCACHED = new MemsetHelperNode();

        static BulkAccessLibrary.MemsetHelper create() {
            return new MemsetHelperNode();
        }

        static BulkAccessLibrary.MemsetHelper getUncached() {
            return UNCACHED;
        }
    }

    static final class MemmoveFromForeignHelperFactory {

        private static final MemmoveFromForeignHelperNode UNCACHED = new MemmoveFromForeignHelperNode();

        static BulkAccessLibrary.MemmoveFromForeignHelper create() {
            return new MemmoveFromForeignHelperNode();
        }

        static BulkAccessLibrary.MemmoveFromForeignHelper getUncached() {
            return UNCACHED;
        }
    }

    static final class MemmoveToForeignHelperFactory {

        private static final MemmoveToForeignHelperNode UNCACHED = new MemmoveToForeignHelperNode();

        static BulkAccessLibrary.MemmoveToForeignHelper create() {
            return new MemmoveToForeignHelperNode();
        }

        static BulkAccessLibrary.MemmoveToForeignHelper getUncached() {
            return UNCACHED;
        }
    }
}
