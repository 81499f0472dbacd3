// Stand-in for the host's generated native memmove node.
package com.oracle.truffle.llvm.runtime.nodes.memory;

public final class NativeProfiledMemMoveNodeGen extends NativeProfiledMemMove {

    private static final NativeProfiledMemMoveNodeGen UNCACHED = new NativeProfiledMemMoveNodeGen();

    private NativeProfiledMemMoveNodeGen() {
    }

    public static NativeProfiledMemMove create() {
        return new NativeProfiledMemMoveNodeGen();
    }

    public static NativeProfiledMemMove getUncached() {
        return UNCACHED;
    }
}
