// Stand-in for the host's node base: children are adopted by insert, which sets their parent.
package com.oracle.truffle.api.nodes;

public abstract class Node {

    private Node parent;

    public @interface Child {
    }

    public @interface Children {
    }

    public final <T extends Node> T insert(T newChild) {
        // Only the parent is set; the host adopts grandchildren too.
        if (newChild != null && newChild.isAdoptable()) {
            ((Node) newChild).parent = this;
        }
        return newChild;
    }

    public final Node getParent() {
        return parent;
    }

    public boolean isAdoptable() {
        return true;
    }
}
