// Stand-in for the host's intrinsic provider capability.
package com.oracle.truffle.llvm.runtime;

import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

import java.util.List;

public interface LLVMIntrinsicProvider {

    /**
     * The intrinsic node for the name, or null when the name has no intrinsic. Entry 0 of the
     * arguments is the call's own, not a C argument.
     */
    LLVMExpressionNode generateIntrinsicNode(String name, List<LLVMExpressionNode> arguments, NodeFactory nodeFactory);
}
