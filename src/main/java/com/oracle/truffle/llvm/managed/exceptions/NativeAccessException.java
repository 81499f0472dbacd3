/*
 * Runtime error for a memory access that managed mode refuses. The message names the operation and
 * the address in hex; for example, operation load at 4096 ends in "load at 0x1000.".
 */
package com.oracle.truffle.llvm.managed.exceptions;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.runtime.except.LLVMException;

/**
 * A memory access that managed mode cannot do, such as any access to native memory.
 */
public final class NativeAccessException extends LLVMException {

    private static final long serialVersionUID = 1L;

    public NativeAccessException(Node location, String operation, long address) {
        super(location, String.format("Invalid memory access in managed mode: %s at 0x%x.", operation, address));
    }
}
