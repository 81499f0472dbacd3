// Stand-in for the host module org.graalvm.collections: the project requires it but uses none of its code.
module org.graalvm.collections {
}
