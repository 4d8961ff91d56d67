/*
 * Builds the lookup tables for Spectrum's in-place transform, all stored as interleaved (re, im)
 * pairs. The first half of data holds each stage's twiddle factors, and the second half holds
 * products of consecutive stages' twiddles for fused radix-4 butterflies. bitReverse holds the
 * permutation map. The static butterfly performs the closing radix-2 stage when the stage count is
 * odd.
 */
package pitch;

public final class FFT {  
    /**
     * Rotates each point of the second block of n2 interleaved entries by the (cos, sin) pair read
     * from ptr onward, then the first-block partner becomes their sum and the second their
     * difference.
     */
    public static final void butterfly( double[] v, int ptr, int n2, double[] sincos )
    {
        int cosidx, sinidx;
        for (int i = 0; i < n2; i += 2) {
        	cosidx = ptr++;
        	sinidx = ptr++;        	
            double r2 = sincos[cosidx] * v[i + n2] - sincos[sinidx] * v[i + n2 + 1];
            double i2 = sincos[sinidx] * v[i + n2] + sincos[cosidx] * v[i + n2 + 1];
            v[i + n2] = v[i] - r2;
            v[i + n2 + 1] = v[i + 1] - i2;
            v[i] += r2;
            v[i + 1] += i2;
        }
    }

    /**
     * For even i, holds the interleaved index of point i/2 with its bits reversed; e.g. n = 8:
     * bitReverse[2] = 8, since 001 reversed is 100 = 4, times 2. Odd slots stay 0.
     */
    public int[] bitReverse;

    public double[] data;

    public int size, doubleSize, direction;

    public FFT(final int n) {
        final int logN = (int) (Math.log(n) / Math.log(2.0));
        final int arrSize = (n - 1) * 4;

        double[] sincos = new double[arrSize];

        // Twiddle factors of each stage as interleaved (cos, sin) pairs;
        // sz is the interleaved length of the stage
        int index = 0;
        for (int counter = 0, sz = 2; counter < logN; ++counter, sz <<= 1) {

            // Each step multiplies by e^(-i*angle); sz = 8 gives angle pi/4 and the twiddles
            // (1,0), (0.707,-0.707), (0,-1), (-0.707,-0.707).
            double angle = Math.PI / (sz >> 1);
            double precomputedCos = Math.cos(angle);
            double precomputedSin = -Math.sin(angle);
            double re = 1.0;
            double im = 0.0;

            for (int n2 = 0; n2 < sz; n2 += 2) {
                sincos[index++] = re;
                sincos[index++] = im;

                double tmp = re * precomputedCos - im * precomputedSin;
                im = im * precomputedCos + re * precomputedSin;
                re = tmp;
            }

        }

        // Second half: products of twiddles of consecutive stages
        int productIdx = arrSize >> 1;
        // baseIdx and productIdx advance by equal amounts, so each stage's products sit exactly
        // half the array after its own table.
        int baseIdx = 0;

        for (int counter = 0, loopSize = 2; counter < logN - 1; ++counter, loopSize <<= 1) {
            int nextIdx = baseIdx + loopSize;
            for (int k = 0; k < loopSize; k += 2) {
                double cos1 = sincos[baseIdx++];
                double sin1 = sincos[baseIdx++];
                double cos2 = sincos[nextIdx++];
                double sin2 = sincos[nextIdx++];
                sincos[productIdx++] = cos1 * cos2 - sin1 * sin2;
                sincos[productIdx++] = sin1 * cos2 + cos1 * sin2;
            }
        }

        this.data = sincos;
        this.size = n;
        this.direction = -1;

        this.doubleSize = n << 1;
        this.bitReverse = new int[this.doubleSize];
        for (int i = 2; i < this.doubleSize; i += 2) {
            int bitReverseIdx = 0;
            for (int tmp = 2; tmp < this.doubleSize; tmp <<= 1) {
                if ((i & tmp) != 0) {
                    bitReverseIdx++;
                }
                bitReverseIdx <<= 1;
            }
            this.bitReverse[i] = bitReverseIdx;
        }
    }

}
