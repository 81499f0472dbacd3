// Stand-in for the host's marker of nodes that may not be replaced.
package com.oracle.truffle.api.nodes;

public @interface DenyReplace {
}
