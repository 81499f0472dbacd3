/*
 * Runtime error for a handle operation requested in managed mode; the caller supplies the location
 * node and the message text.
 */
package com.oracle.truffle.llvm.managed.exceptions;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.runtime.except.LLVMException;

/**
 * A handle operation, which managed mode cannot do.
 */
public final class HandleAllocationException extends LLVMException {

    private static final long serialVersionUID = 1L;

    public HandleAllocationException(Node location, String message) {
        super(location, message);
    }
}
