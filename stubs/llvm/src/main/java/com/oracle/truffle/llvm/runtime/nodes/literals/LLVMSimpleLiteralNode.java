// Stand-in for the host's literal nodes: a node that answers a constant value.
package com.oracle.truffle.llvm.runtime.nodes.literals;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

public class LLVMSimpleLiteralNode extends LLVMExpressionNode {

    private final Object literal;

    public LLVMSimpleLiteralNode(Object literal) {
        this.literal = literal;
    }

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        return literal;
    }

    public static class LLVMNativePointerLiteralNode extends LLVMSimpleLiteralNode {

        LLVMNativePointerLiteralNode(LLVMNativePointer literal) {
            super(literal);
        }
    }
}
