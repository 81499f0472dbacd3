// Stand-in for the host module org.graalvm.llvm.api: the project requires it but uses none of its code.
module org.graalvm.llvm.api {
}
