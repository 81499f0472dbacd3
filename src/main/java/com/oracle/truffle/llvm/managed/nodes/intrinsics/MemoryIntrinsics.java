/*
 * Implements calloc, realloc and free for managed mode on top of ManagedMallocNode.allocate and
 * the ManagedAllocation operations reached through ManagedAccessNodes. Native pointers are not
 * handled here; they are passed on to the LLVMMemory returned by ManagedAccessNodes.getMemory.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics;

import com.oracle.truffle.llvm.managed.nodes.alloc.ManagedMallocNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.managedmemory.ManagedAllocation;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

/**
 * calloc, realloc and free on managed memory.
 */
public final class MemoryIntrinsics {

    private MemoryIntrinsics() {
    }

    public static final class Calloc extends ManagedIntrinsicNode {

        private Calloc(LLVMExpressionNode count, LLVMExpressionNode size) {
            super(count, size);
        }

        public static Calloc create(LLVMExpressionNode count, LLVMExpressionNode size) {
            return new Calloc(count, size);
        }

        /**
         * The byte count is count times size in 64-bit arithmetic, so calloc(4, 8) asks allocate
         * for 32 bytes.
         */
        @Override
        protected Object execute(Object[] values) {
            // managed allocations are zeroed when they are made
            return ManagedMallocNode.allocate(this, (long) values[0] * (long) values[1]);
        }
    }

    public static final class Realloc extends ManagedIntrinsicNode {

        private Realloc(LLVMExpressionNode pointer, LLVMExpressionNode size) {
            super(pointer, size);
        }

        public static Realloc create(LLVMExpressionNode pointer, LLVMExpressionNode size) {
            return new Realloc(pointer, size);
        }

        @Override
        protected Object execute(Object[] values) {
            long size = (long) values[1];
            // A null pointer becomes a plain allocation of the new size. A native pointer goes to
            // the memory capability's reallocateMemory.
            if (ManagedAccessNodes.isNull(values[0])) {
                return ManagedMallocNode.allocate(this, size);
            } else if (values[0] instanceof LLVMNativePointer) {
                return ManagedAccessNodes.getMemory(this).reallocateMemory(this, (LLVMNativePointer) values[0], size);
            }
            // The new allocation exists before the old one is freed, so copyTo can still read the
            // old bytes. The old allocation is released only after its contents have reached the
            // new one.
            Object result = ManagedMallocNode.allocate(this, size);
            ManagedAllocation old = ManagedAccessNodes.getAllocation(values[0]);
            old.copyTo(this, ManagedAccessNodes.getAllocation(result));
            old.free(this);
            return result;
        }
    }

    public static final class Free extends ManagedIntrinsicNode {

        private Free(LLVMExpressionNode pointer) {
            super(pointer);
        }

        public static Free create(LLVMExpressionNode pointer) {
            return new Free(pointer);
        }

        @Override
        protected Object execute(Object[] values) {
            // A null native pointer is ignored, as C's free allows. Other native pointers go to
            // the memory capability. Anything else is taken as a managed pointer, and its
            // allocation is freed.
            if (values[0] instanceof LLVMNativePointer) {
                if (!ManagedAccessNodes.isNull(values[0])) {
                    ManagedAccessNodes.getMemory(this).free(this, ((LLVMNativePointer) values[0]).asNative());
                }
            } else {
                ManagedAccessNodes.getAllocation(values[0]).free(this);
            }
            // free has no result, so the node yields null.
            return null;
        }
    }
}
