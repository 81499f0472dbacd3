/*
 * Implements the pthread read-write lock calls as intrinsic nodes over a ReentrantReadWriteLock
 * stored at the lock's pointer offset in managed memory. getRwlock fetches it and creates one on
 * first use, so zeroed memory serves as an initialised lock. Init stores a fresh lock, dropping
 * any earlier state. Blocking calls wait, try calls return EBUSY instead of waiting, and Unlock
 * works out from the caller's own holds which side to release.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.ManagedIntrinsicNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * pthread read-write locks, kept in the managed memory they are initialised in; zeroed memory
 * holds a default one.
 */
public final class RwlockIntrinsics {

    private RwlockIntrinsics() {
    }

    static ReentrantReadWriteLock getRwlock(Node location, Object pointer) {
        // The constructor runs only when nothing is stored at that offset yet.
        return (ReentrantReadWriteLock) ManagedAccessNodes.readObject(location, pointer, ReentrantReadWriteLock::new);
    }

    public static final class Init extends ManagedIntrinsicNode {

        private Init(LLVMExpressionNode rwlock, LLVMExpressionNode attr) {
            super(rwlock, attr);
        }

        public static Init create(LLVMExpressionNode rwlock, LLVMExpressionNode attr) {
            return new Init(rwlock, attr);
        }

        @Override
        protected Object execute(Object[] values) {
            // The attribute is never read, so every lock gets the ReentrantReadWriteLock defaults.
            ManagedAccessNodes.writeObject(this, values[0], new ReentrantReadWriteLock());
            return 0;
        }
    }

    public static final class Destroy extends ManagedIntrinsicNode {

        private Destroy(LLVMExpressionNode rwlock) {
            super(rwlock);
        }

        public static Destroy create(LLVMExpressionNode rwlock) {
            return new Destroy(rwlock);
        }

        @Override
        protected Object execute(Object[] values) {
            // The stored lock stays in place, so later calls on the same memory keep using it.
            return 0;
        }
    }

    public static final class RdLock extends ManagedIntrinsicNode {

        private RdLock(LLVMExpressionNode rwlock) {
            super(rwlock);
        }

        public static RdLock create(LLVMExpressionNode rwlock) {
            return new RdLock(rwlock);
        }

        @Override
        protected Object execute(Object[] values) {
            // Read holds are counted per thread, so each RdLock needs its own Unlock; a thread
            // that holds the write lock may also take a read lock.
            getRwlock(this, values[0]).readLock().lock();
            return 0;
        }
    }

    public static final class TryRdLock extends ManagedIntrinsicNode {

        private TryRdLock(LLVMExpressionNode rwlock) {
            super(rwlock);
        }

        public static TryRdLock create(LLVMExpressionNode rwlock) {
            return new TryRdLock(rwlock);
        }

        @Override
        protected Object execute(Object[] values) {
            // Returns EBUSY when another thread holds the write lock.
            return getRwlock(this, values[0]).readLock().tryLock() ? 0 : MutexIntrinsics.EBUSY;
        }
    }

    public static final class WrLock extends ManagedIntrinsicNode {

        private WrLock(LLVMExpressionNode rwlock) {
            super(rwlock);
        }

        public static WrLock create(LLVMExpressionNode rwlock) {
            return new WrLock(rwlock);
        }

        @Override
        protected Object execute(Object[] values) {
            // Reentrant for the thread that already holds the write lock, which raises its hold
            // count.
            getRwlock(this, values[0]).writeLock().lock();
            return 0;
        }
    }

    public static final class TryWrLock extends ManagedIntrinsicNode {

        private TryWrLock(LLVMExpressionNode rwlock) {
            super(rwlock);
        }

        public static TryWrLock create(LLVMExpressionNode rwlock) {
            return new TryWrLock(rwlock);
        }

        @Override
        protected Object execute(Object[] values) {
            // Returns EBUSY while any read lock is held, the caller's own included, or while
            // another thread writes.
            return getRwlock(this, values[0]).writeLock().tryLock() ? 0 : MutexIntrinsics.EBUSY;
        }
    }

    /**
     * Releases the write lock or a read lock that the caller holds.
     */
    public static final class Unlock extends ManagedIntrinsicNode {

        private Unlock(LLVMExpressionNode rwlock) {
            super(rwlock);
        }

        public static Unlock create(LLVMExpressionNode rwlock) {
            return new Unlock(rwlock);
        }

        @Override
        protected Object execute(Object[] values) {
            ReentrantReadWriteLock rwlock = getRwlock(this, values[0]);
            // Write is checked first, so a thread that took a read lock while writing releases the
            // write hold on its first Unlock and the read hold on the next.
            if (rwlock.isWriteLockedByCurrentThread()) {
                rwlock.writeLock().unlock();
            } else if (rwlock.getReadHoldCount() > 0) {
                rwlock.readLock().unlock();
            } else {
                // The caller holds neither side; returning EPERM avoids the
                // IllegalMonitorStateException that unlock() would throw.
                return MutexIntrinsics.EPERM;
            }
            return 0;
        }
    }
}
