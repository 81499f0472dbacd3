// Stand-in for the host's compiler assertions: with no compiler, they always hold.
package com.oracle.truffle.api;

public final class CompilerAsserts {

    private CompilerAsserts() {
    }

    public static void neverPartOfCompilation() {
    }
}
