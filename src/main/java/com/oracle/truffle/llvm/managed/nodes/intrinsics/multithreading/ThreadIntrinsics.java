/*
 * Implements pthread_equal and pthread_once as intrinsic nodes. Once keeps an AtomicBoolean at the
 * control's offset in managed memory and creates it false on first use, so a zeroed control means
 * the routine has not run yet. Callers are serialised by locking on that shared object.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.ManagedIntrinsicNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * pthread_equal and pthread_once.
 */
public final class ThreadIntrinsics {

    private ThreadIntrinsics() {
    }

    public static final class Equal extends ManagedIntrinsicNode {

        private Equal(LLVMExpressionNode thread1, LLVMExpressionNode thread2) {
            super(thread1, thread2);
        }

        public static Equal create(LLVMExpressionNode thread1, LLVMExpressionNode thread2) {
            return new Equal(thread1, thread2);
        }

        @Override
        protected Object execute(Object[] values) {
            // Compares the two thread values with equals and returns the C truth value 1 or 0.
            return values[0].equals(values[1]) ? 1 : 0;
        }
    }

    /**
     * Runs the routine the first time only; a second caller waits until it has run.
     */
    public static final class Once extends ManagedIntrinsicNode {

        private Once(LLVMExpressionNode control, LLVMExpressionNode routine) {
            super(control, routine);
        }

        public static Once create(LLVMExpressionNode control, LLVMExpressionNode routine) {
            return new Once(control, routine);
        }

        @Override
        protected Object execute(Object[] values) {
            AtomicBoolean done = (AtomicBoolean) ManagedAccessNodes.readObject(this, values[0], AtomicBoolean::new);
            // The monitor is held for the whole call, so a second caller waits until the routine
            // has finished rather than returning early.
            synchronized (done) {
                if (!done.get()) {
                    ((CallTarget) ((LLVMManagedPointer) values[1]).getObject()).call();
                    // Set only after the call returns, so if the routine throws, done stays false
                    // and the next caller runs it again.
                    done.set(true);
                }
            }
            return 0;
        }
    }
}
