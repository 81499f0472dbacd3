// Stand-in for the host's eager export service: names a library and registers its exports when
// asked.
package com.oracle.truffle.api.library.provider;

public interface EagerExportProvider {

    String getLibraryClassName();

    void ensureRegistered();
}
