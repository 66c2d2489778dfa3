/*
 * Represents a polynomial over a GenericGF, with coefficients stored highest degree first. It is
 * normalised so the leading coefficient is non-zero, except for the zero polynomial, which is {0}.
 * Addition XORs matching coefficients. multiplyByMonomial scales through the field's multiply and
 * shifts by appending zeros. toString prints each coefficient as a power of the generator using
 * the field's logTable. Arrays handed in are kept rather than copied, so a polynomial and its
 * caller can share one array.
 */
package reedsolomon;

import java.util.Objects;

public final class GenericGFPoly {
    public final int[] coefficients;
    public final GenericGF field;

    public GenericGFPoly(GenericGF field, int[] coefficients) {
        // An empty array is rejected because isZero reads index 0 and getDegree relies on length -
        // 1.
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        } else {
            this.field = field;
            int length = coefficients.length;
            // strip leading zero coefficients
            if (length > 1 && coefficients[0] == 0) {
                int firstNonZero;
                for(firstNonZero = 1; firstNonZero < length && coefficients[firstNonZero] == 0; ++firstNonZero) {
                }

                if (firstNonZero == length) {
                    this.coefficients = new int[]{0};
                } else {
                    this.coefficients = new int[length - firstNonZero];
                    System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
                }
            } else {
                // The caller's array is stored as given, so later writes to it change this
                // polynomial.
                this.coefficients = coefficients;
            }

        }
    }

    public GenericGFPoly addOrSubtract(GenericGFPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (this.isZero()) {
            return other;
        } else if (other.isZero()) {
            return this;
        } else {
            int[] larger = this.coefficients;
            int[] smaller = other.coefficients;
            int[] temp;
            // Swaps so that larger holds the longer array; with equal lengths, other's array
            // becomes larger, which gives the same sum.
            if (larger.length <= smaller.length) {
                temp = larger;
                larger = smaller;
                smaller = temp;
            }
            temp = new int[larger.length];
            int lengthDiff = larger.length - smaller.length;
            // High-order terms found only in the longer polynomial are copied unchanged, and the
            // overlapping terms are XORed, which is both addition and subtraction here. For
            // example, {1, 2, 3} plus {2, 2} gives {1, 0, 1}.
            System.arraycopy(larger, 0, temp, 0, lengthDiff);

            for(int i = lengthDiff; i < larger.length; ++i) {
                temp[i] = smaller[i - lengthDiff] ^ larger[i];
            }

            return new GenericGFPoly(this.field, temp);
        }
    }

    public int getCoefficient(int degree) {
        // Degree counts back from the end of the array, so degree 0 is the constant term; a degree
        // above getDegree indexes before the array start and throws.
        return this.coefficients[this.coefficients.length - 1 - degree];
    }

    public int getDegree() {
        return this.coefficients.length - 1;
    }

    public GenericGFPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        } else if (coefficient == 0) {
            return this.field.zero;
        } else {
            int length = this.coefficients.length;
            // The extra degree slots stay 0 at the end, which multiplies by x^degree. For example,
            // {3, 1} times 2x^2 gives {multiply(3,2), multiply(1,2), 0, 0}.
            int[] product = new int[length + degree];

            for(int i = 0; i < length; ++i) {
                product[i] = this.field.multiply(this.coefficients[i], coefficient);
            }

            return new GenericGFPoly(this.field, product);
        }
    }

    public boolean isZero() {
        return this.coefficients[0] == 0;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(8 * this.getDegree());

        for(int degree = this.getDegree(); degree >= 0; --degree) {
            int coefficient = this.getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(" - ");
                    coefficient = -coefficient;
                } else if (result.length() > 0) {
                    result.append(" + ");
                }

                // A coefficient of 1 is omitted before an x term but printed for the constant
                // term.
                if (degree == 0 || coefficient != 1) {
                    GenericGF field = this.field;
                    Objects.requireNonNull(field);
                    if (coefficient == 0) {
                        throw new IllegalArgumentException();
                    }

                    // print the coefficient as a power of the generator
                    coefficient = field.logTable[coefficient];
                    // A log of 0 means the coefficient is 1. In the field built from 19 with size
                    // 16, the coefficient 3 has log 4 and prints as a^4.
                    if (coefficient == 0) {
                        result.append('1');
                    } else if (coefficient == 1) {
                        result.append('a');
                    } else {
                        result.append("a^");
                        result.append(coefficient);
                    }
                }

                // The constant term gets no x suffix, so {3, 0, 1} in that field prints as a^4x^2
                // + 1.
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }

        return result.toString();
    }
}
