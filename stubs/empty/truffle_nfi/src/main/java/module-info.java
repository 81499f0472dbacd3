// Stand-in for the host module com.oracle.truffle.truffle_nfi: the project requires it but uses none of its code.
module com.oracle.truffle.truffle_nfi {
}
