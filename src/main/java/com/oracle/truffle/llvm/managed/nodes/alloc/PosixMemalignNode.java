/*
 * Implements posix_memalign for managed mode. It checks the alignment, then stores the result of
 * ManagedMallocNode.allocate at memptr. It returns an errno-style int: EINVAL for a rejected
 * alignment and 0 after the store.
 */
package com.oracle.truffle.llvm.managed.nodes.alloc;

import com.oracle.truffle.llvm.managed.nodes.intrinsics.ManagedIntrinsicNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

/**
 * posix_memalign(memptr, alignment, size): stores a new allocation at memptr. Managed
 * allocations have no address, so any valid alignment holds.
 */
public final class PosixMemalignNode extends ManagedIntrinsicNode {

    private static final int EINVAL = 22;

    private PosixMemalignNode(LLVMExpressionNode memptr, LLVMExpressionNode alignment, LLVMExpressionNode size) {
        super(memptr, alignment, size);
    }

    public static PosixMemalignNode create(LLVMExpressionNode memptr, LLVMExpressionNode alignment, LLVMExpressionNode size) {
        return new PosixMemalignNode(memptr, alignment, size);
    }

    @Override
    protected Object execute(Object[] values) {
        // For example, 16 has one bit set and is a multiple of 8, so it passes. 4 is a power of
        // two but not a multiple of 8, and 24 is a multiple of 8 with two bits set, so both return
        // EINVAL without writing memptr.
        long alignment = (long) values[1];
        // a valid alignment is a power of two and a multiple of the pointer size
        if (Long.bitCount(alignment) != 1 || alignment % 8 != 0) {
            return EINVAL;
        }
        // memptr is written only after the alignment passes, and the size argument is unboxed as a
        // long.
        ManagedAccessNodes.writeObject(this, values[0], ManagedMallocNode.allocate(this, (long) values[2]));
        return 0;
    }
}
