// Stand-in for the host module org.graalvm.llvm_community: the project requires it but uses none of its code.
module org.graalvm.llvm_community {
}
