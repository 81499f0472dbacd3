// Stand-in for the host's language base: only the environment that holds the option values.
package com.oracle.truffle.api;

import org.graalvm.options.OptionValues;

public abstract class TruffleLanguage {

    public static final class Env {

        private final OptionValues options;

        /**
         * Unlike the host's Env, this one can be built by callers.
         */
        public Env(OptionValues options) {
            this.options = options;
        }

        public OptionValues getOptions() {
            return options;
        }
    }
}
