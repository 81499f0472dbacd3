/*
 * Builds nodes for the long double math functions. Each converts its arguments to double, applies
 * a java.lang.Math operation and converts the result back with LLVM80BitFloat.fromDouble. Unary
 * and Binary are the shared node shapes, each holding the operator to apply. The public nested
 * classes only offer create factories that pair an operation with one of those shapes. Modf stands
 * apart because it also stores a second result through a pointer. Results therefore have double
 * range and precision, not the full 80-bit format.
 */
package com.oracle.truffle.llvm.managed.nodes.intrinsics;

import com.oracle.truffle.llvm.managed.nodes.memory.ManagedAccessNodes;
import com.oracle.truffle.llvm.runtime.floating.LLVM80BitFloat;
import com.oracle.truffle.llvm.runtime.nodes.api.LLVMExpressionNode;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * The long double functions of the C library (sqrtl, ...), computed through double.
 */
public final class LongDoubleMathIntrinsics {

    private LongDoubleMathIntrinsics() {
    }

    /**
     * Accepts an LLVM80BitFloat or any boxed Number, so an int argument such as ldexpl's exponent
     * takes the same path. Anything else throws ClassCastException.
     */
    private static double toDouble(Object value) {
        return value instanceof LLVM80BitFloat ? ((LLVM80BitFloat) value).toDoubleValue() : ((Number) value).doubleValue();
    }

    private static final class Unary extends ManagedIntrinsicNode {

        /**
         * The operator applied to the converted argument; it is fixed at construction.
         */
        private final DoubleUnaryOperator function;

        Unary(LLVMExpressionNode x, DoubleUnaryOperator function) {
            super(x);
            this.function = function;
        }

        @Override
        protected Object execute(Object[] values) {
            // For example, sqrtl(4.0L): the argument becomes 4.0, Math.sqrt gives 2.0 and
            // fromDouble wraps that back as a long double.
            return LLVM80BitFloat.fromDouble(function.applyAsDouble(toDouble(values[0])));
        }
    }

    /**
     * A function of two arguments; the second is a long double, or the int exponent of ldexpl.
     */
    private static final class Binary extends ManagedIntrinsicNode {

        private final DoubleBinaryOperator function;

        Binary(LLVMExpressionNode x, LLVMExpressionNode y, DoubleBinaryOperator function) {
            super(x, y);
            this.function = function;
        }

        @Override
        protected Object execute(Object[] values) {
            // Both arguments are converted the same way, in evaluation order, before the operator
            // sees them.
            return LLVM80BitFloat.fromDouble(function.applyAsDouble(toDouble(values[0]), toDouble(values[1])));
        }
    }

    public static final class Sqrt {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::sqrt);
        }
    }

    public static final class Log {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::log);
        }
    }

    public static final class Log2 {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            // An exact power of two scales to 1.0 by minus its exponent, so the exponent itself is
            // returned. For example, 8.0 has exponent 3 and scalb(8.0, -3) is 1.0, so the result
            // is exactly 3. Any other value uses log(value) / log(2), so 10.0 gives about 3.3219.
            return new Unary(x, value -> Math.scalb(value, -Math.getExponent(value)) == 1.0 ? Math.getExponent(value) : Math.log(value) / Math.log(2));
        }
    }

    public static final class Log10 {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::log10);
        }
    }

    public static final class Log1p {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            // Math.log1p works on the argument directly rather than on a computed 1 + x, so tiny
            // arguments such as 1e-20 are not lost to rounding.
            return new Unary(x, Math::log1p);
        }
    }

    public static final class Rint {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            // Rounds half to even, so 2.5 gives 2.0 and 3.5 gives 4.0.
            return new Unary(x, Math::rint);
        }
    }

    public static final class Ceil {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::ceil);
        }
    }

    public static final class Floor {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::floor);
        }
    }

    public static final class Fabs {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            // Math::abs resolves to the double overload because the target type is
            // DoubleUnaryOperator, so -0.0 gives 0.0.
            return new Unary(x, Math::abs);
        }
    }

    public static final class Exp {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::exp);
        }
    }

    public static final class Exp2 {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            // Computes 2 to the power of the argument through Math.pow, so 3.0 gives 8.0 and -1.0
            // gives 0.5.
            return new Unary(x, value -> Math.pow(2, value));
        }
    }

    public static final class Expm1 {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::expm1);
        }
    }

    public static final class Ldexp {

        public static LLVMExpressionNode create(LLVMExpressionNode x, LLVMExpressionNode y) {
            // The exponent arrives as a double and is cast back to int for scalb. For example,
            // ldexpl(1.5, 3) is 1.5 times 8, which is 12.0.
            return new Binary(x, y, (value, exponent) -> Math.scalb(value, (int) exponent));
        }
    }

    /**
     * modfl(x, iptr): stores the integral part of x at iptr and returns the fraction, which keeps
     * the sign of x and is zero for an infinite x.
     */
    public static final class Modf extends ManagedIntrinsicNode {

        private Modf(LLVMExpressionNode x, LLVMExpressionNode integralPart) {
            super(x, integralPart);
        }

        public static Modf create(LLVMExpressionNode x, LLVMExpressionNode integralPart) {
            return new Modf(x, integralPart);
        }

        @Override
        protected Object execute(Object[] values) {
            double x = toDouble(values[0]);
            // Rounds toward zero: -2.5 gives an integral part of -2.0 and a fraction of -0.5,
            // while 2.5 gives 2.0 and 0.5.
            double integral = x < 0 ? Math.ceil(x) : Math.floor(x);
            // The integral part is stored at iptr as an LLVM80BitFloat before the fraction is
            // computed and returned.
            ManagedAccessNodes.writeObject(this, values[1], LLVM80BitFloat.fromDouble(integral));
            // For an infinite x, x minus its integral part would be NaN, hence the explicit zero.
            // copySign then turns that zero into -0.0 for negative infinity, and likewise for a
            // negative whole number such as -3.0.
            return LLVM80BitFloat.fromDouble(Math.copySign(Double.isInfinite(x) ? 0 : x - integral, x));
        }
    }

    public static final class Fmod {

        public static LLVMExpressionNode create(LLVMExpressionNode x, LLVMExpressionNode y) {
            // Java's % on doubles truncates toward zero and gives the result the dividend's sign,
            // so 5.5 % 2 is 1.5 and -5.5 % 2 is -1.5.
            return new Binary(x, y, (dividend, divisor) -> dividend % divisor);
        }
    }

    public static final class Pow {

        public static LLVMExpressionNode create(LLVMExpressionNode x, LLVMExpressionNode y) {
            return new Binary(x, y, Math::pow);
        }
    }

    public static final class Sin {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::sin);
        }
    }

    public static final class Sinh {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::sinh);
        }
    }

    public static final class Asin {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::asin);
        }
    }

    public static final class Cos {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::cos);
        }
    }

    public static final class Cosh {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::cosh);
        }
    }

    public static final class Acos {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::acos);
        }
    }

    public static final class Tan {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::tan);
        }
    }

    public static final class Atan2 {

        public static LLVMExpressionNode create(LLVMExpressionNode x, LLVMExpressionNode y) {
            // The first evaluated argument is Math.atan2's y and the second its x, so arguments 1
            // and 0 give pi/2.
            return new Binary(x, y, Math::atan2);
        }
    }

    public static final class Atan {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::atan);
        }
    }

    public static final class Tanh {

        public static LLVMExpressionNode create(LLVMExpressionNode x) {
            return new Unary(x, Math::tanh);
        }
    }

    public static final class CopySign {

        public static LLVMExpressionNode create(LLVMExpressionNode x, LLVMExpressionNode y) {
            // Takes the magnitude of the first argument and the sign of the second, so (3.0, -0.0)
            // gives -3.0.
            return new Binary(x, y, Math::copySign);
        }
    }
}
