// Stand-in for the host's native memmove: copies between native addresses through the memory
// capability.
package com.oracle.truffle.llvm.runtime.nodes.memory;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

public abstract class NativeProfiledMemMove extends Node {

    public void executeNative(LLVMNativePointer target, LLVMNativePointer source, long length) {
        // No profiling here; the copy goes straight to copyMemory.
        LLVMLanguage.get(this).getCapability(LLVMMemory.class).copyMemory(this, source.asNative(), target.asNative(), length);
    }
}
