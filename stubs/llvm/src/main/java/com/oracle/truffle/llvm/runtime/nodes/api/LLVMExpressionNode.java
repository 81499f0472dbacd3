// Stand-in for the host's expression node: a node that computes a value.
package com.oracle.truffle.llvm.runtime.nodes.api;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;

public abstract class LLVMExpressionNode extends Node {

    /**
     * Only executeGeneric here; the host's node also has typed execute methods.
     */
    public abstract Object executeGeneric(VirtualFrame frame);
}
