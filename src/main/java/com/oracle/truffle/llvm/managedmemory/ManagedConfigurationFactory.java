/*
 * Supplies the managed-mode configuration to the LLVM runtime. parseOptions yields an options
 * object only when the managed flag is set. Those options are then handed to createConfiguration,
 * which wraps them with the language and registry in a ManagedConfiguration.
 * ManagedLanguageOptions adds the dead-pointer mode and the partial-pointer flag to the common
 * options, so two option sets compare equal only when they also agree on these two values.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.llvm.runtime.ContextExtension;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;
import com.oracle.truffle.llvm.runtime.config.CommonLanguageOptions;
import com.oracle.truffle.llvm.runtime.config.Configuration;
import com.oracle.truffle.llvm.runtime.config.ConfigurationFactory;

import java.util.List;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionValues;

public final class ManagedConfigurationFactory implements ConfigurationFactory<ManagedConfigurationFactory.ManagedLanguageOptions> {

    static final class ManagedLanguageOptions extends CommonLanguageOptions {
        /**
         * How reading dead pointers as primitive values is handled.
         */
        final PointerProtectionMemory.DeadPointerMode deadPointerMode;

        /**
         * Should alive pointers be replaced with a 64-bit number during partial reads.
         */
        final boolean partialPointerConversion;

        /**
         * Both added fields are read once from the option values here and are final afterwards, so
         * an options object never changes after parsing.
         */
        private ManagedLanguageOptions(OptionValues options) {
            super(options);
            this.deadPointerMode = options.get(ManagedOptions.DEAD_POINTER_PROTECTION);
            this.partialPointerConversion = options.get(ManagedOptions.PARTIAL_POINTER_CONVERSION);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ManagedLanguageOptions)) {
                return false;
            }
            ManagedLanguageOptions other = (ManagedLanguageOptions) obj;
            // The inherited fields are compared first; the two managed fields are checked only
            // when those match.
            if (!super.equals(other)) {
                return false;
            }
            return deadPointerMode == other.deadPointerMode && partialPointerConversion == other.partialPointerConversion;
        }

        @Override
        public int hashCode() {
            // Only the inherited hash is used. Equal objects still hash equally as long as the
            // inherited equals and hashCode agree. Option sets that differ only in the two managed
            // fields share a hash value.
            return 3 * super.hashCode();
        }
    }

    public static boolean isEnabled(OptionValues options) {
        return options.get(ManagedOptions.ENABLED);
    }

    @Override
    public ManagedLanguageOptions parseOptions(OptionValues options) {
        if (isEnabled(options)) {
            return new ManagedLanguageOptions(options);
        } else {
            // A null result means managed mode was not requested, so no managed options exist to
            // build a configuration from.
            return null;
        }
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public List<OptionDescriptor> getOptionDescriptors() {
        return ManagedOptions.collectOptionDescriptors();
    }

    @Override
    public String getName() {
        return "managed mode";
    }

    @Override
    public String getHint() {
        return "enabled via --llvm.managed";
    }

    @Override
    public Configuration createConfiguration(LLVMLanguage language, ContextExtension.Registry registry, ManagedLanguageOptions options) {
        return new ManagedConfiguration(language, registry, options);
    }
}
