// Stand-in for the host's option values: the values set on the command line, else the defaults.
package org.graalvm.options;

import java.util.Map;

public final class OptionValues {

    private final Map<OptionKey<?>, Object> values;

    /**
     * The host's OptionValues is an interface, without this constructor.
     */
    public OptionValues(Map<OptionKey<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(OptionKey<T> key) {
        return values.containsKey(key) ? (T) values.get(key) : key.getDefaultValue();
    }
}
