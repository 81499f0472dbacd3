/*
 * Implements __clone for managed mode by running fn on a new Java thread. fn must be a managed
 * pointer whose object is a CallTarget, and arg is passed as its only argument. The return value
 * is the thread's id, narrowed to int.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;

/**
 * __clone(fn, stack, flags, arg, ptid, tls, ctid): starts a thread that calls fn(arg) and returns
 * its id. Managed threads bring their own stack, so the other arguments are not used.
 */
public final class CloneNode extends ManagedIntrinsicNode {

    private CloneNode(LLVMExpressionNode... arguments) {
        super(arguments);
    }

    public static CloneNode create(LLVMExpressionNode fn, LLVMExpressionNode stack, LLVMExpressionNode flags, LLVMExpressionNode arg, LLVMExpressionNode ptid,
                    LLVMExpressionNode tls, LLVMExpressionNode ctid) {
        return new CloneNode(fn, stack, flags, arg, ptid, tls, ctid);
    }

    @Override
    protected Object execute(Object[] values) {
        CallTarget function = (CallTarget) ((LLVMManagedPointer) values[0]).getObject();
        Object argument = values[3];
        // The thread starts at once, and nothing here waits for it or keeps a reference to it. The
        // call target's result is dropped.
        Thread thread = new Thread(() -> function.call(argument));
        thread.start();
        return (int) thread.getId();
    }
}
