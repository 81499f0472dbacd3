// Stand-in for the host's configuration: answers the capabilities that the host uses.
package com.oracle.truffle.llvm.runtime.config;

public interface Configuration {

    <C> C getCapability(Class<C> type);
}
