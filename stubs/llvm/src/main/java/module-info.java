// Stand-in for the host module org.graalvm.llvm: the runtime parts the project calls, the host's
// part that loads the plug-in (LLVMLanguage), and the example launcher.
module org.graalvm.llvm {
    requires transitive org.graalvm.truffle;

    exports com.oracle.truffle.llvm.parser.factories;
    exports com.oracle.truffle.llvm.runtime;
    exports com.oracle.truffle.llvm.runtime.config;
    exports com.oracle.truffle.llvm.runtime.except;
    exports com.oracle.truffle.llvm.runtime.floating;
    exports com.oracle.truffle.llvm.runtime.memory;
    exports com.oracle.truffle.llvm.runtime.nodes.api;
    exports com.oracle.truffle.llvm.runtime.nodes.intrinsics.llvm;
    exports com.oracle.truffle.llvm.runtime.nodes.literals;
    exports com.oracle.truffle.llvm.runtime.nodes.memory;
    exports com.oracle.truffle.llvm.runtime.pointer;

    uses com.oracle.truffle.llvm.runtime.config.ConfigurationFactory;
}
