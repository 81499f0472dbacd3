// Stand-in for the host's arbitrary-width integer; the project only reads its width.
package com.oracle.truffle.llvm.runtime;

public abstract class LLVMIVarBit {

    public abstract int getBitSize();
}
