/*
 * Builds a second intrinsic table for threaded managed execution. It copies the managed table,
 * drops the inherited thread intrinsics, and adds pthread equal, once, mutex, condition-variable,
 * rwlock and __clone nodes. Unlike its parent, getFactory consults only this table and never falls
 * back to the superclass lookup. Java initializes the superclass first, so INTRINSIC_FACTORIES is
 * already filled when the static block copies it.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.CloneNode;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading.CondIntrinsics;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading.MutexIntrinsics;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading.RwlockIntrinsics;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.multithreading.ThreadIntrinsics;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.except.LLVMParserException;
import com.oracle.truffle.llvm.runtime.nodes.literals.LLVMSimpleLiteralNode;
import com.oracle.truffle.llvm.runtime.nodes.literals.LLVMSimpleLiteralNodeFactory;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.util.concurrent.ConcurrentHashMap;

public final class ThreadingIntrinsicsProvider extends ManagedIntrinsicsProvider {

    public ThreadingIntrinsicsProvider(LLVMLanguage language) {
        super(language);
    }

    @Override
    protected LLVMTypedIntrinsicFactory getFactory(String parameterizedSignatureString) {
        // Any name not registered in THREADING_FACTORIES gets whatever getFactoryDemangle returns
        // for a miss; no other table is tried.
        return getFactoryDemangle(parameterizedSignatureString, THREADING_FACTORIES);
    }

    /**
     * A separate map keeps ManagedIntrinsicsProvider's own table unchanged. Removals and additions
     * here do not affect providers of the parent type.
     */
    protected static final ConcurrentHashMap<String, LLVMTypedIntrinsicFactory> THREADING_FACTORIES = new ConcurrentHashMap<>();

    static {
        THREADING_FACTORIES.putAll(INTRINSIC_FACTORIES);
        registerThreadingIntrinsics();
    }

    private static void registerThreadingIntrinsics() {
        // Drop the inherited thread intrinsics
        THREADING_FACTORIES.remove("pthread_exit");
        // ConcurrentHashMap.remove of an absent key is a no-op, so these removals do not require
        // the names to be inherited.
        THREADING_FACTORIES.remove("__sulong_thread_create");
        THREADING_FACTORIES.remove("__sulong_thread_join");
        THREADING_FACTORIES.remove("__sulong_thread_self");
        THREADING_FACTORIES.remove("__sulong_thread_key_create");
        THREADING_FACTORIES.remove("__sulong_thread_key_delete");
        THREADING_FACTORIES.remove("__sulong_thread_getspecific");
        THREADING_FACTORIES.remove("__sulong_thread_setspecific");

        // Because addIntrinsic is redefined here, each name also gets a "__"-prefixed entry in
        // this table.
        addIntrinsic("pthread_equal", (args, factory) -> ThreadIntrinsics.Equal.create(args.get(1), args.get(2)));
        addIntrinsic("pthread_once", (args, factory) -> ThreadIntrinsics.Once.create(args.get(1), args.get(2)));

        // Mutex with attribute type
        addIntrinsic("pthread_mutexattr_destroy", (args, factory) -> MutexIntrinsics.AttrDestroy.create(args.get(1)));
        addIntrinsic("pthread_mutexattr_init", (args, factory) -> MutexIntrinsics.AttrInit.create(args.get(1)));
        addIntrinsic("pthread_mutexattr_settype", (args, factory) -> MutexIntrinsics.AttrSetType.create(args.get(1), args.get(2)));
        addIntrinsic("pthread_mutex_destroy", (args, factory) -> MutexIntrinsics.Destroy.create(args.get(1)));
        addIntrinsic("pthread_mutex_init", (args, factory) -> MutexIntrinsics.Init.create(args.get(1), args.get(2)));
        addIntrinsic("pthread_mutex_lock", (args, factory) -> MutexIntrinsics.Lock.create(args.get(1)));
        addIntrinsic("pthread_mutex_trylock", (args, factory) -> MutexIntrinsics.TryLock.create(args.get(1)));
        addIntrinsic("pthread_mutex_unlock", (args, factory) -> MutexIntrinsics.Unlock.create(args.get(1)));

        // Condition variable
        addIntrinsic("pthread_cond_destroy", (args, factory) -> CondIntrinsics.Destroy.create(args.get(1)));
        addIntrinsic("pthread_cond_init", (args, factory) -> CondIntrinsics.Init.create(args.get(1), args.get(2)));
        addIntrinsic("pthread_cond_broadcast", (args, factory) -> CondIntrinsics.Broadcast.create(args.get(1)));
        addIntrinsic("pthread_cond_signal", (args, factory) -> CondIntrinsics.Signal.create(args.get(1)));
        addIntrinsic("pthread_cond_wait", (args, factory) -> CondIntrinsics.Wait.create(args.get(1), args.get(2)));

        // Read-write lock
        addIntrinsic("pthread_rwlock_destroy", (args, factory) -> RwlockIntrinsics.Destroy.create(args.get(1)));
        addIntrinsic("pthread_rwlock_init", (args, factory) -> RwlockIntrinsics.Init.create(args.get(1), args.get(2)));
        addIntrinsic("pthread_rwlock_rdlock", (args, factory) -> RwlockIntrinsics.RdLock.create(args.get(1)));
        addIntrinsic("pthread_rwlock_tryrdlock", (args, factory) -> RwlockIntrinsics.TryRdLock.create(args.get(1)));
        addIntrinsic("pthread_rwlock_wrlock", (args, factory) -> RwlockIntrinsics.WrLock.create(args.get(1)));
        addIntrinsic("pthread_rwlock_trywrlock", (args, factory) -> RwlockIntrinsics.TryWrLock.create(args.get(1)));
        addIntrinsic("pthread_rwlock_unlock", (args, factory) -> RwlockIntrinsics.Unlock.create(args.get(1)));

        addIntrinsic("__clone", (args, factory) -> {
            int numberOfArguments = args.size();
            // args.size counts index 0 plus the call operands, so 5 means four C arguments and 8
            // means seven. With four, such as a function, stack, flags and argument, the last
            // three CloneNode operands become null-pointer literals.
            if (numberOfArguments == 5) {
                // the three trailing optional arguments are filled with null pointers
                LLVMSimpleLiteralNode.LLVMNativePointerLiteralNode nilArg1 = LLVMSimpleLiteralNodeFactory.LLVMNativePointerLiteralNodeGen.create(LLVMNativePointer.createNull());
                LLVMSimpleLiteralNode.LLVMNativePointerLiteralNode nilArg2 = LLVMSimpleLiteralNodeFactory.LLVMNativePointerLiteralNodeGen.create(LLVMNativePointer.createNull());
                LLVMSimpleLiteralNode.LLVMNativePointerLiteralNode nilArg3 = LLVMSimpleLiteralNodeFactory.LLVMNativePointerLiteralNodeGen.create(LLVMNativePointer.createNull());
                return CloneNode.create(args.get(1), args.get(2), args.get(3), args.get(4), nilArg1, nilArg2, nilArg3);
            } else if (numberOfArguments == 8) {
                return CloneNode.create(args.get(1), args.get(2), args.get(3), args.get(4), args.get(5), args.get(6), args.get(7));
            } else {
                // Leaving compiled code before throwing keeps this error path out of compilation;
                // the message subtracts one to report the C argument count.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                throw new LLVMParserException(
                                String.format("Invalid number of arguments for __clone: expecting either 4 or 7 arguments, but got %s",
                                                numberOfArguments - 1));
            }
        });
    }

    // Registers the intrinsic under its plain name and with a "__" prefix.
    private static void addIntrinsic(String name, LLVMIntrinsicFactory fact) {
        // Being static and private, this method hides the parent's addIntrinsic, so calls inside
        // this class write to THREADING_FACTORIES rather than INTRINSIC_FACTORIES.
        add(name, fact, THREADING_FACTORIES);
        add("__" + name, fact, THREADING_FACTORIES);
    }
}
