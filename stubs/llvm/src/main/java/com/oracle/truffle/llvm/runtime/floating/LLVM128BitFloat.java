// Stand-in for the host's 128-bit float; the project only names the type.
package com.oracle.truffle.llvm.runtime.floating;

public final class LLVM128BitFloat {
}
