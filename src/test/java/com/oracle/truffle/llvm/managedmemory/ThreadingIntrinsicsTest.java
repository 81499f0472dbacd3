/*
 * Calls the pthread and __clone intrinsics of the managed configuration from several Java threads
 * and checks their results against Linux errno values: 0 for success, 1 EPERM, 16 EBUSY and 35
 * EDEADLK. Mutexes, conditions, attributes and once controls are 64-byte managed allocations from
 * malloc, passed to the intrinsics as their C objects; the first mutex test uses one without
 * pthread_mutex_init. Lock ownership is per Java thread, so inOtherThread plays a second owner by
 * running one call as a separate task and waiting for it. Functions for pthread_once and __clone
 * are Java lambdas wrapped as managed pointers to call targets.
 */
package com.oracle.truffle.llvm.managedmemory;

import static com.oracle.truffle.llvm.managedmemory.TestHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.except.LLVMParserException;
import com.oracle.truffle.llvm.runtime.pointer.LLVMManagedPointer;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadingIntrinsicsTest {

    private final LLVMLanguage language = LLVMLanguage.create("--llvm.managed");

    private Object malloc() {
        return call(language, "malloc", 64L);
    }

    /**
     * Runs one call as an asynchronous task on the common pool and waits for it; the tests expect
     * that call to come from a thread other than the test thread, and an exception from it arrives
     * wrapped in CompletionException.
     */
    private Object inOtherThread(String name, Object... arguments) {
        return CompletableFuture.supplyAsync(() -> call(language, name, arguments)).join();
    }

    /**
     * The tests' lambdas serve as call targets, and wrapping one this way gives the managed
     * function pointer that pthread_once and __clone take.
     */
    private static LLVMManagedPointer function(CallTarget target) {
        return LLVMManagedPointer.create(target);
    }

    @Test
    void mutexKeptByTwoThreadsInTurn() throws InterruptedException {
        Object mutex = malloc();
        // counter is a plain int with no synchronization of its own, so reaching 20000 from two
        // threads of 10000 increments each shows the mutex excludes them; start and join make the
        // final value visible to this thread.
        int[] counter = new int[1];
        Runnable add = () -> {
            for (int i = 0; i < 10000; i++) {
                call(language, "pthread_mutex_lock", mutex);
                counter[0]++;
                call(language, "pthread_mutex_unlock", mutex);
            }
        };
        Thread other = new Thread(add);
        other.start();
        add.run();
        other.join();
        assertEquals(20000, counter[0]);

        // From here the test thread holds the mutex: another thread's trylock gets 16 EBUSY, and
        // its unlock gets 1 EPERM because it is not the owner.
        assertEquals(0, call(language, "pthread_mutex_lock", mutex));
        assertEquals(16, inOtherThread("pthread_mutex_trylock", mutex));
        assertEquals(1, inOtherThread("pthread_mutex_unlock", mutex));
        // A relock by the owner returns 35 EDEADLK instead of blocking, and the owner's trylock
        // gets 16.
        assertEquals(35, call(language, "pthread_mutex_lock", mutex));
        assertEquals(16, call(language, "pthread_mutex_trylock", mutex));
        assertEquals(0, call(language, "pthread_mutex_unlock", mutex));
        // The second unlock finds the mutex not held and gives 1, after which another thread can
        // take it.
        assertEquals(1, call(language, "pthread_mutex_unlock", mutex));
        assertEquals(0, inOtherThread("pthread_mutex_trylock", mutex));
    }

    @Test
    void mutexTypesFromTheAttribute() {
        Object attr = malloc();
        Object errorCheck = malloc();
        Object recursive = malloc();
        assertEquals(0, call(language, "pthread_mutexattr_init", attr));
        // Type 2 is glibc's PTHREAD_MUTEX_ERRORCHECK and type 1 its PTHREAD_MUTEX_RECURSIVE; each
        // mutex takes the type that is current when it is initialized, and destroying the
        // attribute afterwards leaves both mutexes unchanged.
        assertEquals(0, call(language, "pthread_mutexattr_settype", attr, 2));
        assertEquals(0, call(language, "pthread_mutex_init", errorCheck, attr));
        assertEquals(0, call(language, "pthread_mutexattr_settype", attr, 1));
        assertEquals(0, call(language, "pthread_mutex_init", recursive, attr));
        assertEquals(0, call(language, "pthread_mutexattr_destroy", attr));

        assertEquals(0, call(language, "pthread_mutex_lock", errorCheck));
        // The error-checking mutex refuses a relock by its owner with 35.
        assertEquals(35, call(language, "pthread_mutex_lock", errorCheck));
        assertEquals(0, call(language, "pthread_mutex_lock", recursive));
        // The recursive mutex counts two locks, so after one unlock another thread's trylock still
        // gets 16, and only the second unlock frees it.
        assertEquals(0, call(language, "pthread_mutex_lock", recursive));
        assertEquals(0, call(language, "pthread_mutex_unlock", recursive));
        assertEquals(16, inOtherThread("pthread_mutex_trylock", recursive));
        assertEquals(0, call(language, "pthread_mutex_unlock", recursive));
        assertEquals(0, inOtherThread("pthread_mutex_trylock", recursive));

        // Initializing again with a null attribute gives the default type, which answers a relock
        // with 35 like the error-checking one.
        assertEquals(0, call(language, "pthread_mutex_init", recursive, LLVMNativePointer.createNull()));
        assertEquals(0, call(language, "pthread_mutex_lock", recursive));
        assertEquals(35, call(language, "pthread_mutex_lock", recursive));
        assertEquals(0, call(language, "pthread_mutex_destroy", recursive));
    }

    @Test
    void conditionWaitIsWokenBySignal() throws InterruptedException {
        Object cond = malloc();
        Object mutex = malloc();
        // ready is a plain flag guarded only by the mutex: the waiter reads it and the test thread
        // sets it, each while holding the mutex.
        boolean[] ready = new boolean[1];
        assertEquals(0, call(language, "pthread_cond_init", cond, LLVMNativePointer.createNull()));
        Thread waiter = new Thread(() -> {
            call(language, "pthread_mutex_lock", mutex);
            // Waiting in a loop on the flag covers a signal sent before the waiter begins waiting,
            // when the flag is already true and no wait happens, and a wakeup that comes without a
            // signal.
            while (!ready[0]) {
                call(language, "pthread_cond_wait", cond, mutex);
            }
            call(language, "pthread_mutex_unlock", mutex);
        });
        waiter.start();
        call(language, "pthread_mutex_lock", mutex);
        ready[0] = true;
        assertEquals(0, call(language, "pthread_cond_signal", cond));
        assertEquals(0, call(language, "pthread_mutex_unlock", mutex));
        // The join is bounded at 10 seconds, so a lost wakeup fails the assertion below instead of
        // hanging the test.
        waiter.join(10000);
        assertFalse(waiter.isAlive());

        // Waiting with a mutex the caller does not hold is refused with 1 EPERM instead of
        // blocking, and broadcast with no waiters still succeeds.
        assertEquals(1, call(language, "pthread_cond_wait", cond, mutex));
        assertEquals(0, call(language, "pthread_cond_broadcast", cond));
        assertEquals(0, call(language, "pthread_cond_destroy", cond));
    }

    @Test
    void readersShareTheRwlockAndKeepWritersOut() {
        Object rwlock = malloc();
        assertEquals(0, call(language, "pthread_rwlock_init", rwlock, LLVMNativePointer.createNull()));
        // The test thread holds a read lock, so a writer on another thread gets 16 EBUSY while
        // another reader gets in.
        assertEquals(0, call(language, "pthread_rwlock_rdlock", rwlock));
        assertEquals(16, inOtherThread("pthread_rwlock_trywrlock", rwlock));
        // Both calls run in one task, so the unlock releases that thread's own read lock; both
        // results are non-negative, so a sum of 0 means each was 0.
        assertEquals(0, CompletableFuture.supplyAsync(() -> (int) call(language, "pthread_rwlock_tryrdlock", rwlock) + (int) call(language, "pthread_rwlock_unlock", rwlock)).join());
        assertEquals(0, call(language, "pthread_rwlock_unlock", rwlock));
        // With the read lock already released, a further unlock gives 1.
        assertEquals(1, call(language, "pthread_rwlock_unlock", rwlock));

        // A held write lock keeps even readers out until it is released.
        assertEquals(0, call(language, "pthread_rwlock_wrlock", rwlock));
        assertEquals(16, inOtherThread("pthread_rwlock_tryrdlock", rwlock));
        assertEquals(0, call(language, "pthread_rwlock_unlock", rwlock));
        assertEquals(0, inOtherThread("pthread_rwlock_trywrlock", rwlock));
        assertEquals(0, call(language, "pthread_rwlock_destroy", rwlock));
    }

    @Test
    void onceAndEqual() throws InterruptedException {
        Object control = malloc();
        // The routine may run on either thread, hence the AtomicInteger; runs must be 1 once both
        // pthread_once calls on the same control have returned.
        AtomicInteger runs = new AtomicInteger();
        LLVMManagedPointer routine = function(arguments -> {
            runs.incrementAndGet();
            return null;
        });
        Thread other = new Thread(() -> call(language, "pthread_once", control, routine));
        other.start();
        assertEquals(0, call(language, "pthread_once", control, routine));
        other.join();
        assertEquals(1, runs.get());

        // pthread_equal compares the two ids as values, giving 1 when they are equal and 0
        // otherwise.
        assertEquals(1, call(language, "pthread_equal", 7L, 7L));
        assertEquals(0, call(language, "pthread_equal", 7L, 8L));
    }

    @Test
    void cloneRunsItsFunctionOnANewThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(2);
        // Each new thread writes its own id into the slot chosen by its clone argument, 0 or 1,
        // and counts down; await gives both up to 10 seconds.
        Object[] seen = new Object[2];
        LLVMManagedPointer fn = function(arguments -> {
            seen[(int) arguments[0]] = Thread.currentThread().getId();
            done.countDown();
            return 0;
        });
        LLVMNativePointer nil = LLVMNativePointer.createNull();
        // __clone takes fn, stack, flags and arg, optionally followed by the three further
        // pointers of the C clone, and both the 4- and the 7-argument forms are accepted.
        Object first = call(language, "__clone", fn, nil, 0, 0);
        Object second = call(language, "__clone", fn, nil, 0, 1, nil, nil, nil);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // __clone returns the new thread's id as an int, equal to the Java id of the thread that
        // ran fn; the cast to long makes it equal to the boxed Long from getId.
        assertEquals((long) (int) first, seen[0]);
        assertEquals((long) (int) second, seen[1]);

        // Five C arguments fit neither form and are refused with LLVMParserException; the message
        // counts C arguments only, 5, although TestHost passes 6 entries including entry 0.
        String message = assertThrows(LLVMParserException.class, () -> call(language, "__clone", fn, nil, 0, 0, nil)).getMessage();
        assertTrue(message.endsWith("but got 5"), message);
    }
}
