// Stand-in for the host's base of the errors that a running program raises.
package com.oracle.truffle.llvm.runtime.except;

import com.oracle.truffle.api.nodes.Node;

public abstract class LLVMException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected LLVMException(Node location, String message) {
        // Location is dropped in this stub; the host's exception keeps the node it is given.
        super(message);
    }
}
