// Stand-in for the host's basic intrinsic table. It holds the host's entries for the names that
// managed mode replaces or removes; with no native code here, each of them takes native memory
// through native malloc, which the memory capability answers.
package com.oracle.truffle.llvm.parser.factories;

import com.oracle.truffle.llvm.runtime.LLVMIntrinsicProvider;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.NodeFactory;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;
import com.oracle.truffle.llvm.runtime.nodes.intrinsics.llvm.LLVMMemoryIntrinsicFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasicIntrinsicsProvider implements LLVMIntrinsicProvider {

    public interface LLVMTypedIntrinsicFactory {

        LLVMExpressionNode generate(List<LLVMExpressionNode> args, NodeFactory nodeFactory);
    }

    public interface LLVMIntrinsicFactory extends LLVMTypedIntrinsicFactory {
    }

    private static final Pattern MANGLED_NAME = Pattern.compile("_Z(\\d+)(.*)");

    protected static final Map<String, LLVMTypedIntrinsicFactory> FACTORIES = new ConcurrentHashMap<>();

    static {
        // Every name in this table builds the same malloc node over argument entry 1 and ignores
        // the NodeFactory and any further arguments, whereas the real table builds a separate node
        // for each intrinsic.
        LLVMIntrinsicFactory nativeFactory = (args, factory) -> LLVMMemoryIntrinsicFactory.LLVMMallocNodeGen.create(args.get(1));
        for (String name : new String[]{"malloc", "calloc", "realloc", "free", "posix_memalign", "aligned_alloc", "truffle_managed_malloc", "truffle_virtual_malloc",
                        "polyglot_from_buffer", "polyglot_from_const_buffer", "pthread_exit", "__sulong_thread_create", "__sulong_thread_join", "__sulong_thread_self",
                        "__sulong_thread_key_create", "__sulong_thread_key_delete", "__sulong_thread_getspecific", "__sulong_thread_setspecific"}) {
            add(name, nativeFactory, FACTORIES);
        }
    }

    public BasicIntrinsicsProvider(LLVMLanguage language) {
    }

    protected LLVMTypedIntrinsicFactory getFactory(String name) {
        return getFactoryDemangle(name, FACTORIES);
    }

    /**
     * Looks the name up as it is and, for a mangled C++ name (_Z, length, name), as its plain name.
     */
    protected static LLVMTypedIntrinsicFactory getFactoryDemangle(String name, Map<String, LLVMTypedIntrinsicFactory> factories) {
        LLVMTypedIntrinsicFactory factory = factories.get(name);
        Matcher mangled = MANGLED_NAME.matcher(name);
        if (factory == null && mangled.matches() && Integer.parseInt(mangled.group(1)) <= mangled.group(2).length()) {
            factory = factories.get(mangled.group(2).substring(0, Integer.parseInt(mangled.group(1))));
        }
        return factory;
    }

    protected static void add(String name, LLVMIntrinsicFactory factory, Map<String, LLVMTypedIntrinsicFactory> factories) {
        factories.put(name, factory);
    }

    @Override
    public LLVMExpressionNode generateIntrinsicNode(String name, List<LLVMExpressionNode> arguments, NodeFactory nodeFactory) {
        LLVMTypedIntrinsicFactory factory = getFactory(name);
        return factory == null ? null : factory.generate(arguments, nodeFactory);
    }
}
