// Stand-in for the host's generated-code support: only the marker of specialization data nodes.
package com.oracle.truffle.api.dsl;

public final class DSLSupport {

    private DSLSupport() {
    }

    public interface SpecializationDataNode {
    }
}
