// Stand-in for the host's compiler directives: with no compiler, they mark code and do nothing.
package com.oracle.truffle.api;

public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    public static void transferToInterpreterAndInvalidate() {
    }

    public @interface TruffleBoundary {
    }

    public @interface CompilationFinal {
    }
}
