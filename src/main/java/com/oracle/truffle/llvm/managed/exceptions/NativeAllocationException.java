/*
 * Runtime error for a native allocation requested in managed mode; the caller supplies the
 * location node and the message text.
 */
package com.oracle.truffle.llvm.managed.exceptions;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.runtime.except.LLVMException;

/**
 * An allocation of native memory, which managed mode cannot do.
 */
public final class NativeAllocationException extends LLVMException {

    private static final long serialVersionUID = 1L;

    public NativeAllocationException(Node location, String message) {
        super(location, message);
    }
}
