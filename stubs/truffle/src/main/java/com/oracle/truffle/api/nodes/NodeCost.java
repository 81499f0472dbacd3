// Stand-in for the host's node cost kinds.
package com.oracle.truffle.api.nodes;

/**
 * The host's enum also has POLYMORPHIC.
 */
public enum NodeCost {
    NONE,
    UNINITIALIZED,
    MONOMORPHIC,
    MEGAMORPHIC
}
