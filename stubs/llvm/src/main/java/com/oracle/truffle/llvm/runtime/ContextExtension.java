// Stand-in for the host's context extensions; the project only passes the registry on.
package com.oracle.truffle.llvm.runtime;

public interface ContextExtension {

    final class Registry {
    }
}
