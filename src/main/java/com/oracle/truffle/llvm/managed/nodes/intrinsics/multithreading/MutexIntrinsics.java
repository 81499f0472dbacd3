/*
 * Implements the pthread mutex and mutex-attribute calls as intrinsic nodes that return a C-style
 * int status, with 0 for success. Each mutex is a Mutex object stored at its pointer's offset in
 * managed memory. getMutex fetches it and creates a NORMAL one on first use, so zeroed memory
 * works as a mutex without Init. Init replaces whatever is stored there, and Lock, TryLock and
 * Unlock rely on ReentrantLock ownership so that only a RECURSIVE mutex counts nested locks.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading;

import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.ManagedIntrinsicNode;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

import java.util.concurrent.locks.ReentrantLock;

/**
 * pthread mutexes and their attributes. A mutex is kept in the managed memory it is initialised
 * in, and zeroed memory holds a default (NORMAL) mutex. The attribute holds the mutex type as an
 * int.
 */
public final class MutexIntrinsics {

    /**
     * Status codes returned to the program; RwlockIntrinsics reuses EBUSY and EPERM.
     */
    static final int EPERM = 1;
    static final int EBUSY = 16;
    static final int EDEADLK = 35;

    /**
     * Type values that AttrInit and AttrSetType write and Init reads back; any value other than
     * RECURSIVE behaves as NORMAL.
     */
    private static final int NORMAL = 0;
    private static final int RECURSIVE = 1;

    private MutexIntrinsics() {
    }

    /**
     * ReentrantLock supplies ownership and hold count; type only decides whether the owner may
     * take the lock again.
     */
    static final class Mutex extends ReentrantLock {

        private static final long serialVersionUID = 1L;

        final int type;

        Mutex(int type) {
            this.type = type;
        }

        /**
         * Whether the owner locks again and gets an error instead of a count.
         */
        boolean isRelockedByOwner() {
            // For a RECURSIVE mutex the owner's relock goes through to ReentrantLock and raises
            // the hold count, so it needs as many Unlock calls. Any other type, for example 2 set
            // through AttrSetType, counts as non-recursive here.
            return isHeldByCurrentThread() && type != RECURSIVE;
        }
    }

    static Mutex getMutex(Node location, Object pointer) {
        // The supplier runs only when nothing is stored at that offset yet, which is what makes
        // zeroed memory a NORMAL mutex.
        return (Mutex) ManagedAccessNodes.readObject(location, pointer, () -> new Mutex(NORMAL));
    }

    public static final class AttrInit extends ManagedIntrinsicNode {

        private AttrInit(LLVMExpressionNode attr) {
            super(attr);
        }

        public static AttrInit create(LLVMExpressionNode attr) {
            return new AttrInit(attr);
        }

        @Override
        protected Object execute(Object[] values) {
            // Stores the type as a 4-byte little-endian int in the attribute's own bytes, where
            // Init reads it back.
            ManagedAccessNodes.writeI32(this, values[0], NORMAL);
            return 0;
        }
    }

    public static final class AttrSetType extends ManagedIntrinsicNode {

        private AttrSetType(LLVMExpressionNode attr, LLVMExpressionNode type) {
            super(attr, type);
        }

        public static AttrSetType create(LLVMExpressionNode attr, LLVMExpressionNode type) {
            return new AttrSetType(attr, type);
        }

        @Override
        protected Object execute(Object[] values) {
            ManagedAccessNodes.writeI32(this, values[0], (int) values[1]);
            return 0;
        }
    }

    public static final class AttrDestroy extends ManagedIntrinsicNode {

        private AttrDestroy(LLVMExpressionNode attr) {
            super(attr);
        }

        public static AttrDestroy create(LLVMExpressionNode attr) {
            return new AttrDestroy(attr);
        }

        @Override
        protected Object execute(Object[] values) {
            // An attribute holds nothing but its bytes, so there is nothing to release.
            return 0;
        }
    }

    public static final class Init extends ManagedIntrinsicNode {

        private Init(LLVMExpressionNode mutex, LLVMExpressionNode attr) {
            super(mutex, attr);
        }

        public static Init create(LLVMExpressionNode mutex, LLVMExpressionNode attr) {
            return new Init(mutex, attr);
        }

        @Override
        protected Object execute(Object[] values) {
            // A null attribute gives the default NORMAL type; otherwise the int stored in the
            // attribute is used unchecked.
            int type = ManagedAccessNodes.isNull(values[1]) ? NORMAL : ManagedAccessNodes.readI32(this, values[1]);
            // Overwrites any Mutex already stored at that offset, even one that is currently held.
            ManagedAccessNodes.writeObject(this, values[0], new Mutex(type));
            return 0;
        }
    }

    public static final class Destroy extends ManagedIntrinsicNode {

        private Destroy(LLVMExpressionNode mutex) {
            super(mutex);
        }

        public static Destroy create(LLVMExpressionNode mutex) {
            return new Destroy(mutex);
        }

        @Override
        protected Object execute(Object[] values) {
            // The Mutex stays stored, so a later Lock on the same memory reuses it.
            return 0;
        }
    }

    public static final class Lock extends ManagedIntrinsicNode {

        private Lock(LLVMExpressionNode mutex) {
            super(mutex);
        }

        public static Lock create(LLVMExpressionNode mutex) {
            return new Lock(mutex);
        }

        @Override
        protected Object execute(Object[] values) {
            Mutex mutex = getMutex(this, values[0]);
            // Checked before lock(), because a NORMAL owner would otherwise just raise the hold
            // count instead of getting EDEADLK.
            if (mutex.isRelockedByOwner()) {
                return EDEADLK;
            }
            mutex.lock();
            return 0;
        }
    }

    public static final class TryLock extends ManagedIntrinsicNode {

        private TryLock(LLVMExpressionNode mutex) {
            super(mutex);
        }

        public static TryLock create(LLVMExpressionNode mutex) {
            return new TryLock(mutex);
        }

        @Override
        protected Object execute(Object[] values) {
            Mutex mutex = getMutex(this, values[0]);
            // The owner check comes first so that a non-recursive owner gets EBUSY rather than a
            // nested hold; a recursive owner's tryLock succeeds and raises the count.
            return !mutex.isRelockedByOwner() && mutex.tryLock() ? 0 : EBUSY;
        }
    }

    public static final class Unlock extends ManagedIntrinsicNode {

        private Unlock(LLVMExpressionNode mutex) {
            super(mutex);
        }

        public static Unlock create(LLVMExpressionNode mutex) {
            return new Unlock(mutex);
        }

        @Override
        protected Object execute(Object[] values) {
            Mutex mutex = getMutex(this, values[0]);
            // A thread that does not hold the mutex gets EPERM rather than the
            // IllegalMonitorStateException that unlock() would throw.
            if (!mutex.isHeldByCurrentThread()) {
                return EPERM;
            }
            // Releases one hold, so a RECURSIVE mutex locked twice stays held until a second
            // Unlock.
            mutex.unlock();
            return 0;
        }
    }
}
