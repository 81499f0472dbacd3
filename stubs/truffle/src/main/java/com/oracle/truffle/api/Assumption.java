// Stand-in for the host's assumption type; the project only passes it on.
package com.oracle.truffle.api;

public interface Assumption {
}
