// Stand-in for the host's options common to every configuration; the stand-in has none.
package com.oracle.truffle.llvm.runtime.config;

import org.graalvm.options.OptionValues;

public abstract class CommonLanguageOptions {

    protected CommonLanguageOptions(OptionValues options) {
    }
}
