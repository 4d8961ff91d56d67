/*
 * Checks that Spectrum turns 16-bit little-endian PCM into n magnitudes, one per bin, equal to the
 * magnitudes of a direct DFT of the Hann-windowed samples.
 */
package pitch;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import org.junit.Test;

public class SpectrumTest {
    // Spectrum's magnitudes against a direct DFT of the same windowed samples, for an odd and an
    // even power of two among the sizes.
    @Test
    public void magnitudesMatchADirectDft() {
        // The fixed seed gives the same random PCM on every run.
        final Random random = new Random(7);
        for (int n : new int[] {8, 16, 32, 1024}) {
            final byte[] pcm = new byte[2 * n];
            random.nextBytes(pcm);
            final double[] x = new double[n];
            for (int k = 0; k < n; k++) {
                // The low byte is masked so that sign extension does not corrupt it, and the high
                // byte carries the sign. Dividing by 32768 maps the samples into [-1, 1). For
                // example, bytes 0x00, 0x80 give -32768, which becomes -1.0.
                final double sample = (short) (pcm[2 * k] & 0xff | pcm[2 * k + 1] << 8) / 32768.0;
                // This is a Hann window: the weight is 0 at k = 0 and 1 at k = n/2.
                x[k] = sample * (0.5 - Math.cos(2 * Math.PI * k / n) * 0.5);
            }
            final double[] magnitudes = new Spectrum(pcm).magnitudes;
            assertEquals(n, magnitudes.length);
            for (int f = 0; f < n; f++) {
                double re = 0, im = 0;
                for (int k = 0; k < n; k++) {
                    re += x[k] * Math.cos(2 * Math.PI * f * k / n);
                    im -= x[k] * Math.sin(2 * Math.PI * f * k / n);
                }
                // Every bin is checked, the mirrored upper half included, to within 1e-9.
                assertEquals("n = " + n + ", bin " + f, Math.hypot(re, im), magnitudes[f], 1e-9);
            }
        }
    }
}
