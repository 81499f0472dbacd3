// Stand-in for the host module org.graalvm.nativeimage: the project requires it but uses none of its code.
module org.graalvm.nativeimage {
}
