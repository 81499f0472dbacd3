// Stand-in for the host's error in building a program's nodes.
package com.oracle.truffle.llvm.runtime.except;

public final class LLVMParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LLVMParserException(String message) {
        super(message);
    }
}
