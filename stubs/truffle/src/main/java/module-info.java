// Stand-in for the host module org.graalvm.truffle: the node framework parts the project calls.
module org.graalvm.truffle {
    requires transitive org.graalvm.polyglot;

    exports com.oracle.truffle.api;
    exports com.oracle.truffle.api.dsl;
    exports com.oracle.truffle.api.frame;
    exports com.oracle.truffle.api.interop;
    exports com.oracle.truffle.api.library;
    exports com.oracle.truffle.api.library.provider;
    exports com.oracle.truffle.api.nodes;
    exports com.oracle.truffle.api.profiles;

    uses com.oracle.truffle.api.library.provider.EagerExportProvider;
}
