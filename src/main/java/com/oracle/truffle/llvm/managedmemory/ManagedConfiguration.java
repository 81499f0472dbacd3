/*
 * Assembles managed mode's capabilities from the parsed options. These are one ManagedMemory built
 * from the dead-pointer mode and the partial-pointer-conversion setting, and a
 * ThreadingIntrinsicsProvider for the language. getCapability hands them out by requested class.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.llvm.runtime.ContextExtension;
import com.oracle.truffle.llvm.runtime.LLVMIntrinsicProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.config.Configuration;
import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;

/**
 * Configuration of managed mode: managed memory, and the managed intrinsics with the threading
 * ones.
 */
public final class ManagedConfiguration implements Configuration {

    private final ManagedMemory memory;
    private final ThreadingIntrinsicsProvider intrinsicProvider;

    ManagedConfiguration(LLVMLanguage language, ContextExtension.Registry registry, ManagedConfigurationFactory.ManagedLanguageOptions options) {
        this.memory = new ManagedMemory(options.deadPointerMode, options.partialPointerConversion);
        this.intrinsicProvider = new ThreadingIntrinsicsProvider(language);
    }

    @Override
    public <C> C getCapability(Class<C> type) {
        // The same ManagedMemory object answers both memory interfaces.
        if (type == LLVMMemory.class || type == PointerProtectionMemory.class) {
            return type.cast(memory);
        } else if (type == LLVMIntrinsicProvider.class) {
            return type.cast(intrinsicProvider);
        }
        // Every other capability is absent in managed mode.
        return null;
    }
}
