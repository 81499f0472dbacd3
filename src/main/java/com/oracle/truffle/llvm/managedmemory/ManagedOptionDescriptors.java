/*
 * Describes the four managed-mode options, pairing each key from ManagedOptions with its option
 * name and help text, so the options framework can look them up by name or iterate over them.
 */
package com.oracle.truffle.llvm.managedmemory;

import java.util.Iterator;
import java.util.List;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;

/**
 * Describes the managed-mode options of {@link ManagedOptions} under their option names.
 */
final class ManagedOptionDescriptors implements OptionDescriptors {

    /**
     * Immutable and in a fixed order; the tests expect exactly four entries, each with non-empty
     * help.
     */
    private static final List<OptionDescriptor> DESCRIPTORS = List.of(
                    OptionDescriptor.newBuilder(ManagedOptions.ENABLED, ManagedOptions.MANAGED_OPTION).help(ManagedOptions.MANAGED_DESCRIPTION).build(),
                    OptionDescriptor.newBuilder(ManagedOptions.ALLOWED_LAYOUTS, ManagedOptions.ALLOWED_LAYOUTS_OPTION).help(ManagedOptions.ALLOWED_LAYOUTS_DESCRIPTION).build(),
                    OptionDescriptor.newBuilder(ManagedOptions.DEAD_POINTER_PROTECTION, ManagedOptions.DEAD_POINTER_PROTECTION_OPTION).help(ManagedOptions.DEAD_POINTER_PROTECTION_DESCRIPTION).build(),
                    OptionDescriptor.newBuilder(ManagedOptions.PARTIAL_POINTER_CONVERSION, ManagedOptions.PARTIAL_POINTER_CONVERSION_OPTION).help(ManagedOptions.PARTIAL_POINTER_CONVERSION_DESCRIPTION).build());

    @Override
    public OptionDescriptor get(String optionName) {
        // A linear scan by exact name; an unknown name gives null.
        for (OptionDescriptor descriptor : DESCRIPTORS) {
            if (descriptor.getName().equals(optionName)) {
                return descriptor;
            }
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Iterates in the order declared above.
        return DESCRIPTORS.iterator();
    }
}
