/*
 * Wraps a range of a managed allocation's backing array in a ByteBuffer and returns it inside a
 * managed pointer. The buffer is read-only when built for the const variant.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics.interop;

import com.oracle.truffle.llvm.managed.nodes.intrinsics.ManagedIntrinsicNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;

import java.nio.ByteBuffer;

/**
 * polyglot_from_buffer and polyglot_from_const_buffer: a foreign buffer that views the managed
 * bytes at the pointer, so writes through a writable view reach the allocation.
 */
public final class PolyglotFromBufferNode extends ManagedIntrinsicNode {

    /**
     * Whether the returned view allows writes.
     */
    private final boolean writable;

    private PolyglotFromBufferNode(boolean writable, LLVMExpressionNode buffer, LLVMExpressionNode length) {
        super(buffer, length);
        this.writable = writable;
    }

    public static PolyglotFromBufferNode create(boolean writable, LLVMExpressionNode buffer, LLVMExpressionNode length) {
        return new PolyglotFromBufferNode(writable, buffer, length);
    }

    @Override
    protected Object execute(Object[] values) {
        byte[] bytes = ManagedAccessNodes.getAllocation(values[0]).getBytes(this);
        // The slice starts at the pointer's offset and spans length bytes, so offset 16 with
        // length 8 views array bytes 16 to 23 as buffer indices 0 to 7. Both values must fit an
        // int, and the range must lie within the array, or wrap throws IndexOutOfBoundsException.
        ByteBuffer view = ByteBuffer.wrap(bytes, Math.toIntExact(((LLVMManagedPointer) values[0]).getOffset()), Math.toIntExact((long) values[1])).slice();
        // The read-only view shares the same bytes, so later writes to the allocation are visible
        // through a const view too.
        return LLVMManagedPointer.create(writable ? view : view.asReadOnlyBuffer());
    }
}
