/*
 * Declares the option keys and help texts for managed mode, and turns the allowed-layouts string
 * into a bit mask. collectOptionDescriptors copies the descriptors of ManagedOptionDescriptors
 * into a list, which ManagedConfigurationFactory returns. allowedLayoutMask parses the
 * comma-separated option read from a context; ObjectLayout gives each layout a short code and a
 * bit of one shifted by its ordinal. The two language accessors read the PointerProtectionMemory
 * capability rather than the raw options.
 */
package com.oracle.truffle.llvm.managedmemory;

import com.oracle.truffle.api.CompilerAsserts;
import com.oracle.truffle.llvm.managed.exceptions.ManagedOptionException;
import com.oracle.truffle.llvm.runtime.LLVMContext;
import com.oracle.truffle.llvm.runtime.LLVMLanguage;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;

public final class ManagedOptions {

    private static final String LIST_SEPARATOR = ",";

    public static final String MANAGED_OPTION = "llvm.managed";
    static final String MANAGED_DESCRIPTION = "Enables managed mode, where all memory is managed and native memory, handles and native allocation are refused.";
    public static final OptionKey<Boolean> ENABLED = new OptionKey<>(false);

    static final String ALLOWED_LAYOUTS_OPTION = "llvm.allowedLayouts";
    static final String ALLOWED_LAYOUTS_DESCRIPTION = "Determines which layouts can be used for managed objects.";
    /**
     * The default is the two fallback codes joined by the separator, "GF,OF", which parses to mask
     * 6.
     */
    public static final OptionKey<String> ALLOWED_LAYOUTS = new OptionKey<>(String.join(LIST_SEPARATOR,
                    ObjectLayout.GenericFallback.code,
                    ObjectLayout.OptimizedFallback.code));

    public static final String DEAD_POINTER_PROTECTION_OPTION = "llvm.deadPointerProtection";
    static final String DEAD_POINTER_PROTECTION_DESCRIPTION = "If set to ERROR, reading dead pointers as primitive values leads to an error. " +
                    "If set to MASK, such reading is allowed, but a special I64 placeholder is used. " +
                    "Otherwise, dead pointers are left unprotected.";
    public static final OptionKey<PointerProtectionMemory.DeadPointerMode> DEAD_POINTER_PROTECTION = new OptionKey<>(PointerProtectionMemory.DeadPointerMode.ERROR);

    public static final String PARTIAL_POINTER_CONVERSION_OPTION = "llvm.partialPointerConversion";
    static final String PARTIAL_POINTER_CONVERSION_DESCRIPTION = "If true, alive pointers are converted to a long value when being partially involved in reading a primitive value. " +
                    "Otherwise, a special I64 placeholder is used.";
    public static final OptionKey<Boolean> PARTIAL_POINTER_CONVERSION = new OptionKey<>(true);

    public static List<OptionDescriptor> collectOptionDescriptors() {
        // A fresh ArrayList is built on every call, so callers may modify the result without
        // affecting later calls.
        ArrayList<OptionDescriptor> descriptors = new ArrayList<>();
        for (OptionDescriptor descriptor : optionDescriptors()) {
            descriptors.add(descriptor);
        }
        return descriptors;
    }

    public static OptionDescriptors optionDescriptors() {
        return new ManagedOptionDescriptors();
    }

    /**
     * Example: "GF, OF" splits to "GF" and " OF"; after trimming these give bits 2 and 4, so the
     * mask is 6. "ALL" returns 7 at once, whatever came before it. Empty pieces, as in "GF,,", are
     * skipped. A string made only of separators or spaces leaves the mask at 0 and throws. An
     * unknown code such as "X" throws as soon as it is reached.
     */
    public static int allowedLayoutMask(LLVMContext context) {
        CompilerAsserts.neverPartOfCompilation();
        int mask = 0;
        String[] layouts = context.getEnv().getOptions().get(ALLOWED_LAYOUTS).split(LIST_SEPARATOR);
        for (String layout : layouts) {
            String trimmedLayout = layout.trim();
            if (!trimmedLayout.isEmpty()) {
                if (trimmedLayout.equals(ObjectLayout.ALL_LAYOUTS)) {
                    return ObjectLayout.allowAllLayouts();
                }
                int bit = ObjectLayout.bitForCode(trimmedLayout);
                // bitForCode signals an unknown code with -1, while real bits are 1, 2 or 4, so
                // the positive test tells them apart.
                if (bit > 0) {
                    mask |= bit;
                } else {
                    throw new ManagedOptionException("Invalid value specified for " + ALLOWED_LAYOUTS_OPTION + ": " + trimmedLayout);
                }
            }
        }
        if (mask == 0) {
            throw new ManagedOptionException("No value specified for " + ALLOWED_LAYOUTS_OPTION);
        }
        return mask;
    }

    public enum ObjectLayout {
        Native("N"),
        GenericFallback("GF"),
        OptimizedFallback("OF");

        public static final String ALL_LAYOUTS = "ALL";
        public static final ObjectLayout[] VALUES = values();

        public final String code;

        /**
         * Takes the constant name such as "Native", not the short code. Enum.valueOf throws
         * IllegalArgumentException for an unknown name.
         */
        public static ObjectLayout parse(String name) {
            return Enum.valueOf(ObjectLayout.class, name);
        }

        ObjectLayout(String code) {
            this.code = code;
        }

        public int getBit() {
            // Native gets 1, GenericFallback 2 and OptimizedFallback 4. Reordering the constants
            // changes every bit and the meaning of stored masks.
            return 1 << ordinal();
        }

        public static int bitForCode(String code) {
            for (ObjectLayout layout : VALUES) {
                if (layout.code.equals(code)) {
                    return layout.getBit();
                }
            }
            return -1;
        }

        public static int allowAllLayouts() {
            // With three layouts this is (1 << 3) - 1 = 7, every layout bit set. It grows
            // automatically if a constant is added.
            return (1 << VALUES.length) - 1;
        }
    }

    public static PointerProtectionMemory.DeadPointerMode deadPointerMode(LLVMLanguage language) {
        CompilerAsserts.neverPartOfCompilation();
        // The mode comes from the memory capability chosen for the language, not from the option
        // values directly.
        return language.getCapability(PointerProtectionMemory.class).getMode();
    }

    public static boolean isPartialPointerConversion(LLVMLanguage language) {
        CompilerAsserts.neverPartOfCompilation();
        // Partial pointer conversion is reported through the capability's keep-alive flag.
        return language.getCapability(PointerProtectionMemory.class).isKeepAlive();
    }
}
