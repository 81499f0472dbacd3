/*
 * node asks a provider for the intrinsic of a name, with its arguments wrapped in literal nodes,
 * and call runs that node at once on the language's provider. When a name has no intrinsic, node
 * gives null and call throws NullPointerException.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.llvm.runtime.LLVMIntrinsicProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.nodes.literals.LLVMSimpleLiteralNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls intrinsics as the host does: through an intrinsic provider, with literal argument nodes
 * after the call's own entry 0.
 */
public final class TestHost {

    private TestHost() {
    }

    public static LLVMExpressionNode node(LLVMIntrinsicProvider provider, String name, Object... arguments) {
        List<LLVMExpressionNode> nodes = new ArrayList<>();
        nodes.add(null);
        for (Object argument : arguments) {
            nodes.add(new LLVMSimpleLiteralNode(argument));
        }
        // No NodeFactory is passed, so only factories that ignore it can be built here.
        return provider.generateIntrinsicNode(name, nodes, null);
    }

    public static Object call(LLVMLanguage language, String name, Object... arguments) {
        return node(language.getCapability(LLVMIntrinsicProvider.class), name, arguments).executeGeneric(null);
    }
}
