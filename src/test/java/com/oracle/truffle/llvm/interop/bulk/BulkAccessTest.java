/*
 * Tests the BulkAccess library on a managed allocation, a ByteBuffer and an unsupported String,
 * running one sequence through both a cached and an uncached instance. It also checks that
 * ServiceLoader finds the eager export provider. Each byte assertion follows from the state the
 * previous step left, so the steps cannot be reordered.
 */
package com.oracle.truffle.llvm.interop.bulk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.provider.EagerExportProvider;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.managed.exceptions.NativeAccessException;
import com.oracle.truffle.llvm.managedmemory.ManagedAllocation;
import com.oracle.truffle.llvm.managedmemory.library.exports.ManagedEagerExportProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.except.LLVMException;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.nio.ByteBuffer;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class BulkAccessTest {

    private static final LibraryFactory<BulkAccess> FACTORY = LibraryFactory.resolve(BulkAccess.class);

    private static ManagedAllocation allocation(int... bytes) {
        // Writes through getBytes, which returns the backing array itself.
        ManagedAllocation allocation = new ManagedAllocation(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            allocation.getBytes(null)[i] = (byte) bytes[i];
        }
        return allocation;
    }

    private static void everyMessage(BulkAccess library) {
        // Managed mode makes the native-pointer messages further down raise NativeAccessException.
        LLVMLanguage.create("--llvm.managed");
        ManagedAllocation managed = allocation(1, 2, 3, 4, 5, 6);
        ByteBuffer buffer = ByteBuffer.wrap(new byte[]{10, 20, 30, 40});
        String other = "text";

        assertTrue(library.isAccessible(managed) && library.isAccessible(buffer));
        assertFalse(library.isAccessible(other) || library.isForeign(managed) || library.isForeign(other));
        assertTrue(library.isForeign(buffer));
        assertEquals(6, library.getSize(managed));
        assertEquals(4, library.getSize(buffer));
        assertThrows(LLVMException.class, () -> library.prepare(other));
        assertThrows(LLVMException.class, () -> library.getSize(other));

        // memmove takes the target first: bytes 0 to 3 {1,2,3,4} land at offset 2, with the
        // overlap handled, giving {1,2,1,2,3,4}.
        library.memmove(managed, 2, managed, 0, 4);
        assertArrayEquals(new byte[]{1, 2, 1, 2, 3, 4}, managed.getBytes(null));
        // The managed allocation at offset 0 receives buffer bytes 1 and 2, {20,30}.
        library.memmove(managed, 0, buffer, 1, 2);
        assertArrayEquals(new byte[]{20, 30, 1, 2, 3, 4}, managed.getBytes(null));
        library.memmove(buffer, 0, managed, 4, 2);
        assertArrayEquals(new byte[]{3, 4, 30, 40}, buffer.array());
        library.memset(buffer, 1, 2, (byte) 9);
        assertArrayEquals(new byte[]{3, 9, 9, 40}, buffer.array());
        library.memset(managed, 3, 2, (byte) 7);
        assertArrayEquals(new byte[]{20, 30, 1, 7, 7, 4}, managed.getBytes(null));
        // memmoveForeign takes the source first: managed bytes 0 and 1 {20,30} go to buffer offset
        // 2.
        library.memmoveForeign(managed, 0, buffer, 2, 2);
        assertArrayEquals(new byte[]{3, 9, 20, 30}, buffer.array());
        // The accessor copies managed bytes 4 and 5 {7,4} to buffer offset 0.
        library.createAccessor(managed, 4, buffer, null).copy(0, 2);
        assertArrayEquals(new byte[]{7, 4, 20, 30}, buffer.array());

        LLVMNativePointer pointer = LLVMNativePointer.create(0x80);
        assertThrows(NativeAccessException.class, () -> library.memmoveToNative(managed, 0, pointer, 2));
        assertThrows(NativeAccessException.class, () -> library.memmoveFromNative(buffer, 0, pointer, 2));
        assertThrows(NativeAccessException.class, () -> library.memmove(managed, 0, pointer, 0, 2));
        assertThrows(NativeAccessException.class, () -> library.memmove(pointer, 0, buffer, 0, 2));
        assertThrows(NativeAccessException.class, () -> library.memmove(pointer, 0, pointer, 0, 2));
        // After free, even a one-byte memset must raise.
        managed.free(null);
        assertThrows(NativeAccessException.class, () -> library.memset(managed, 0, 1, (byte) 0));
    }

    @Test
    void cachedLibrary() {
        Node parent = new Node() {
        };
        // insert adopts the cached library into a parent node before use.
        everyMessage(parent.insert(FACTORY.create(null)));
    }

    @Test
    void uncachedLibrary() {
        everyMessage(FACTORY.getUncached());
    }

    @Test
    void eagerExportProviderNamesTheLibrary() {
        // ServiceLoader requires the caller's module to use the service; addUses declares that at
        // run time.
        BulkAccessTest.class.getModule().addUses(EagerExportProvider.class);
        boolean found = false;
        for (EagerExportProvider provider : ServiceLoader.load(EagerExportProvider.class)) {
            // Passes if any registered provider is the managed one and names BulkAccess.
            found |= provider instanceof ManagedEagerExportProvider && provider.getLibraryClassName().equals(BulkAccess.class.getName());
        }
        assertTrue(found);
    }
}
