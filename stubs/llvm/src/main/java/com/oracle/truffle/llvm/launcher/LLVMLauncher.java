// Stand-in for the host's launcher, as the example: starts the host with the options on the
// command line and, in managed mode, calls a few intrinsics through the configuration's intrinsic
// provider, printing each result or error.
package com.oracle.truffle.llvm.launcher;

import com.oracle.truffle.llvm.runtime.LLVMIntrinsicProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.except.LLVMException;
import com.oracle.truffle.llvm.runtime.floating.LLVM80BitFloat;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.nodes.literals.LLVMSimpleLiteralNode;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.util.ArrayList;
import java.util.List;

public final class LLVMLauncher {

    private LLVMLauncher() {
    }

    /**
     * Takes only option strings and runs a fixed list of intrinsic calls, unlike the GraalVM LLVM
     * launcher, which runs the bitcode program named on its command line.
     */
    public static void main(String[] args) {
        LLVMLanguage language;
        try {
            language = LLVMLanguage.create(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        LLVMIntrinsicProvider intrinsics = language.getCapability(LLVMIntrinsicProvider.class);
        try {
            Object memory = call(intrinsics, "malloc", 16L);
            System.out.println("malloc(16) = " + memory);
            System.out.println("sqrtl(2) = " + call(intrinsics, "sqrtl", LLVM80BitFloat.fromDouble(2)));
            System.out.println("pthread_mutex_lock = " + call(intrinsics, "pthread_mutex_lock", memory));
            System.out.println("pthread_mutex_unlock = " + call(intrinsics, "pthread_mutex_unlock", memory));
            System.out.print("free(0x1000) = ");
            System.out.println(call(intrinsics, "free", LLVMNativePointer.create(0x1000)));
        } catch (LLVMException e) {
            System.out.println("error: " + e.getMessage());
        }
    }

    private static Object call(LLVMIntrinsicProvider intrinsics, String name, Object... arguments) {
        List<LLVMExpressionNode> nodes = new ArrayList<>();
        // entry 0 is the call's own, not a C argument
        nodes.add(null);
        for (Object argument : arguments) {
            nodes.add(new LLVMSimpleLiteralNode(argument));
        }
        return intrinsics.generateIntrinsicNode(name, nodes, null).executeGeneric(null);
    }
}
