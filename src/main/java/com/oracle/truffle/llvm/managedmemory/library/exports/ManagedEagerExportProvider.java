/*
 * Names the library class it serves, and registers the generated bulk-access export by loading and
 * initialising that class, whose initialiser performs the registration.
 */
package com.oracle.truffle.llvm.managedmemory.library.exports;

import com.oracle.truffle.api.library.provider.EagerExportProvider;
import com.oracle.truffle.llvm.interop.bulk.BulkAccess;

/**
 * Registers the default export of the bulk access library before the library is first used: the
 * generated export registers itself when its class is initialised.
 */
public final class ManagedEagerExportProvider implements EagerExportProvider {

    private static final String BULK_ACCESS_EXPORT = "com.oracle.truffle.llvm.interop.bulk.BulkAccessLibraryGen";

    @Override
    public String getLibraryClassName() {
        return BulkAccess.class.getName();
    }

    @Override
    public void ensureRegistered() {
        try {
            // true forces initialisation, because loading the class alone would register nothing.
            Class.forName(BULK_ACCESS_EXPORT, true, ManagedEagerExportProvider.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // A missing generated class is reported as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
