/*
 * Maps intrinsic function names to node factories for managed mode. A static map starts as a copy
 * of the inherited FACTORIES table. Registration then replaces the allocation, free and
 * polyglot-buffer entries with managed nodes, and adds long-double math functions and extra
 * allocation names. getFactory looks a signature up in this map through getFactoryDemangle, and
 * falls back to the superclass lookup when that yields null.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.llvm.managed.nodes.alloc.ManagedMallocNode;
import com.oracle.truffle.llvm.managed.nodes.alloc.PosixMemalignNode;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.LongDoubleMathIntrinsics;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.MemoryIntrinsics;
import com.oracle.truffle.llvm.managed.nodes.intrinsics.interop.PolyglotFromBufferNode;
import com.oracle.truffle.llvm.parser.factories.BasicIntrinsicsProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.nodes.intrinsics.llvm.LLVMMemoryIntrinsicFactory;

import java.util.concurrent.ConcurrentHashMap;

public class ManagedIntrinsicsProvider extends BasicIntrinsicsProvider {

    public ManagedIntrinsicsProvider(LLVMLanguage language) {
        super(language);
    }

    @Override
    protected LLVMTypedIntrinsicFactory getFactory(String parameterizedSignatureString) {
        LLVMTypedIntrinsicFactory factory = getFactoryDemangle(parameterizedSignatureString, INTRINSIC_FACTORIES);
        // Only a null result from this map triggers the fallback, so an entry registered here
        // always wins over the inherited lookup for the same name.
        return factory == null ? super.getFactory(parameterizedSignatureString) : factory;
    }

    /**
     * Shared by all instances and filled once in the static initializer.
     * ThreadingIntrinsicsProvider copies it, so every entry registered here also reaches that
     * subclass.
     */
    protected static final ConcurrentHashMap<String, LLVMTypedIntrinsicFactory> INTRINSIC_FACTORIES = new ConcurrentHashMap<>();

    static {
        // The copy must come first: replaceIntrinsic asserts that the name is already present, so
        // replacing into an empty map would fail when assertions are enabled.
        INTRINSIC_FACTORIES.putAll(FACTORIES);
        registerMemoryIntrinsics();
        registerManagedMallocIntrinsics();
        registerPolyglotIntrinsics();
        registerMathIntrinsics();
    }

    private static void registerPolyglotIntrinsics() {
        // Every factory here skips args index 0 and takes the call's operands from index 1 onward.
        // Both buffer variants build the same node from indices 1 and 2; the leading boolean is
        // true only for the non-const name.
        replaceIntrinsic("polyglot_from_buffer", (args, factory) -> PolyglotFromBufferNode.create(true, args.get(1), args.get(2)));
        replaceIntrinsic("polyglot_from_const_buffer", (args, factory) -> PolyglotFromBufferNode.create(false, args.get(1), args.get(2)));
    }

    private static void registerMemoryIntrinsics() {
        // sulong_malloc_native keeps the LLVMMallocNodeGen allocation. malloc and default_malloc
        // share one managed factory instance, created once on the next line.
        addIntrinsic("sulong_malloc_native", (args, factory) -> LLVMMemoryIntrinsicFactory.LLVMMallocNodeGen.create(args.get(1)));
        LLVMIntrinsicFactory mallocFactory = (args, factory) -> ManagedMallocNode.create(args.get(1));
        replaceIntrinsic("malloc", mallocFactory);
        addIntrinsic("default_malloc", mallocFactory);
        replaceIntrinsic("calloc", (args, factory) -> MemoryIntrinsics.Calloc.create(args.get(1), args.get(2)));
        replaceIntrinsic("realloc", (args, factory) -> MemoryIntrinsics.Realloc.create(args.get(1), args.get(2)));
        replaceIntrinsic("posix_memalign", (args, factory) -> PosixMemalignNode.create(args.get(1), args.get(2), args.get(3)));
        replaceIntrinsic("free", (args, factory) -> MemoryIntrinsics.Free.create(args.get(1)));
        // Only args index 2, the second C argument, is passed to the managed allocator; index 1 is
        // not used by this node.
        replaceIntrinsic("aligned_alloc", (args, factory) -> ManagedMallocNode.create(args.get(2)));
    }

    private static void registerMathIntrinsics() {
        // The long-double functions go through addIntrinsic rather than replaceIntrinsic, so none
        // of them needs an inherited entry to exist first.
        addIntrinsic("sqrtl", (args, factory) -> LongDoubleMathIntrinsics.Sqrt.create(args.get(1)));
        addIntrinsic("logl", (args, factory) -> LongDoubleMathIntrinsics.Log.create(args.get(1)));
        addIntrinsic("log2l", (args, factory) -> LongDoubleMathIntrinsics.Log2.create(args.get(1)));
        addIntrinsic("log10l", (args, factory) -> LongDoubleMathIntrinsics.Log10.create(args.get(1)));
        addIntrinsic("log1pl", (args, factory) -> LongDoubleMathIntrinsics.Log1p.create(args.get(1)));
        addIntrinsic("rintl", (args, factory) -> LongDoubleMathIntrinsics.Rint.create(args.get(1)));
        addIntrinsic("ceill", (args, factory) -> LongDoubleMathIntrinsics.Ceil.create(args.get(1)));
        addIntrinsic("floorl", (args, factory) -> LongDoubleMathIntrinsics.Floor.create(args.get(1)));
        addIntrinsic("fabsl", (args, factory) -> LongDoubleMathIntrinsics.Fabs.create(args.get(1)));
        addIntrinsic("expl", (args, factory) -> LongDoubleMathIntrinsics.Exp.create(args.get(1)));
        addIntrinsic("exp2l", (args, factory) -> LongDoubleMathIntrinsics.Exp2.create(args.get(1)));
        addIntrinsic("expm1l", (args, factory) -> LongDoubleMathIntrinsics.Expm1.create(args.get(1)));
        addIntrinsic("ldexpl", (args, factory) -> LongDoubleMathIntrinsics.Ldexp.create(args.get(1), args.get(2)));
        addIntrinsic("modfl", (args, factory) -> LongDoubleMathIntrinsics.Modf.create(args.get(1), args.get(2)));
        addIntrinsic("fmodl", (args, factory) -> LongDoubleMathIntrinsics.Fmod.create(args.get(1), args.get(2)));
        addIntrinsic("powl", (args, factory) -> LongDoubleMathIntrinsics.Pow.create(args.get(1), args.get(2)));
        addIntrinsic("sinl", (args, factory) -> LongDoubleMathIntrinsics.Sin.create(args.get(1)));
        addIntrinsic("sinhl", (args, factory) -> LongDoubleMathIntrinsics.Sinh.create(args.get(1)));
        addIntrinsic("asinl", (args, factory) -> LongDoubleMathIntrinsics.Asin.create(args.get(1)));
        addIntrinsic("cosl", (args, factory) -> LongDoubleMathIntrinsics.Cos.create(args.get(1)));
        addIntrinsic("coshl", (args, factory) -> LongDoubleMathIntrinsics.Cosh.create(args.get(1)));
        addIntrinsic("acosl", (args, factory) -> LongDoubleMathIntrinsics.Acos.create(args.get(1)));
        addIntrinsic("tanl", (args, factory) -> LongDoubleMathIntrinsics.Tan.create(args.get(1)));
        addIntrinsic("atan2l", (args, factory) -> LongDoubleMathIntrinsics.Atan2.create(args.get(1), args.get(2)));
        addIntrinsic("atanl", (args, factory) -> LongDoubleMathIntrinsics.Atan.create(args.get(1)));
        addIntrinsic("tanhl", (args, factory) -> LongDoubleMathIntrinsics.Tanh.create(args.get(1)));
        addIntrinsic("copysignl", (args, factory) -> LongDoubleMathIntrinsics.CopySign.create(args.get(1), args.get(2)));
    }

    private static void registerManagedMallocIntrinsics() {
        // Both names build the same managed malloc node from the single size operand at index 1.
        replaceIntrinsic("truffle_managed_malloc", (args, factory) -> ManagedMallocNode.create(args.get(1)));
        replaceIntrinsic("truffle_virtual_malloc", (args, factory) -> ManagedMallocNode.create(args.get(1)));
    }

    private static void addIntrinsic(String name, LLVMIntrinsicFactory fact) {
        // Delegates to the inherited add with this class's map. Whatever add does to the name,
        // such as demangling or handling a duplicate, is decided there.
        add(name, fact, INTRINSIC_FACTORIES);
    }

    private static void replaceIntrinsic(String name, LLVMIntrinsicFactory fact) {
        // put returns the previous mapping, which is null for a name not yet present. The check
        // runs only with assertions enabled; without them, a missing name is simply added.
        LLVMTypedIntrinsicFactory oldFactory = INTRINSIC_FACTORIES.put(name, fact);
        assert oldFactory != null : "intrinsic to be replaced needs to exist";
    }
}
