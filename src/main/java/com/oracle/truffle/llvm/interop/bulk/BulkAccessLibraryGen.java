/*
 * Routes the BulkAccess library messages to static implementations in BulkAccessLibrary and
 * supplies the helper nodes each one needs. The messages are accessibility, foreign check, size,
 * memset, the memmove variants, accessor creation and prepare. One export, registered when this
 * class is initialized, hands out two kinds of dispatcher. The uncached dispatcher fetches
 * uncached helpers on every call, behind a Truffle boundary. The cached dispatcher is a node tree
 * that creates a message's helper nodes the first time that message runs. Both dispatchers bind to
 * the class that DynamicDispatchLibrary reports for the receiver at creation, and they accept only
 * receivers that dispatch to that same class. In the cached dispatcher, one bit of an int state
 * marks each message whose helpers are ready: the first call leaves compiled code, creates and
 * publishes the helpers, then sets the bit so later calls go straight through.
 */
package com.oracle.truffle.llvm.interop.bulk;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.BranchProfile;
import com.oracle.truffle.api.profiles.ConditionProfile;
import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.nodes.memory.NativeProfiledMemMove;
import com.oracle.truffle.llvm.runtime.nodes.memory.NativeProfiledMemMoveNodeGen;
import com.oracle.truffle.llvm.runtime.pointer.LLVMNativePointer;

import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holder for the two library factories shared by both dispatchers and for the static registration
 * of the export.
 */
@GeneratedBy(BulkAccessLibrary.class)
final class BulkAccessLibraryGen {
    /**
     * Resolves each receiver's dispatch class; the uncached dispatcher takes an uncached instance
     * from it, and the cached dispatcher takes an adopted one.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> dynamicDispatchFactory = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Factory for this library itself; memmove uses it to reach the library of the other object,
     * uncached in one dispatcher and dispatched in the other.
     */
    private static final LibraryFactory<BulkAccess> libraryFactory = LibraryFactory.resolve(BulkAccess.class);

    static {
        // Runs once, during class initialization, and makes the single export below known to the
        // library framework under BulkAccessLibrary.
        LibraryExport.register(BulkAccessLibrary.class, new LibraryExport[]{new LibraryExportImpl()});
    }

    /**
     * Only static members live here, so the constructor is private and never called.
     */
    private BulkAccessLibraryGen() {
    }

    /**
     * Export that builds dispatchers; every request, cached or uncached, returns a new dispatcher
     * bound to the receiver it is given.
     */
    @GeneratedBy(BulkAccessLibrary.class)
    private static final class LibraryExportImpl extends LibraryExport<BulkAccess> {

        private LibraryExportImpl() {
            // Object.class as receiver type lets this export serve any receiver; the boolean and
            // int arguments are the framework's default-export and ahead-of-time settings.
            super(BulkAccess.class, Object.class, true, false, 0);
        }

        /**
         * Each call allocates a new UncachedDispatch, so no dispatcher is shared between requests.
         */
        protected BulkAccess uncachedLibrary(Object receiver) {
            return new LibraryExportImpl.UncachedDispatch(receiver);
        }

        protected BulkAccess cachedLibrary(Object receiver) {
            return new LibraryExportImpl.CachedDispatch(receiver);
        }

        /**
         * Framework entry points; they delegate to the typed methods above so the framework
         * receives a BulkAccess instance.
         */
        protected Library createCached(Object receiver) {
            return this.cachedLibrary(receiver);
        }

        protected Library createUncached(Object receiver) {
            return this.uncachedLibrary(receiver);
        }

        /**
         * Dispatcher for one-off or slow-path use. It is never adopted into a tree, so it keeps no
         * inserted children and asks the factories for uncached helpers on every message.
         */
        @DenyReplace
        @GeneratedBy(BulkAccessLibrary.class)
        private static final class UncachedDispatch extends BulkAccess {
            /**
             * Uncached DynamicDispatchLibrary for the construction receiver; here it serves only
             * the accepts check.
             */
            @Child
            private DynamicDispatchLibrary dispatch;
            /**
             * Dispatch class of the construction receiver; accepts compares every later receiver
             * against it.
             */
            private final Class<?> receiverClass;

            protected UncachedDispatch(Object receiver) {
                this.dispatch = BulkAccessLibraryGen.dynamicDispatchFactory.getUncached(receiver);
                // The class is fixed now, so a receiver that later dispatches to a different class
                // is rejected by accepts.
                this.receiverClass = this.dispatch.dispatch(receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Both conditions must hold: the dispatch library accepts the receiver, and it
                // maps the receiver to the class seen at construction. Example: a dispatcher built
                // for a receiver that dispatches to class A returns false for a receiver that
                // dispatches to class B, even if the dispatch library accepts it.
                return this.dispatch.accepts(receiver) && this.dispatch.dispatch(receiver) == this.receiverClass;
            }

            /**
             * False tells the framework this node must not be inserted into a parent, which
             * matches the absence of cached children here.
             */
            @Override
            public boolean isAdoptable() {
                return false;
            }

            /**
             * Reported as megamorphic because it serves any accepted receiver without specializing
             * on it.
             */
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * Each message here runs behind a TruffleBoundary, so partial evaluation stops at the
             * call instead of inlining the uncached helpers.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isAccessible(Object receiver) {
                // Misuse is caught only with assertions enabled; with them off, the receiver goes
                // straight to the static method.
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // The receiver is passed as given, without a cast through the dispatch library.
                return BulkAccessLibrary.isAccessible(receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isForeign(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                return BulkAccessLibrary.isForeign(receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getSize(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // New uncached helper instances are looked up on every call, so this lookup cost
                // is paid per call rather than once.
                return BulkAccessLibrary.getSize(receiver, InteropNodes.InteropTypeNodeFactory.getUncached(), InteropNodes.GetSizeHelperFactory.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void memset(Object receiver, long offset, long length, byte value) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // Same shape as getSize: an uncached type node plus the uncached memset helper.
                BulkAccessLibrary.memset(receiver, offset, length, value, InteropNodes.InteropTypeNodeFactory.getUncached(),
                                InteropNodes.MemsetHelperFactory.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void memmove(Object receiver, long offset, Object source, long otherOffset, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // The same uncached type node fills both the source and the target position, and
                // the profiles are their uncached forms, so nothing is recorded between calls. The
                // other object's library is an uncached instance from the factory.
                BulkAccessLibrary.memmove(receiver, offset, source, otherOffset, length, InteropNodes.MemmoveFromForeignHelperFactory.getUncached(),
                                InteropNodes.MemmoveToForeignHelperFactory.getUncached(), InteropNodes.InteropTypeNodeFactory.getUncached(), InteropNodes.InteropTypeNodeFactory.getUncached(), BulkAccessLibraryGen.libraryFactory.getUncached(),
                                ConditionProfile.getUncached(), BranchProfile.getUncached(), NativeProfiledMemMoveNodeGen.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void memmoveToNative(Object receiver, long offset, LLVMNativePointer pointer, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // memmoveToNative pairs with the from-foreign helper, while memmoveFromNative and
                // memmoveForeign pair with the to-foreign helper; the cached dispatcher keeps the
                // same pairings, so change both together.
                BulkAccessLibrary.memmoveToNative(receiver, offset, pointer, length, InteropNodes.MemmoveFromForeignHelperFactory.getUncached(), InteropNodes.InteropTypeNodeFactory.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void memmoveFromNative(Object receiver, long offset, LLVMNativePointer pointer, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // The type node comes before the helper here, the reverse of the argument order in
                // memmoveToNative.
                BulkAccessLibrary.memmoveFromNative(receiver, offset, pointer, length, InteropNodes.InteropTypeNodeFactory.getUncached(), InteropNodes.MemmoveToForeignHelperFactory.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void memmoveForeign(Object receiver, long offset, Object target, long otherOffset, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                BulkAccessLibrary.memmoveForeign(receiver, offset, target, otherOffset, length, InteropNodes.InteropTypeNodeFactory.getUncached(), InteropNodes.MemmoveToForeignHelperFactory.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public ManagedAccessNodes.Accessor createAccessor(Object receiver, long offset, Object target, Object byteType) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // Passes this dispatcher as the library argument, so the accessor is built with
                // the uncached dispatcher.
                return BulkAccessLibrary.createAccessor(receiver, offset, target, byteType, this);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void prepare(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                BulkAccessLibrary.prepare(receiver);
            }
        }

        /**
         * Dispatcher adopted into a caller's node tree. It binds to one receiver class and inserts
         * each message's helper nodes the first time that message runs, keeping them as children
         * that compiled code can treat as constants.
         */
        @GeneratedBy(BulkAccessLibrary.class)
        private static final class CachedDispatch extends BulkAccess {
            /**
             * Adopted DynamicDispatchLibrary; it serves accepts and casts receivers for the
             * messages that take no helpers.
             */
            @Child
            private DynamicDispatchLibrary dispatch;
            /**
             * Dispatch class captured once at construction and compared in accepts.
             */
            private final Class<?> receiverClass;
            // one bit per specialization whose caches are initialized
            @CompilerDirectives.CompilationFinal
            private int state;
            /**
             * Type node shared by getSize, memset, memmoveToNative, memmoveFromNative and
             * memmoveForeign. Whichever of these runs first creates it and the rest reuse it;
             * memmove keeps its own pair inside its cache node instead.
             */
            @Child
            private BulkAccessLibrary.GetInteropTypeNode interopTypeNode;
            /**
             * Used only by getSize and guarded by state bit 1.
             */
            @Child
            private BulkAccessLibrary.GetSizeHelper sizeHelper;
            /**
             * Used only by memset and guarded by bit 2.
             */
            @Child
            private BulkAccessLibrary.MemsetHelper memsetHelper;
            /**
             * Holds all of memmove's caches, guarded by bit 4, so they become visible together
             * through one field write.
             */
            @Child
            private LibraryExportImpl.CachedDispatch.MemmoveCacheNode memmoveNode;
            /**
             * Used only by memmoveToNative and guarded by bit 8.
             */
            @Child
            private BulkAccessLibrary.MemmoveFromForeignHelper memmoveFromForeignHelper;
            /**
             * Used only by memmoveFromNative and guarded by bit 16.
             */
            @Child
            private BulkAccessLibrary.MemmoveToForeignHelper memmoveToForeignHelper;
            /**
             * Same helper type as the field above but a separate instance for memmoveForeign,
             * guarded by bit 32, so the two messages never share it.
             */
            @Child
            private BulkAccessLibrary.MemmoveToForeignHelper memmoveForeignHelper;

            protected CachedDispatch(Object receiver) {
                // insert adopts the dispatch node as a child of this dispatcher.
                this.dispatch = this.insert(BulkAccessLibraryGen.dynamicDispatchFactory.create(receiver));
                // The class is read through an uncached instance rather than through the adopted
                // child inserted just above.
                this.receiverClass = BulkAccessLibraryGen.dynamicDispatchFactory.getUncached(receiver).dispatch(receiver);
            }

            @Override
            public boolean accepts(Object receiver) {
                return this.dispatch.accepts(receiver) && this.dispatch.dispatch(receiver) == this.receiverClass;
            }

            @Override
            public boolean isAccessible(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                // With assertions enabled, checks that this dispatcher already has a parent; the
                // children inserted lazily below rely on that parent chain.
                assert LibraryExportImpl.assertAdopted(this);
                // Casts the receiver through the dispatch library before handing it to the static
                // implementation.
                return BulkAccessLibrary.isAccessible(this.dispatch.cast(receiver));
            }

            @Override
            public boolean isForeign(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                return BulkAccessLibrary.isForeign(this.dispatch.cast(receiver));
            }

            @Override
            public long getSize(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                // Each field is read once into a local, so the check and the call see the same
                // reference.
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_ = this.interopTypeNode;
                // The fast path needs both the bit and non-null fields, so a set bit whose fields
                // are not yet visible still falls to the slow path.
                if ((this.state & 1) != 0 && interopTypeNode_ != null) {
                    BulkAccessLibrary.GetSizeHelper sizeHelper_ = this.sizeHelper;
                    if (sizeHelper_ != null) {
                        return BulkAccessLibrary.getSize(receiver, interopTypeNode_, sizeHelper_);
                    }
                }

                // Leaves compiled code and discards it; the next compilation then sees the new
                // helpers and the set bit.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.getSizeSlow(receiver);
            }

            /**
             * Creates or reuses the caches, publishes them, sets bit 1, then runs the call with
             * the local references, so even the first call returns a real size.
             */
            private long getSizeSlow(Object receiver) {
                int s = this.state;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode__ = this.interopTypeNode;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_;
                // Reuses the shared type node if another message already created it; otherwise
                // inserts a new one.
                if (interopTypeNode__ != null) {
                    interopTypeNode_ = interopTypeNode__;
                } else {
                    interopTypeNode_ = this.insert(InteropNodes.InteropTypeNodeFactory.create());
                    // Null is reserved to mean that the shared cache is not yet created, so a
                    // factory that returns null is an error rather than a value to store.
                    if (interopTypeNode_ == null) {
                        throw new IllegalStateException("Specialization 'getSize(Object, GetInteropTypeNode, GetSizeHelper)' contains a shared cache with name 'getInteropTypeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }

                // Stores the shared node only while the field is still empty, so an existing node
                // is never replaced.
                if (this.interopTypeNode == null) {
                    // The fence orders the node's construction before the field write, so a reader
                    // that sees the field never sees a partly built node.
                    VarHandle.storeStoreFence();
                    this.interopTypeNode = interopTypeNode_;
                }

                // The exclusive helper is created anew on each slow-path entry and replaces any
                // earlier one.
                BulkAccessLibrary.GetSizeHelper sizeHelper_ = this.insert(InteropNodes.GetSizeHelperFactory.create());
                Objects.requireNonNull(sizeHelper_, "Specialization 'getSize(Object, GetInteropTypeNode, GetSizeHelper)' cache 'getSizeHelper' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // Same publication rule as the shared node: fence first, then the field write.
                VarHandle.storeStoreFence();
                this.sizeHelper = sizeHelper_;
                // The bit is set only after every field it guards has been written. Example: once
                // getSize and then memset have each run once, state is 1 | 2 = 3, and getCost
                // reports monomorphic.
                this.state = s | 1;
                return BulkAccessLibrary.getSize(receiver, interopTypeNode_, sizeHelper_);
            }

            /**
             * isAccessible, isForeign, createAccessor and prepare never set a bit, so calling only
             * those leaves the cost at uninitialized.
             */
            public NodeCost getCost() {
                // The cost changes from uninitialized to monomorphic once any message's bit is set.
                if (this.state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

            /**
             * Same pattern as getSize, with bit 2 guarding the shared type node and the memset
             * helper.
             */
            @Override
            public void memset(Object receiver, long offset, long length, byte value) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_ = this.interopTypeNode;
                if ((this.state & 2) != 0 && interopTypeNode_ != null) {
                    BulkAccessLibrary.MemsetHelper memsetHelper_ = this.memsetHelper;
                    if (memsetHelper_ != null) {
                        BulkAccessLibrary.memset(receiver, offset, length, value, interopTypeNode_, memsetHelper_);
                        return;
                    }
                }

                CompilerDirectives.transferToInterpreterAndInvalidate();
                this.memsetSlow(receiver, offset, length, value);
            }

            /**
             * Mirrors getSizeSlow; it sets bit 2 and leaves any bits already set in place.
             */
            private void memsetSlow(Object receiver, long offset, long length, byte value) {
                int s = this.state;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode__ = this.interopTypeNode;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_;
                if (interopTypeNode__ != null) {
                    interopTypeNode_ = interopTypeNode__;
                } else {
                    interopTypeNode_ = this.insert(InteropNodes.InteropTypeNodeFactory.create());
                    if (interopTypeNode_ == null) {
                        throw new IllegalStateException("Specialization 'memset(Object, long, long, byte, GetInteropTypeNode, MemsetHelper)' contains a shared cache with name 'getInteropTypeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }

                if (this.interopTypeNode == null) {
                    VarHandle.storeStoreFence();
                    this.interopTypeNode = interopTypeNode_;
                }

                BulkAccessLibrary.MemsetHelper memsetHelper_ = this.insert(InteropNodes.MemsetHelperFactory.create());
                Objects.requireNonNull(memsetHelper_, "Specialization 'memset(Object, long, long, byte, GetInteropTypeNode, MemsetHelper)' cache 'memset' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.memsetHelper = memsetHelper_;
                // Bit 2 is ORed into the state read at entry, so bits such as 1 from getSize
                // survive.
                this.state = s | 2;
                BulkAccessLibrary.memset(receiver, offset, length, value, interopTypeNode_, memsetHelper_);
            }

            @Override
            public void memmove(Object receiver, long offset, Object source, long otherOffset, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                // memmove needs only bit 4 and the cache node, because all eight values travel
                // inside that node.
                LibraryExportImpl.CachedDispatch.MemmoveCacheNode memmoveNode_ = this.memmoveNode;
                if ((this.state & 4) != 0 && memmoveNode_ != null) {
                    BulkAccessLibrary.memmove(receiver, offset, source, otherOffset, length, memmoveNode_.memmoveFromForeignHelper, memmoveNode_.memmoveToForeignHelper, memmoveNode_.sourceInteropTypeNode, memmoveNode_.targetInteropTypeNode, memmoveNode_.targetLib, memmoveNode_.conditionProfile, memmoveNode_.bufferProfile, memmoveNode_.nativeMemMove);
                    return;
                }

                CompilerDirectives.transferToInterpreterAndInvalidate();
                this.memmoveSlow(receiver, offset, source, otherOffset, length);
            }

            /**
             * Builds a complete MemmoveCacheNode before any of it becomes visible: the helpers are
             * inserted under the new node, not under this dispatcher, and the node is reachable
             * only after the final field write.
             */
            private void memmoveSlow(Object receiver, long offset, Object source, long otherOffset, long length) {
                int s = this.state;
                // The new node is inserted as a child first, so the helpers later inserted into it
                // have a parent chain.
                LibraryExportImpl.CachedDispatch.MemmoveCacheNode newNode = this.insert(new LibraryExportImpl.CachedDispatch.MemmoveCacheNode());
                BulkAccessLibrary.MemmoveFromForeignHelper memmoveFromForeignHelper_ = newNode.insert(InteropNodes.MemmoveFromForeignHelperFactory.create());
                Objects.requireNonNull(memmoveFromForeignHelper_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'memmove' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.memmoveFromForeignHelper = memmoveFromForeignHelper_;
                BulkAccessLibrary.MemmoveToForeignHelper memmoveToForeignHelper_ = newNode.insert(InteropNodes.MemmoveToForeignHelperFactory.create());
                Objects.requireNonNull(memmoveToForeignHelper_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'memmoveToForeign' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.memmoveToForeignHelper = memmoveToForeignHelper_;
                // Source and target get separate type node instances, unlike the uncached path,
                // which passes one instance twice.
                BulkAccessLibrary.GetInteropTypeNode sourceInteropTypeNode_ = newNode.insert(InteropNodes.InteropTypeNodeFactory.create());
                Objects.requireNonNull(sourceInteropTypeNode_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'getSourceInteropTypeNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.sourceInteropTypeNode = sourceInteropTypeNode_;
                BulkAccessLibrary.GetInteropTypeNode targetInteropTypeNode_ = newNode.insert(InteropNodes.InteropTypeNodeFactory.create());
                Objects.requireNonNull(targetInteropTypeNode_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'getTargetInteropTypeNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.targetInteropTypeNode = targetInteropTypeNode_;
                // Library for the other memmove object, dispatched through the factory with a
                // limit of 3, so it can serve several receiver classes instead of being bound to
                // one.
                BulkAccess targetLib_ = newNode.insert(BulkAccessLibraryGen.libraryFactory.createDispatched(3));
                Objects.requireNonNull(targetLib_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'targetLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.targetLib = targetLib_;
                // Profiles are plain objects, not nodes, so they are stored without insert.
                ConditionProfile conditionProfile_ = ConditionProfile.create();
                Objects.requireNonNull(conditionProfile_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'conditionProfile' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.conditionProfile = conditionProfile_;
                BranchProfile bufferProfile_ = BranchProfile.create();
                Objects.requireNonNull(bufferProfile_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'isBufferProfile' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.bufferProfile = bufferProfile_;
                NativeProfiledMemMove nativeMemMove_ = newNode.insert(NativeProfiledMemMoveNodeGen.create());
                Objects.requireNonNull(nativeMemMove_, "Specialization 'memmove(Object, long, Object, long, long, MemmoveFromForeignHelper, MemmoveToForeignHelper, GetInteropTypeNode, GetInteropTypeNode, LLVMManagedBulkAccessLibrary, ConditionProfile, BranchProfile, NativeProfiledMemMove)' cache 'nativeProfiledMemMove' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                newNode.nativeMemMove = nativeMemMove_;
                // One fence covers all eight field writes into the new node before the node itself
                // is published.
                VarHandle.storeStoreFence();
                this.memmoveNode = newNode;
                // On a later slow-path entry a new cache node replaces the old one; bit 4 simply
                // stays set.
                this.state = s | 4;
                // Runs on the locals rather than reading back the fields of the new node.
                BulkAccessLibrary.memmove(receiver, offset, source, otherOffset, length, memmoveFromForeignHelper_, memmoveToForeignHelper_, sourceInteropTypeNode_, targetInteropTypeNode_, targetLib_, conditionProfile_, bufferProfile_, nativeMemMove_);
            }

            @Override
            public void memmoveToNative(Object receiver, long offset, LLVMNativePointer pointer, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                BulkAccessLibrary.MemmoveFromForeignHelper memmoveFromForeignHelper_ = this.memmoveFromForeignHelper;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_ = this.interopTypeNode;
                // All three must hold: bit 8 set, the from-foreign helper present and the shared
                // type node present.
                if ((this.state & 8) != 0 && memmoveFromForeignHelper_ != null && interopTypeNode_ != null) {
                    BulkAccessLibrary.memmoveToNative(receiver, offset, pointer, length, memmoveFromForeignHelper_, interopTypeNode_);
                } else {
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    this.memmoveToNativeSlow(receiver, offset, pointer, length);
                }
            }

            /**
             * Unlike the other slow paths, this one creates and publishes its exclusive helper
             * before it resolves the shared type node; the order is harmless because bit 8 is set
             * last.
             */
            private void memmoveToNativeSlow(Object receiver, long offset, LLVMNativePointer pointer, long length) {
                int s = this.state;
                BulkAccessLibrary.MemmoveFromForeignHelper memmoveFromForeignHelper_ = this.insert(InteropNodes.MemmoveFromForeignHelperFactory.create());
                Objects.requireNonNull(memmoveFromForeignHelper_, "Specialization 'memmoveToNative(Object, long, LLVMNativePointer, long, MemmoveFromForeignHelper, GetInteropTypeNode)' cache 'memmove' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.memmoveFromForeignHelper = memmoveFromForeignHelper_;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode__ = this.interopTypeNode;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_;
                if (interopTypeNode__ != null) {
                    interopTypeNode_ = interopTypeNode__;
                } else {
                    interopTypeNode_ = this.insert(InteropNodes.InteropTypeNodeFactory.create());
                    if (interopTypeNode_ == null) {
                        throw new IllegalStateException("Specialization 'memmoveToNative(Object, long, LLVMNativePointer, long, MemmoveFromForeignHelper, GetInteropTypeNode)' contains a shared cache with name 'getInteropTypeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }

                if (this.interopTypeNode == null) {
                    VarHandle.storeStoreFence();
                    this.interopTypeNode = interopTypeNode_;
                }

                // Bit 8 is set only once both fields are in place.
                this.state = s | 8;
                BulkAccessLibrary.memmoveToNative(receiver, offset, pointer, length, memmoveFromForeignHelper_, interopTypeNode_);
            }

            @Override
            public void memmoveFromNative(Object receiver, long offset, LLVMNativePointer pointer, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_ = this.interopTypeNode;
                BulkAccessLibrary.MemmoveToForeignHelper memmoveToForeignHelper_ = this.memmoveToForeignHelper;
                // Fast path for bit 16: the shared type node plus this message's own to-foreign
                // helper.
                if ((this.state & 16) != 0 && interopTypeNode_ != null && memmoveToForeignHelper_ != null) {
                    BulkAccessLibrary.memmoveFromNative(receiver, offset, pointer, length, interopTypeNode_, memmoveToForeignHelper_);
                } else {
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    this.memmoveFromNativeSlow(receiver, offset, pointer, length);
                }
            }

            private void memmoveFromNativeSlow(Object receiver, long offset, LLVMNativePointer pointer, long length) {
                int s = this.state;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode__ = this.interopTypeNode;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_;
                if (interopTypeNode__ != null) {
                    interopTypeNode_ = interopTypeNode__;
                } else {
                    interopTypeNode_ = this.insert(InteropNodes.InteropTypeNodeFactory.create());
                    if (interopTypeNode_ == null) {
                        throw new IllegalStateException("Specialization 'memmoveFromNative(Object, long, LLVMNativePointer, long, GetInteropTypeNode, MemmoveToForeignHelper)' contains a shared cache with name 'getInteropTypeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }

                if (this.interopTypeNode == null) {
                    VarHandle.storeStoreFence();
                    this.interopTypeNode = interopTypeNode_;
                }

                // Stored in memmoveToForeignHelper, the field that memmoveFromNative reads;
                // memmoveForeign reads a different field.
                BulkAccessLibrary.MemmoveToForeignHelper memmoveToForeignHelper_ = this.insert(InteropNodes.MemmoveToForeignHelperFactory.create());
                Objects.requireNonNull(memmoveToForeignHelper_, "Specialization 'memmoveFromNative(Object, long, LLVMNativePointer, long, GetInteropTypeNode, MemmoveToForeignHelper)' cache 'memmove' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.memmoveToForeignHelper = memmoveToForeignHelper_;
                // Bit 16 marks memmoveFromNative as ready without touching the other bits.
                this.state = s | 16;
                BulkAccessLibrary.memmoveFromNative(receiver, offset, pointer, length, interopTypeNode_, memmoveToForeignHelper_);
            }

            @Override
            public void memmoveForeign(Object receiver, long offset, Object target, long otherOffset, long length) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_ = this.interopTypeNode;
                BulkAccessLibrary.MemmoveToForeignHelper memmoveForeignHelper_ = this.memmoveForeignHelper;
                // Fast path for bit 32, with the shared type node and the helper instance reserved
                // for memmoveForeign.
                if ((this.state & 32) != 0 && interopTypeNode_ != null && memmoveForeignHelper_ != null) {
                    BulkAccessLibrary.memmoveForeign(receiver, offset, target, otherOffset, length, interopTypeNode_, memmoveForeignHelper_);
                } else {
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    this.memmoveForeignSlow(receiver, offset, target, otherOffset, length);
                }
            }

            private void memmoveForeignSlow(Object receiver, long offset, Object target, long otherOffset, long length) {
                int s = this.state;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode__ = this.interopTypeNode;
                BulkAccessLibrary.GetInteropTypeNode interopTypeNode_;
                if (interopTypeNode__ != null) {
                    interopTypeNode_ = interopTypeNode__;
                } else {
                    interopTypeNode_ = this.insert(InteropNodes.InteropTypeNodeFactory.create());
                    if (interopTypeNode_ == null) {
                        throw new IllegalStateException("Specialization 'memmoveForeign(Object, long, Object, long, long, GetInteropTypeNode, MemmoveToForeignHelper)' contains a shared cache with name 'getInteropTypeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }

                if (this.interopTypeNode == null) {
                    VarHandle.storeStoreFence();
                    this.interopTypeNode = interopTypeNode_;
                }

                // Same helper type as memmoveFromNative but stored in memmoveForeignHelper, so the
                // two messages keep separate instances.
                BulkAccessLibrary.MemmoveToForeignHelper memmoveForeignHelper_ = this.insert(InteropNodes.MemmoveToForeignHelperFactory.create());
                Objects.requireNonNull(memmoveForeignHelper_, "Specialization 'memmoveForeign(Object, long, Object, long, long, GetInteropTypeNode, MemmoveToForeignHelper)' cache 'memmove' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.memmoveForeignHelper = memmoveForeignHelper_;
                // Bit 32 is set after the helper is published; the shared type node was published
                // above if it was absent.
                this.state = s | 32;
                BulkAccessLibrary.memmoveForeign(receiver, offset, target, otherOffset, length, interopTypeNode_, memmoveForeignHelper_);
            }

            /**
             * Needs no helpers and sets no bit; it passes this adopted dispatcher as the library
             * for the new accessor.
             */
            @Override
            public ManagedAccessNodes.Accessor createAccessor(Object receiver, long offset, Object target, Object byteType) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                return BulkAccessLibrary.createAccessor(receiver, offset, target, byteType, this);
            }

            @Override
            public void prepare(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

                assert LibraryExportImpl.assertAdopted(this);
                // Casts through the adopted dispatch library, as isAccessible and isForeign do.
                BulkAccessLibrary.prepare(this.dispatch.cast(receiver));
            }

            @DenyReplace
            @GeneratedBy(BulkAccessLibrary.class)
            private static final class MemmoveCacheNode extends Node implements DSLSupport.SpecializationDataNode {
                /**
                 * The four helper and type nodes are children of this node, so they are adopted
                 * under it rather than under the dispatcher.
                 */
                @Child
                BulkAccessLibrary.MemmoveFromForeignHelper memmoveFromForeignHelper;
                @Child
                BulkAccessLibrary.MemmoveToForeignHelper memmoveToForeignHelper;
                @Child
                BulkAccessLibrary.GetInteropTypeNode sourceInteropTypeNode;
                @Child
                BulkAccessLibrary.GetInteropTypeNode targetInteropTypeNode;
                /**
                 * BulkAccess library for the other memmove object, created dispatched rather than
                 * bound to a single receiver.
                 */
                @Child
                BulkAccess targetLib;
                /**
                 * CompilationFinal, so compiled code treats the profile reference as a constant
                 * once the node is published.
                 */
                @CompilerDirectives.CompilationFinal
                ConditionProfile conditionProfile;
                @CompilerDirectives.CompilationFinal
                BranchProfile bufferProfile;
                /**
                 * Native memmove node, adopted under this cache node together with the other
                 * helpers.
                 */
                @Child
                NativeProfiledMemMove nativeMemMove;

                MemmoveCacheNode() {
                }

                /**
                 * Reports no cost of its own, so the dispatcher's state alone decides the cost
                 * that is reported.
                 */
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }
        }
    }
}
