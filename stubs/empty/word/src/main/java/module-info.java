// Stand-in for the host module org.graalvm.word: the project requires it but uses none of its code.
module org.graalvm.word {
}
