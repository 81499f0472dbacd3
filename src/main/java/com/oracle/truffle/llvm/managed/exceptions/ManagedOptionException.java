/*
 * Runtime error for an invalid managed-mode option value; the caller gives the message and the
 * location node is always null.
 */
package com.oracle.truffle.llvm.managed.exceptions;

import com.oracle.truffle.llvm.runtime.except.LLVMException;

/**
 * An invalid value of a managed-mode option.
 */
public final class ManagedOptionException extends LLVMException {

    private static final long serialVersionUID = 1L;

    public ManagedOptionException(String message) {
        super(null, message);
    }
}
