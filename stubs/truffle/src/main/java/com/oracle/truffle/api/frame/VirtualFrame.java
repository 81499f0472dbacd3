// Stand-in for the host's frame type; the stand-in's nodes keep no frame state.
package com.oracle.truffle.api.frame;

public interface VirtualFrame {
}
