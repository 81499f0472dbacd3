// Stand-in for the host module org.graalvm.polyglot: only the options API.
module org.graalvm.polyglot {
    exports org.graalvm.options;
}
