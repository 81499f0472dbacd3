// Stand-in for the host module org.graalvm.shadowed.antlr4: the project requires it but uses none of its code.
module org.graalvm.shadowed.antlr4 {
}
