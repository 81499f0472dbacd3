// Stand-in for the host's node factory; the project only passes it on.
package com.oracle.truffle.llvm.runtime;

public interface NodeFactory {
}
