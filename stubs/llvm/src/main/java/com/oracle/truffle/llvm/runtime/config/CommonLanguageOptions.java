// Stand-in for the host's options common to every configuration; the stand-in has none, so
// options of one class compare equal.
package com.oracle.truffle.llvm.runtime.config;

import org.graalvm.options.OptionValues;

public abstract class CommonLanguageOptions {

    protected CommonLanguageOptions(OptionValues options) {
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
