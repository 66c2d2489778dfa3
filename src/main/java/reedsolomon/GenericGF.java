/*
 * Builds the arithmetic tables for a finite field with size elements, reduced by the polynomial
 * passed as primitive, and keeps several such fields as shared constants. The constructor fills
 * expTable and logTable once. After that, multiply and GenericGFPoly only read them, so the public
 * arrays must never be written to.
 */
package reedsolomon;

public final class GenericGF {
    public static final GenericGF FIELD_16_BASE1 = new GenericGF(19, 16, 1);
    public static final GenericGF FIELD_256_BASE0 = new GenericGF(285, 256, 0);
    public static final GenericGF FIELD_256_BASE1 = new GenericGF(301, 256, 1);
    public static final GenericGF FIELD_4096_BASE1 = new GenericGF(4201, 4096, 1);
    public static final GenericGF FIELD_1024_BASE1 = new GenericGF(1033, 1024, 1);
    public static final GenericGF FIELD_64_BASE1 = new GenericGF(67, 64, 1);
    public final int generatorBase;
    public final int primitive;
    public final int[] expTable;
    public final int[] logTable;
    public final GenericGFPoly zero;
    public final int size;

    public GenericGF(int primitive, int size, int generatorBase) {
        this.primitive = primitive;
        this.size = size;
        this.generatorBase = generatorBase;
        this.expTable = new int[size];
        this.logTable = new int[size];
        int x = 1;

        // build the exponent table, reducing by the primitive polynomial on overflow
        for(int i = 0; i < size; ++i) {
            this.expTable[i] = x;
            x <<= 1;
            // With size 16 and primitive 19, x runs 1, 2, 4, 8; then 16 reaches size and becomes
            // (16 ^ 19) & 15 = 3, which keeps every entry below size.
            if (x >= size) {
                x = (x ^ primitive) & size - 1;
            }
        }

        // Stops at size - 1 because the exponents repeat from there. logTable[0] stays 0 because
        // zero has no logarithm, which is why multiply tests for zero first.
        for(int i = 0; i < size - 1; ++i) {
            this.logTable[this.expTable[i]] = i;
        }

        this.zero = new GenericGFPoly(this, new int[]{0});
        int[] one = new int[] { 1 };
        new GenericGFPoly(this, one);
    }

    // multiplication through the log and exponent tables
    public int multiply(int a, int b) {
        if (a != 0 && b != 0) {
            int[] exp = this.expTable;
            int[] log = this.logTable;
            // Adding logarithms multiplies the values. The sum is reduced mod size - 1 so the
            // index stays inside the table; for example, logs 10 and 8 in a 16-element field give
            // index 3.
            return exp[(log[a] + log[b]) % (this.size - 1)];
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "GF(0x" + Integer.toHexString(this.primitive) + ',' + this.size + ')';
    }
}
