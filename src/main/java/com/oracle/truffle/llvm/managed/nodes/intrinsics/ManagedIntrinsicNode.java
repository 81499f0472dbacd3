/*
 * Gives every managed intrinsic one executeGeneric. It evaluates the child nodes left to right
 * into a fresh array and passes that array to execute, so subclasses read their values by argument
 * position.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

/**
 * Base of the managed intrinsics: evaluates the argument nodes in order, then computes the result
 * from their values.
 */
public abstract class ManagedIntrinsicNode extends LLVMExpressionNode {

    /**
     * Annotated as children so the nodes are part of the tree. Index i here is index i of the
     * values array.
     */
    @Children private final LLVMExpressionNode[] arguments;

    protected ManagedIntrinsicNode(LLVMExpressionNode... arguments) {
        this.arguments = arguments;
    }

    @Override
    public final Object executeGeneric(VirtualFrame frame) {
        Object[] values = new Object[arguments.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = arguments[i].executeGeneric(frame);
        }
        return execute(values);
    }

    protected abstract Object execute(Object[] values);
}
