/**
 * Declares the managed LLVM module with its transitive dependencies and two service providers.
 * These are an eager export provider and ManagedConfigurationFactory, which a ServiceLoader lookup
 * of ConfigurationFactory can find.
 */
module org.graalvm.llvm.managed {
    requires transitive com.oracle.truffle.truffle_nfi;
    requires java.logging;
    requires java.management;
    requires jdk.unsupported;
    requires transitive org.graalvm.collections;
    requires transitive org.graalvm.llvm;
    requires transitive org.graalvm.llvm.api;
    requires transitive org.graalvm.llvm_community;
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.polyglot;
    requires transitive org.graalvm.shadowed.antlr4;
    requires transitive org.graalvm.truffle;
    requires transitive org.graalvm.word;

    provides com.oracle.truffle.api.library.provider.EagerExportProvider with
        com.oracle.truffle.llvm.managedmemory.library.exports.ManagedEagerExportProvider;
    // Without this entry, ManagedConfigurationFactory could not be found through the module's
    // service loading.
    provides com.oracle.truffle.llvm.runtime.config.ConfigurationFactory with
            com.oracle.truffle.llvm.managedmemory.ManagedConfigurationFactory;
}
