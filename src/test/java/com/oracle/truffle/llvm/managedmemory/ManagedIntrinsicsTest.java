/*
 * Checks the managed-memory intrinsics by calling them by name through TestHost.call on a language
 * started with --llvm.managed, then inspecting the managed allocations they return through
 * getAllocation. Allocations are checked by size and contents. Native addresses and native-only
 * layouts must be refused with the managed exceptions. Interop buffers must be live views of
 * managed bytes, and the 80-bit long double functions must match java.lang.Math exactly once
 * converted to double. The last test checks which names the managed provider and the language's
 * own provider resolve.
 */
package com.oracle.truffle.llvm.managedmemory;

import static com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes.getAllocation;
import static com.oracle.truffle.llvm.managedmemory.TestHost.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.llvm.managed.exceptions.HandleAllocationException;
import com.oracle.truffle.llvm.managed.exceptions.NativeAccessException;
import com.oracle.truffle.llvm.managed.exceptions.NativeAllocationException;
import com.oracle.truffle.llvm.runtime.LLVMIntrinsicProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.floating.LLVM80BitFloat;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.nio.ReadOnlyBufferException;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

class ManagedIntrinsicsTest {

    /**
     * JUnit Jupiter makes a new test instance per method, so each test starts its own language;
     * create also makes it the language that nodes reach through LLVMLanguage.get.
     */
    private final LLVMLanguage language = LLVMLanguage.create("--llvm.managed");

    @Test
    void allocationIntrinsics() {
        // Every allocator name must give exactly the 24 bytes asked for; the name is the failure
        // message, so a mismatch shows which one broke.
        for (String name : new String[]{"malloc", "default_malloc", "truffle_managed_malloc", "truffle_virtual_malloc"}) {
            assertEquals(24, getAllocation(call(language, name, 24L)).getSize(), name);
        }
        // aligned_alloc takes the alignment first and the size second, so the size is 24, not 16.
        assertEquals(24, getAllocation(call(language, "aligned_alloc", 16L, 24L)).getSize());
        // calloc(3, 4) must give 3 * 4 = 12 bytes, all of them zero.
        assertArrayEquals(new byte[12], getAllocation(call(language, "calloc", 3L, 4L)).getBytes(null));

        Object old = call(language, "malloc", 4L);
        // Marks byte 1 and puts an object at offset 2, so the realloc below can be checked for
        // carrying over both kinds of content.
        getAllocation(old).getBytes(null)[1] = 9;
        getAllocation(old).putObject(null, 2, "kept");
        Object grown = call(language, "realloc", old, 8L);
        // Growing from 4 to 8 bytes keeps byte 1 as 9 and zero-fills the new bytes 4 to 7.
        assertArrayEquals(new byte[]{0, 9, 0, 0, 0, 0, 0, 0}, getAllocation(grown).getBytes(null));
        assertEquals("kept", getAllocation(grown).getObject(null, 2, () -> null));
        // After realloc the old pointer no longer names a live allocation, so freeing it throws.
        assertThrows(NativeAccessException.class, () -> call(language, "free", old));
        // realloc of a null pointer acts as malloc(5).
        assertEquals(5, getAllocation(call(language, "realloc", LLVMNativePointer.createNull(), 5L)).getSize());

        call(language, "free", grown);
        // Freeing null does nothing, while a second free of the same pointer throws.
        call(language, "free", LLVMNativePointer.createNull());
        assertThrows(NativeAccessException.class, () -> call(language, "free", grown));

        Object memptr = call(language, "malloc", 8L);
        // posix_memalign stores the new pointer as an object at offset 0 of memptr, which is why
        // the next line reads it back with getObject.
        assertEquals(0, call(language, "posix_memalign", memptr, 64L, 10L));
        assertEquals(10, getAllocation(getAllocation(memptr).getObject(null, 0, () -> null)).getSize());
        // Alignment 12 is not a power of two and 4 is below the size of a pointer; both are
        // answered with 22, EINVAL on Linux, instead of an allocation.
        assertEquals(22, call(language, "posix_memalign", memptr, 12L, 10L));
        assertEquals(22, call(language, "posix_memalign", memptr, 4L, 10L));
    }

    @Test
    void nativeAllocationIsRefused() {
        // Managed mode refuses to hand out native memory at all.
        assertThrows(NativeAllocationException.class, () -> call(language, "sulong_malloc_native", 8L));
        // 0x40 is a native address with no managed allocation behind it, so free and realloc both
        // refuse it with NativeAccessException.
        assertThrows(NativeAccessException.class, () -> call(language, "free", LLVMNativePointer.create(0x40)));
        assertThrows(NativeAccessException.class, () -> call(language, "realloc", LLVMNativePointer.create(0x40), 8L));
        // Here the native address is the out-pointer, and storing the new allocation through it
        // throws HandleAllocationException instead.
        assertThrows(HandleAllocationException.class, () -> call(language, "posix_memalign", LLVMNativePointer.create(0x40), 64L, 8L));
        // A language whose allowedLayouts option is just N refuses malloc and calloc, which the
        // default managed language serves.
        LLVMLanguage nativeOnly = LLVMLanguage.create("--llvm.managed", "--llvm.allowedLayouts=N");
        assertThrows(NativeAllocationException.class, () -> call(nativeOnly, "malloc", 8L));
        assertThrows(NativeAllocationException.class, () -> call(nativeOnly, "calloc", 2L, 8L));
    }

    @Test
    void polyglotBuffersViewManagedBytes() {
        LLVMManagedPointer memory = (LLVMManagedPointer) call(language, "malloc", 8L);
        InteropLibrary interop = InteropLibrary.getUncached();
        // The buffer starts at memory + 2 and spans 4 bytes, so buffer index 1 is byte 2 + 1 = 3
        // of the allocation; finding the 7 there shows the buffer is a view, not a copy.
        Object buffer = ((LLVMManagedPointer) call(language, "polyglot_from_buffer", memory.increment(2), 4L)).getObject();
        assertEquals(4, interop.getBufferSize(buffer));
        interop.writeBufferByte(buffer, 1, (byte) 7);
        assertEquals(7, getAllocation(memory).getBytes(null)[3]);

        // The const buffer over the same 8 bytes sees the 7 at index 3 but rejects every write.
        Object constBuffer = ((LLVMManagedPointer) call(language, "polyglot_from_const_buffer", memory, 8L)).getObject();
        assertEquals(7, interop.readBufferByte(constBuffer, 3));
        assertThrows(ReadOnlyBufferException.class, () -> interop.writeBufferByte(constBuffer, 0, (byte) 1));
    }

    /**
     * Converts the 80-bit result to double so the assertions compare exact doubles; an intrinsic
     * that returns another type fails here with ClassCastException.
     */
    private double callMath(String name, Object... arguments) {
        return ((LLVM80BitFloat) call(language, name, arguments)).toDoubleValue();
    }

    @Test
    void longDoubleFunctions() {
        Map<String, DoubleUnaryOperator> unary = Map.ofEntries(Map.entry("sqrtl", Math::sqrt), Map.entry("logl", Math::log), Map.entry("log10l", Math::log10),
                        Map.entry("log1pl", Math::log1p), Map.entry("rintl", Math::rint), Map.entry("ceill", Math::ceil), Map.entry("floorl", Math::floor),
                        Map.entry("fabsl", Math::abs), Map.entry("expl", Math::exp), Map.entry("expm1l", Math::expm1), Map.entry("sinl", Math::sin),
                        Map.entry("sinhl", Math::sinh), Map.entry("asinl", Math::asin), Map.entry("cosl", Math::cos), Map.entry("coshl", Math::cosh),
                        Map.entry("acosl", Math::acos), Map.entry("tanl", Math::tan), Map.entry("atanl", Math::atan), Map.entry("tanhl", Math::tanh));
        // At -0.5, sqrtl, logl and log10l give NaN, as do asinl and acosl at 2.5; JUnit's double
        // assertEquals counts NaN as equal to NaN, so those results must be NaN too.
        for (double x : new double[]{-0.5, 0.25, 2.5}) {
            for (Map.Entry<String, DoubleUnaryOperator> function : unary.entrySet()) {
                assertEquals(function.getValue().applyAsDouble(x), callMath(function.getKey(), LLVM80BitFloat.fromDouble(x)), function.getKey());
            }
        }
        // log2l must be exact at powers of two, including 2^29 and 2^-40, and exp2l(3) must be
        // exactly 8.
        assertEquals(3, callMath("log2l", LLVM80BitFloat.fromDouble(8)));
        assertEquals(29, callMath("log2l", LLVM80BitFloat.fromDouble(Math.scalb(1.0, 29))));
        assertEquals(-40, callMath("log2l", LLVM80BitFloat.fromDouble(Math.scalb(1.0, -40))));
        assertEquals(8, callMath("exp2l", LLVM80BitFloat.fromDouble(3)));

        Map<String, DoubleBinaryOperator> binary = Map.of("powl", Math::pow, "atan2l", Math::atan2, "copysignl", Math::copySign);
        for (Map.Entry<String, DoubleBinaryOperator> function : binary.entrySet()) {
            // A second argument of -0.0 tests the sign of zero: pow(2, -0.0) = 1, atan2(2, -0.0) =
            // pi/2 and copySign(2, -0.0) = -2.
            assertEquals(function.getValue().applyAsDouble(2, -0.0), callMath(function.getKey(), LLVM80BitFloat.fromDouble(2), LLVM80BitFloat.fromDouble(-0.0)));
        }
        assertEquals(1024, callMath("powl", LLVM80BitFloat.fromDouble(2), LLVM80BitFloat.fromDouble(10)));
        // fmodl keeps the sign of the dividend: 7.5 mod 2 is 1.5 and -7.5 mod 2 is -1.5.
        assertEquals(1.5, callMath("fmodl", LLVM80BitFloat.fromDouble(7.5), LLVM80BitFloat.fromDouble(2)));
        assertEquals(-1.5, callMath("fmodl", LLVM80BitFloat.fromDouble(-7.5), LLVM80BitFloat.fromDouble(2)));
        // ldexpl takes the exponent as a plain int: 1.5 * 2^4 = 24.
        assertEquals(24, callMath("ldexpl", LLVM80BitFloat.fromDouble(1.5), 4));
    }

    @Test
    void modfStoresTheIntegralPart() {
        Object integral = call(language, "malloc", 16L);
        // modfl(-2.75) returns the fraction -0.75 and stores the integral part, -2, as an
        // LLVM80BitFloat object at offset 0 of the 16-byte allocation.
        assertEquals(-0.75, callMath("modfl", LLVM80BitFloat.fromDouble(-2.75), integral));
        assertEquals(-2, ((LLVM80BitFloat) getAllocation(integral).getObject(null, 0, () -> null)).toDoubleValue());
        // For negative infinity the fraction is -0.0; comparing the raw bits makes the sign of
        // that zero count.
        assertEquals(Double.doubleToLongBits(-0.0), Double.doubleToLongBits(callMath("modfl", LLVM80BitFloat.fromDouble(Double.NEGATIVE_INFINITY), integral)));
        // A native address as the out-pointer is refused rather than written through.
        assertThrows(NativeAccessException.class, () -> call(language, "modfl", LLVM80BitFloat.fromDouble(1), LLVMNativePointer.create(0x40)));
    }

    @Test
    void intrinsicLookup() {
        LLVMIntrinsicProvider managed = new ManagedIntrinsicsProvider(language);
        // Names expected to resolve get one argument, since a factory may read argument entry 1
        // while it builds its node; names expected to give null need none.
        assertNotNull(TestHost.node(managed, "pthread_exit", 0L));
        // The managed provider handles pthread_exit but gives no node for pthread_mutex_lock.
        assertNull(TestHost.node(managed, "pthread_mutex_lock"));

        LLVMIntrinsicProvider threading = language.getCapability(LLVMIntrinsicProvider.class);
        // The language's own provider gives no node for pthread_exit or __sulong_thread_create,
        // both present in the basic table, but does give one for __pthread_mutex_lock.
        assertNull(TestHost.node(threading, "pthread_exit", 0L));
        assertNull(TestHost.node(threading, "__sulong_thread_create"));
        assertNotNull(TestHost.node(threading, "__pthread_mutex_lock", 0L));
    }
}
