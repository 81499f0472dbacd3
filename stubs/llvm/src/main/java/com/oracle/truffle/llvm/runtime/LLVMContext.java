// Stand-in for the host's context: the environment of the started language.
package com.oracle.truffle.llvm.runtime;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.nodes.Node;

public final class LLVMContext {

    private final TruffleLanguage.Env env;

    LLVMContext(TruffleLanguage.Env env) {
        this.env = env;
    }

    public static LLVMContext get(Node node) {
        return LLVMLanguage.get(node).getContext();
    }

    public TruffleLanguage.Env getEnv() {
        return env;
    }
}
