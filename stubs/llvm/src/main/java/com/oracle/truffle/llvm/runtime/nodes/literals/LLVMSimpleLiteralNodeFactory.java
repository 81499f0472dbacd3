// Stand-in for the host's generated literal node factories.
package com.oracle.truffle.llvm.runtime.nodes.literals;

import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

public final class LLVMSimpleLiteralNodeFactory {

    private LLVMSimpleLiteralNodeFactory() {
    }

    public static final class LLVMNativePointerLiteralNodeGen extends LLVMSimpleLiteralNode.LLVMNativePointerLiteralNode {

        private LLVMNativePointerLiteralNodeGen(LLVMNativePointer literal) {
            super(literal);
        }

        public static LLVMSimpleLiteralNode.LLVMNativePointerLiteralNode create(LLVMNativePointer literal) {
            return new LLVMNativePointerLiteralNodeGen(literal);
        }
    }
}
