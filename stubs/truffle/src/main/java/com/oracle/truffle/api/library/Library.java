// Stand-in for the host's library base: a node that sends messages to the receivers it accepts.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

public abstract class Library extends Node {

    public abstract boolean accepts(Object receiver);
}
