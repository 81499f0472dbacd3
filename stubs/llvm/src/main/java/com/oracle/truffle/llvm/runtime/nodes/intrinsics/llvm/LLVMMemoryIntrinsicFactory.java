// Stand-in for the host's generated memory intrinsic nodes: only native malloc, which allocates
// through the memory capability.
package com.oracle.truffle.llvm.runtime.nodes.intrinsics.llvm;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

public final class LLVMMemoryIntrinsicFactory {

    private LLVMMemoryIntrinsicFactory() {
    }

    public static final class LLVMMallocNodeGen extends LLVMExpressionNode {

        @Child private LLVMExpressionNode size;

        private LLVMMallocNodeGen(LLVMExpressionNode size) {
            this.size = size;
        }

        public static LLVMMallocNodeGen create(LLVMExpressionNode size) {
            return new LLVMMallocNodeGen(size);
        }

        @Override
        public Object executeGeneric(VirtualFrame frame) {
            // The size child must yield a boxed Long, or the cast throws ClassCastException.
            return LLVMLanguage.get(this).getCapability(LLVMMemory.class).allocateMemory(this, (long) size.executeGeneric(frame));
        }
    }
}
