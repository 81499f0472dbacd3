// Stand-in for the host's call target: a function that can be called with arguments.
package com.oracle.truffle.api;

public interface CallTarget {

    Object call(Object... arguments);
}
