// Stand-in for the host's language: the part that loads the plug-in. It reads --name[=value]
// option strings against the descriptors of every ConfigurationFactory found by ServiceLoader,
// asks the factories in priority order to parse the options, and creates the configuration of the
// first that answers. Nodes reach the started language and its context through get(node).
package com.oracle.truffle.llvm.runtime;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.llvm.runtime.config.Configuration;
import com.oracle.truffle.llvm.runtime.config.ConfigurationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionValues;

public final class LLVMLanguage {

    private static volatile LLVMLanguage current;

    private final LLVMContext context;
    private Configuration configuration;

    private LLVMLanguage(OptionValues options) {
        // The Env is built here straight from the option values, whereas in Truffle only the
        // engine creates a language's Env.
        this.context = new LLVMContext(new TruffleLanguage.Env(options));
    }

    /**
     * Starts the host with the given option strings; an unknown option, a bad value or options
     * that no configuration factory takes raise IllegalArgumentException.
     */
    public static LLVMLanguage create(String... arguments) {
        List<ConfigurationFactory<?>> factories = new ArrayList<>();
        ServiceLoader.load(ConfigurationFactory.class).forEach(factories::add);
        factories.sort((a, b) -> b.getPriority() - a.getPriority());
        Map<String, OptionDescriptor> descriptors = new HashMap<>();
        for (ConfigurationFactory<?> factory : factories) {
            for (OptionDescriptor descriptor : factory.getOptionDescriptors()) {
                descriptors.put(descriptor.getName(), descriptor);
            }
        }
        Map<OptionKey<?>, Object> values = new HashMap<>();
        for (String argument : arguments) {
            int split = argument.indexOf('=');
            String name = argument.substring(0, split < 0 ? argument.length() : split);
            OptionDescriptor descriptor = name.startsWith("--") ? descriptors.get(name.substring(2)) : null;
            if (descriptor == null) {
                throw new IllegalArgumentException("Unknown option: " + argument);
            }
            values.put(descriptor.getKey(), parseValue(descriptor, split < 0 ? "true" : argument.substring(split + 1)));
        }
        LLVMLanguage language = new LLVMLanguage(new OptionValues(values));
        List<String> available = new ArrayList<>();
        for (ConfigurationFactory<?> factory : factories) {
            language.configuration = createConfiguration(factory, language);
            if (language.configuration != null) {
                current = language;
                return language;
            }
            available.add(factory.getName() + " (" + factory.getHint() + ")");
        }
        throw new IllegalArgumentException("No configuration takes these options; available: " + String.join(", ", available));
    }

    private static Object parseValue(OptionDescriptor descriptor, String value) {
        Object defaultValue = descriptor.getKey().getDefaultValue();
        if (defaultValue instanceof String) {
            return value;
        }
        Object[] choices = defaultValue instanceof Boolean ? new Object[]{true, false} : defaultValue.getClass().getEnumConstants();
        for (Object choice : choices) {
            if (choice.toString().equals(value)) {
                return choice;
            }
        }
        throw new IllegalArgumentException("Invalid value for option " + descriptor.getName() + ": " + value);
    }

    private static <O> Configuration createConfiguration(ConfigurationFactory<O> factory, LLVMLanguage language) {
        O options = factory.parseOptions(language.context.getEnv().getOptions());
        return options == null ? null : factory.createConfiguration(language, new ContextExtension.Registry(), options);
    }

    /**
     * Ignores the node and returns the language most recently started by create, which all threads
     * share through the volatile field; the real LLVMLanguage.get looks up the language of the
     * node's current context.
     */
    public static LLVMLanguage get(Node node) {
        return current;
    }

    LLVMContext getContext() {
        return context;
    }

    public <C> C getCapability(Class<C> type) {
        return configuration.getCapability(type);
    }
}
