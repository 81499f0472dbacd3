// Stand-in for the host's library factory. Resolving is lazy: on first use it asks each
// EagerExportProvider that names the library to register its exports, then uses the registered
// one. With only default exports and a dynamic dispatch that answers null for every receiver, a
// dispatched or uncached library is the default export's cached or uncached one.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.library.provider.EagerExportProvider;

import java.util.ServiceLoader;

public final class LibraryFactory<T extends Library> {

    static {
        LibraryExport.register(DynamicDispatchLibrary.class, DynamicDispatchLibrary.EXPORT);
    }

    private final Class<T> library;
    private volatile LibraryExport<?> export;

    private LibraryFactory(Class<T> library) {
        this.library = library;
    }

    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        return new LibraryFactory<>(library);
    }

    public T create(Object receiver) {
        return library.cast(getExport().createCached(receiver));
    }

    /**
     * The limit is ignored; the host caches up to that many receiver-specific libraries.
     */
    public T createDispatched(int limit) {
        return create(null);
    }

    public T getUncached(Object receiver) {
        return library.cast(getExport().createUncached(receiver));
    }

    public T getUncached() {
        return getUncached(null);
    }

    private LibraryExport<?> getExport() {
        if (export == null) {
            for (EagerExportProvider provider : ServiceLoader.load(EagerExportProvider.class)) {
                if (provider.getLibraryClassName().equals(library.getName())) {
                    provider.ensureRegistered();
                }
            }
            export = LibraryExport.get(library);
            if (export == null) {
                throw new IllegalStateException("No export is registered for " + library.getName());
            }
        }
        return export;
    }
}
