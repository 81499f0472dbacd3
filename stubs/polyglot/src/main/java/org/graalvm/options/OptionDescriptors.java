// Stand-in for the host's option descriptors: a set of descriptors, found by option name.
package org.graalvm.options;

public interface OptionDescriptors extends Iterable<OptionDescriptor> {

    OptionDescriptor get(String optionName);
}
