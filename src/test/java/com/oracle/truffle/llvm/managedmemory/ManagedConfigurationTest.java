/*
 * Checks that managed mode is chosen only by --llvm.managed, and how its options are described,
 * parsed, defaulted and refused. It checks how the allowed-layout list becomes a bit mask, and
 * that managed memory refuses native addresses with a message naming the operation and address.
 * Helpers call LLVMLanguage.create before reading through LLVMContext.get(null), relying on that
 * order.
 */
package com.oracle.truffle.llvm.managedmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.llvm.managed.exceptions.HandleAllocationException;
import com.oracle.truffle.llvm.managed.exceptions.ManagedOptionException;
import com.oracle.truffle.llvm.managed.exceptions.NativeAccessException;
import com.oracle.truffle.llvm.managed.exceptions.NativeAllocationException;
import com.oracle.truffle.llvm.runtime.LLVMContext;
import com.oracle.truffle.llvm.runtime.LLVMIntrinsicProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.memory.LLVMMemory;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import org.graalvm.options.OptionDescriptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ManagedConfigurationTest {

    @Test
    void managedModeIsChosenByItsOption() {
        LLVMLanguage language = LLVMLanguage.create("--llvm.managed");
        assertInstanceOf(ManagedMemory.class, language.getCapability(LLVMMemory.class));
        assertInstanceOf(ThreadingIntrinsicsProvider.class, language.getCapability(LLVMIntrinsicProvider.class));

        // Without --llvm.managed, creation fails with a message that says how to enable managed
        // mode.
        String message = assertThrows(IllegalArgumentException.class, LLVMLanguage::create).getMessage();
        assertTrue(message.contains("managed mode") && message.contains("enabled via --llvm.managed"), message);
    }

    @Test
    void optionsAreDescribedParsedAndReadBack() {
        for (OptionDescriptor descriptor : ManagedOptions.optionDescriptors()) {
            assertFalse(descriptor.getHelp().isEmpty(), descriptor.getName());
        }
        assertEquals(4, ManagedOptions.collectOptionDescriptors().size());
        assertEquals(ManagedOptions.DEAD_POINTER_PROTECTION, ManagedOptions.optionDescriptors().get("llvm.deadPointerProtection").getKey());

        LLVMLanguage language = LLVMLanguage.create("--llvm.managed", "--llvm.deadPointerProtection=MASK", "--llvm.partialPointerConversion=false");
        assertEquals(PointerProtectionMemory.DeadPointerMode.MASK, ManagedOptions.deadPointerMode(language));
        assertFalse(ManagedOptions.isPartialPointerConversion(language));
        // Defaults: ERROR for dead pointers, and partial pointer conversion on.
        language = LLVMLanguage.create("--llvm.managed");
        assertEquals(PointerProtectionMemory.DeadPointerMode.ERROR, ManagedOptions.deadPointerMode(language));
        assertTrue(ManagedOptions.isPartialPointerConversion(language));

        // Parsed options compare by value, so equal arguments give equal results and changing
        // either option changes them.
        assertEquals(parse("--llvm.managed"), parse("--llvm.managed"));
        assertNotEquals(parse("--llvm.managed"), parse("--llvm.managed", "--llvm.deadPointerProtection=MASK"));
        assertNotEquals(parse("--llvm.managed"), parse("--llvm.managed", "--llvm.partialPointerConversion=false"));
    }

    private static Object parse(String... arguments) {
        LLVMLanguage.create(arguments);
        return new ManagedConfigurationFactory().parseOptions(LLVMContext.get(null).getEnv().getOptions());
    }

    @Test
    void badOptionsAreRefused() {
        // The enum value is case-sensitive, so lowercase mask is refused; yes is not accepted for
        // the managed option, and an unknown llvm option is refused.
        assertThrows(IllegalArgumentException.class, () -> LLVMLanguage.create("--llvm.managed", "--llvm.deadPointerProtection=mask"));
        assertThrows(IllegalArgumentException.class, () -> LLVMLanguage.create("--llvm.managed=yes"));
        assertThrows(IllegalArgumentException.class, () -> LLVMLanguage.create("--llvm.unknown"));
    }

    private static int layoutMask(String layouts) {
        LLVMLanguage.create("--llvm.managed", "--llvm.allowedLayouts=" + layouts);
        // Reads the mask for the context that the create call just made.
        return ManagedOptions.allowedLayoutMask(LLVMContext.get(null));
    }

    @Test
    void allowedLayoutMask() {
        // These results make N, GF and OF the bits 1, 2 and 4: GF|OF is 6 and N|OF is 5. Spaces
        // around entries are trimmed.
        assertEquals(6, layoutMask("GF,OF"));
        assertEquals(5, layoutMask(" N , OF"));
        assertEquals(7, layoutMask("ALL"));
        // ALL sets every bit, and an unknown entry after it goes unreported.
        assertEquals(7, layoutMask("ALL,XX"));
        assertEquals("Invalid value specified for llvm.allowedLayouts: XX", assertThrows(ManagedOptionException.class, () -> layoutMask("GF,XX")).getMessage());
        // Entries that are empty after trimming are skipped, and having none left is its own
        // error.
        assertEquals("No value specified for llvm.allowedLayouts", assertThrows(ManagedOptionException.class, () -> layoutMask(" , ")).getMessage());
    }

    private static void assertRefused(String operation, long address, Executable access) {
        String message = assertThrows(NativeAccessException.class, access).getMessage();
        // The address appears as lowercase hex without padding, for example 0x1f0.
        assertTrue(message.contains(operation + " at 0x" + Long.toHexString(address)), message);
    }

    @Test
    void managedMemoryRefusesNativeMemory() {
        ManagedMemory memory = (ManagedMemory) LLVMLanguage.create("--llvm.managed").getCapability(LLVMMemory.class);
        LLVMNativePointer pointer = LLVMNativePointer.create(0x1f0);
        assertRefused("load i32", 0x10, () -> memory.getI32(null, 0x10));
        assertRefused("load fp80", 0x1f0, () -> memory.get80BitFloat(null, pointer));
        assertRefused("store i64", 0x20, () -> memory.putI64(null, 0x20, 1));
        assertRefused("store pointer", 0x28, () -> memory.putPointer(null, 0x28, 1));
        assertRefused("cmpxchg i16", 0x1f0, () -> memory.compareAndSwapI16(null, pointer, (short) 0, (short) 1));
        // getAndAddI64 is reported under its load.
        assertRefused("load i64", 0x1f0, () -> memory.getAndAddI64(null, pointer, 1));
        assertRefused("memset", 0x1f0, () -> memory.memset(null, pointer, 4, (byte) 0));
        // The message names the first address argument.
        assertRefused("memmove/memcpy", 0x30, () -> memory.copyMemory(null, 0x30, 0x40, 4));
        assertRefused("free", 0x50, () -> memory.free(null, 0x50));
        assertRefused("realloc", 0x1f0, () -> memory.reallocateMemory(null, pointer, 8));
        // Allocation is refused with its own exception rather than NativeAccessException.
        assertThrows(NativeAllocationException.class, () -> memory.allocateMemory(null, 8));

        LLVMMemory.HandleContainer handles = memory.createHandleContainer(false, null);
        // Handles are unavailable: allocating or freeing one throws, dereferencing one reports the
        // address, and supportsHandles is false.
        assertThrows(HandleAllocationException.class, () -> handles.allocate(null, "value"));
        assertThrows(HandleAllocationException.class, () -> handles.free(null, 0x60));
        assertRefused("deref handle", 0x60, () -> handles.getValue(null, 0x60));
        assertFalse(handles.isHandle(0x60));
        assertFalse(memory.supportsHandles());
        assertEquals(1024, memory.getPageSize());
    }
}
