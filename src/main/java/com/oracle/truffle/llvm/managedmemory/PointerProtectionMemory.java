/*
 * Base for LLVM memory implementations that carry a dead-pointer mode and a keep-alive flag, both
 * fixed at construction. ManagedOptions reads both back through the language capability.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;

public abstract class PointerProtectionMemory extends LLVMMemory {
    public enum DeadPointerMode {
        NONE,
        MASK,
        ERROR;

        public static DeadPointerMode parse(String value) {
            // Expects the exact constant name; any other string makes Enum.valueOf throw
            // IllegalArgumentException.
            return Enum.valueOf(DeadPointerMode.class, value);
        }
    }

    private final DeadPointerMode mode;
    private final boolean keepAlive;

    protected PointerProtectionMemory(DeadPointerMode mode, boolean keepAlive) {
        this.mode = mode;
        this.keepAlive = keepAlive;
    }

    public final DeadPointerMode getMode() {
        return this.mode;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }
}
