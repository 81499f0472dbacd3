// Stand-in for the host's 80-bit long double: it keeps the value as a double, which is as far as
// the project computes it.
package com.oracle.truffle.llvm.runtime.floating;

public final class LLVM80BitFloat {

    private final double value;

    private LLVM80BitFloat(double value) {
        this.value = value;
    }

    public static LLVM80BitFloat fromDouble(double value) {
        return new LLVM80BitFloat(value);
    }

    public double toDoubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
