// Stand-in for the host's dynamic dispatch library: no receiver names a dispatch class, so every
// receiver goes to the default exports.
package com.oracle.truffle.api.library;

public final class DynamicDispatchLibrary extends Library {

    static final LibraryExport<DynamicDispatchLibrary> EXPORT = new LibraryExport<>(DynamicDispatchLibrary.class, Object.class, true, false, 0) {

        @Override
        protected Library createCached(Object receiver) {
            return new DynamicDispatchLibrary();
        }

        @Override
        protected Library createUncached(Object receiver) {
            return new DynamicDispatchLibrary();
        }
    };

    @Override
    public boolean accepts(Object receiver) {
        return true;
    }

    public Class<?> dispatch(Object receiver) {
        return null;
    }

    public Object cast(Object receiver) {
        return receiver;
    }
}
