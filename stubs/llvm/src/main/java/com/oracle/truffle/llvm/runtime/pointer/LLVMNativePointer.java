// Stand-in for the host's native pointer: an address in native memory.
package com.oracle.truffle.llvm.runtime.pointer;

public final class LLVMNativePointer {

    private final long address;

    private LLVMNativePointer(long address) {
        this.address = address;
    }

    public static LLVMNativePointer create(long address) {
        return new LLVMNativePointer(address);
    }

    public static LLVMNativePointer createNull() {
        return create(0);
    }

    public long asNative() {
        return address;
    }
}
