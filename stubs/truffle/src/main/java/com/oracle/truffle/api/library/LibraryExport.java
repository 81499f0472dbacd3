// Stand-in for the host's library export: makes the cached and uncached libraries of one export.
// Only default exports exist here, so the registry keeps one export for each library class.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LibraryExport<T extends Library> {

    private static final Map<Class<?>, LibraryExport<?>> EXPORTS = new ConcurrentHashMap<>();

    private final Class<? extends T> library;

    protected LibraryExport(Class<? extends T> library, Class<?> receiverClass, boolean isDefaultExport, boolean isAOT, int priority) {
        // Receiver class, flags and priority are ignored; registering another export for the same
        // library replaces this one.
        this.library = library;
    }

    protected abstract Library createCached(Object receiver);

    protected abstract Library createUncached(Object receiver);

    public static void register(Class<?> namespace, LibraryExport<?>... exports) {
        for (LibraryExport<?> export : exports) {
            EXPORTS.put(export.library, export);
        }
    }

    static LibraryExport<?> get(Class<?> library) {
        return EXPORTS.get(library);
    }

    protected static boolean assertAdopted(Node node) {
        return node.getParent() != null;
    }
}
