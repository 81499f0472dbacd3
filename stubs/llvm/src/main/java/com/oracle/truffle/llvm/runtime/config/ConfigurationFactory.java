// Stand-in for the host's configuration factory service.
package com.oracle.truffle.llvm.runtime.config;

import com.oracle.truffle.llvm.runtime.ContextExtension;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;

import java.util.List;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionValues;

public interface ConfigurationFactory<O> {

    /**
     * The factory's own view of the options, or null when this factory is not chosen.
     */
    O parseOptions(OptionValues options);

    int getPriority();

    List<OptionDescriptor> getOptionDescriptors();

    String getName();

    String getHint();

    Configuration createConfiguration(LLVMLanguage language, ContextExtension.Registry registry, O options);
}
