/*
 * Implements malloc for managed mode. It also provides allocate, the shared entry point that
 * calloc, realloc and posix_memalign call as well. allocate reads the allowed object layouts from
 * the current context. It then either wraps a new ManagedAllocation in a managed pointer or calls
 * the memory capability's allocateMemory.
 */
package com.oracle.truffle.llvm.managed.nodes.alloc;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.ManagedIntrinsicNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.managedmemory.ManagedAllocation;
import com.oracle.truffle.llvm.managedmemory.ManagedOptions;
import com.oracle.truffle.llvm.runtime.LLVMContext;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;

/**
 * malloc in managed mode: a managed pointer to a new zeroed allocation of the given size.
 */
public final class ManagedMallocNode extends ManagedIntrinsicNode {

    /**
     * Bit mask of the two fallback layouts. Any overlap with the allowed mask lets managed
     * allocations be made.
     */
    private static final int FALLBACK_LAYOUTS = ManagedOptions.ObjectLayout.GenericFallback.getBit() | ManagedOptions.ObjectLayout.OptimizedFallback.getBit();

    private ManagedMallocNode(LLVMExpressionNode size) {
        super(size);
    }

    public static ManagedMallocNode create(LLVMExpressionNode size) {
        return new ManagedMallocNode(size);
    }

    @Override
    protected Object execute(Object[] values) {
        // The size argument must evaluate to a boxed long, or the cast throws ClassCastException.
        return allocate(this, (long) values[0]);
    }

    /**
     * Managed objects take one of the fallback layouts; where the allowed layouts hold neither,
     * the allocation goes to the memory capability, which refuses it in managed mode.
     */
    public static Object allocate(Node location, long size) {
        // The layout mask is read from the current context on every call, not cached in the node.
        if ((ManagedOptions.allowedLayoutMask(LLVMContext.get(location)) & FALLBACK_LAYOUTS) == 0) {
            return ManagedAccessNodes.getMemory(location).allocateMemory(location, size);
        }
        return LLVMManagedPointer.create(new ManagedAllocation(size));
    }
}
