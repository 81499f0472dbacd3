/*
 * Implements pthread condition variables on Java monitors. Each condition variable is a plain
 * Object stored in managed memory at the cond pointer, put there by init or supplied through
 * getCond for memory that holds none. Wait pairs that monitor with a mutex from MutexIntrinsics:
 * it releases the mutex inside the monitor and takes it again after waking. Signal and broadcast
 * take the monitor and notify one waiter or all of them. Every function returns 0, except wait,
 * which returns EPERM when the calling thread does not hold the mutex.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.ManagedIntrinsicNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

/**
 * pthread condition variables. A condition variable is a monitor kept in the managed memory it is
 * initialised in; zeroed memory holds a default one.
 */
public final class CondIntrinsics {

    private CondIntrinsics() {
    }

    static Object getCond(Node location, Object pointer) {
        // Object::new is the supplier handed to readObject, which is how a monitor is provided for
        // cond memory that holds none.
        return ManagedAccessNodes.readObject(location, pointer, Object::new);
    }

    public static final class Init extends ManagedIntrinsicNode {

        private Init(LLVMExpressionNode cond, LLVMExpressionNode attr) {
            super(cond, attr);
        }

        public static Init create(LLVMExpressionNode cond, LLVMExpressionNode attr) {
            return new Init(cond, attr);
        }

        @Override
        protected Object execute(Object[] values) {
            // Replaces whatever monitor the memory held with a new one, and attr is not used.
            // Threads still waiting on a replaced monitor are not woken by signals sent to the new
            // one.
            ManagedAccessNodes.writeObject(this, values[0], new Object());
            return 0;
        }
    }

    public static final class Destroy extends ManagedIntrinsicNode {

        private Destroy(LLVMExpressionNode cond) {
            super(cond);
        }

        public static Destroy create(LLVMExpressionNode cond) {
            return new Destroy(cond);
        }

        @Override
        protected Object execute(Object[] values) {
            // The monitor is an ordinary object with nothing to release, so destroy only reports
            // success.
            return 0;
        }
    }

    /**
     * Releases the mutex, waits for a signal and takes the mutex again.
     */
    public static final class Wait extends ManagedIntrinsicNode {

        private Wait(LLVMExpressionNode cond, LLVMExpressionNode mutex) {
            super(cond, mutex);
        }

        public static Wait create(LLVMExpressionNode cond, LLVMExpressionNode mutex) {
            return new Wait(cond, mutex);
        }

        @Override
        protected Object execute(Object[] values) {
            Object cond = getCond(this, values[0]);
            MutexIntrinsics.Mutex mutex = MutexIntrinsics.getMutex(this, values[1]);
            // The ownership check comes before any waiting, so a caller without the mutex gets
            // EPERM and never blocks.
            if (!mutex.isHeldByCurrentThread()) {
                return MutexIntrinsics.EPERM;
            }
            // the mutex is released only once the monitor is held, so no signal sent under the mutex is lost
            synchronized (cond) {
                mutex.unlock();
                try {
                    // A single wait with no loop, so any wakeup, including a spurious one, returns
                    // 0. Callers must recheck their predicate, as pthread callers do.
                    cond.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait. The interrupt flag is restored, and the mutex is
                    // still taken again before 0 is returned.
                    Thread.currentThread().interrupt();
                }
            }
            // The mutex is taken after leaving the monitor, so a thread blocked here never holds
            // cond while it waits for the mutex.
            mutex.lock();
            return 0;
        }
    }

    public static final class Signal extends ManagedIntrinsicNode {

        private Signal(LLVMExpressionNode cond) {
            super(cond);
        }

        public static Signal create(LLVMExpressionNode cond) {
            return new Signal(cond);
        }

        @Override
        protected Object execute(Object[] values) {
            Object cond = getCond(this, values[0]);
            // Object.notify requires holding the monitor. It wakes one waiting thread if there is
            // one, and a signal with no waiter is lost.
            synchronized (cond) {
                cond.notify();
            }
            return 0;
        }
    }

    public static final class Broadcast extends ManagedIntrinsicNode {

        private Broadcast(LLVMExpressionNode cond) {
            super(cond);
        }

        public static Broadcast create(LLVMExpressionNode cond) {
            return new Broadcast(cond);
        }

        @Override
        protected Object execute(Object[] values) {
            Object cond = getCond(this, values[0]);
            // Same as signal, but wakes every thread waiting on this monitor.
            synchronized (cond) {
                cond.notifyAll();
            }
            return 0;
        }
    }
}
