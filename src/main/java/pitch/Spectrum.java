/*
 * Turns a buffer of 16-bit PCM bytes into FFT magnitudes, all inside the constructor. Samples
 * become the real parts of an interleaved complex array and are windowed. They are then permuted
 * with FFT's bit-reversal table and transformed in place by radix-4 passes, each fusing two
 * radix-2 stages, plus a radix-2 pass when the stage count is odd. Each complex bin is reduced to
 * one magnitude, so a 32768-byte buffer yields 16384 magnitudes.
 */
package pitch;

public final class Spectrum{
	public double[] samples, magnitudes;

	public Spectrum(byte[] input) {
		this.samples = new double[input.length];

		// 16-bit little-endian PCM into the real parts; imaginary parts stay zero
		for (int i = 0; i < input.length; i += 2) {
			// The low byte is masked to stay unsigned while the high byte keeps its sign, giving
			// values in [-1, 1).
			this.samples[i] = (input[i] & 0xff | input[i+1] << 8) / 32768.0;
		}
		
		// Raised-cosine window on the real parts
		for (int i = 0; i < input.length; i += 2) {
			// i / 2 is the sample index and input.length / 2 the sample count, so the weight is 0
			// at the first sample and 1 in the middle.
			this.samples[i] *= 0.5 - Math.cos(2 * Math.PI * (i / 2) / (input.length / 2)) * 0.5;
		}	
		
		
		
		final FFT fft = new FFT(this.samples.length/2);
		final double[] d = this.samples; 

		if (fft.size >= 4 ) {
			// Arrange data so it's in the right order for the FFT
			for (int i = 0, mate = (fft.doubleSize-2); i < fft.size; i += 4) {      
				final int bri = fft.bitReverse[i]; 	
				if (i < bri) {
			    	final double tmp =d[i];
			        d[i] = d[bri];            
			        d[bri] = tmp;
			        final double tmp2 = d[i+1];
			        d[i+1] = d[bri+1];
			        d[bri+1] = tmp2;

			        // mate - i addresses the point with all index bits complemented, whose
			        // reversal is the complement mate - bri, so that pair swaps too.
			        final int rmate = mate-i;  
			        final int brmate = mate-bri; 
			        final double tmpX = d[rmate];
			        d[rmate] = d[brmate];    
			        d[brmate] = tmpX;
		
			        final double tmpX2 = d[rmate+1];
			        d[rmate+1] = d[brmate+1];
			        d[brmate+1] = tmpX2;
			        
			        }
			    // Setting the lowest index bit sets the highest bit of the reversal, so i + 2 maps
			    // to bri + size, always above it; this swap needs no check.
			    final int bri2 = bri+fft.size;
			    final int i2 = i+2;
			    final double tmp3 =d[i2];
			    d[i2] = d[bri2];
			    d[bri2] = tmp3;

			    final double tmp4 = d[i2+1];
			    d[i2+1] = d[bri2+1];
			    d[bri2+1] = tmp4;

		    } 
		}

		// In-place radix-4 passes, finished by a radix-2 pass where the size needs one
		final int n2 = fft.size << 1;
		transform:
		if (2 < n2) {
			final double[] sincos = fft.data;
			// The inverse direction only flips the sign of the cross terms
			final boolean forward = fft.direction == -1;
			final int half = sincos.length >> 1;
			int span = 2;
			int tw = 0;
			int next;
			// span is the interleaved distance between partners and tw the start of its stage's
			// twiddles. For example, n = 8 runs a radix-4 pass at span 2, then the radix-2
			// butterfly at span 8 with tw = 6. For n = 16, the run ends with a single-group
			// radix-4 pass at span 8.
			for (; span < n2; span = next) {
				next = span << 2;
				if (next == n2) {
					// Last radix-4 pass
					int last;
					for (; span < n2; span = last) {
						final int span2 = span << 1;
						if (span2 == n2) {
							FFT.butterfly(d, tw, span, sincos);
							break;
						}
						last = span << 2;
						int tw2 = tw + span;
						int tw3 = tw + half;
						for (int j = 0; j < span; j += 2) {
							final double c1 = sincos[tw++];
							final double s1 = sincos[tw++];
							final double c2 = sincos[tw2++];
							final double s2 = sincos[tw2++];
							final double c3 = sincos[tw3++];
							final double s3 = sincos[tw3++];
							radix4(d, j, span, c1, s1, c2, s2, c3, s3, forward);
						}
						tw += span2;
					}
					break transform;
				}
				final int span2 = span << 1;
				if (span2 == n2) {
					break;
				}
				int tw2 = tw + span;
				int tw3 = tw + half;
				tw += 2;
				tw2 += 2;
				tw3 += 2;
				// First butterfly of each group: all twiddle factors are 1
				for (int p0 = 0; p0 < n2; p0 += next) {
					final int p1 = p0 + span;
					final int p2 = p0 + span2;
					final int p3 = p1 + span2;
					final double ar = d[p0] - d[p1];
					final double ai = d[p0 + 1] - d[p1 + 1];
					final double br = d[p0] + d[p1];
					final double bi = d[p0 + 1] + d[p1 + 1];
					final double dr = forward ? d[p3] - d[p2] : d[p2] - d[p3];
					final double di = forward ? d[p3 + 1] - d[p2 + 1] : d[p2 + 1] - d[p3 + 1];
					final double sr = d[p2] + d[p3];
					final double si = d[p2 + 1] + d[p3 + 1];
					d[p3] = ar + di;
					d[p3 + 1] = ai - dr;
					d[p2] = br - sr;
					d[p2 + 1] = bi - si;
					d[p1] = ar - di;
					d[p1 + 1] = ai + dr;
					d[p0] = br + sr;
					d[p0 + 1] = bi + si;
				}
				for (int j = 2; j < span; j += 2) {
					final double c1 = sincos[tw++];
					final double s1 = sincos[tw++];
					final double c2 = sincos[tw2++];
					final double s2 = sincos[tw2++];
					final double c3 = sincos[tw3++];
					final double s3 = sincos[tw3++];
					for (int p0 = j; p0 < n2; p0 += next) {
						radix4(d, p0, span, c1, s1, c2, s2, c3, s3, forward);
					}
				}
				// tw has moved span entries through this stage's table; span2 more lands on the
				// table for span * 4.
				tw += span2;
			}
			FFT.butterfly(d, tw, span, sincos);
		}
 
		this.magnitudes = new double[this.samples.length / 2];
		
		for (int i = 0; i < this.samples.length; i+=2) {
			this.magnitudes[i/2] = Math.sqrt(this.samples[i] * this.samples[i] + this.samples[i+1] * this.samples[i+1]);
		}
		
	}

	// One radix-4 butterfly on the points p0, p0 + span, p0 + 2 * span and p0 + 3 * span
	private static void radix4(double[] d, int p0, int span, double c1, double s1, double c2, double s2, double c3, double s3, boolean forward) {
		final int span2 = span << 1;
		final int p1 = p0 + span;
		final int p2 = p0 + span2;
		final int p3 = p1 + span2;
		final double x1r = d[p1] * c1 - d[p1 + 1] * s1;
		final double x1i = d[p1 + 1] * c1 + d[p1] * s1;
		final double ar = d[p0] - x1r;
		final double ai = d[p0 + 1] - x1i;
		final double br = d[p0] + x1r;
		final double bi = d[p0 + 1] + x1i;
		final double x2r = d[p2] * c2 - d[p2 + 1] * s2;
		final double x2i = d[p2 + 1] * c2 + d[p2] * s2;
		final double x3r = d[p3] * c3 - d[p3 + 1] * s3;
		final double x3i = d[p3 + 1] * c3 + d[p3] * s3;
		// Fuses two radix-2 stages: p0/p1 and p2/p3 pair by w1, then pairs cross by w2. Here p3 is
		// rotated once by the product w3, and the difference term by -i forward or +i inverse.
		final double dr = forward ? x3r - x2r : x2r - x3r;
		final double di = forward ? x3i - x2i : x2i - x3i;
		final double sr = x2r + x3r;
		final double si = x2i + x3i;
		d[p3] = ar + di;
		d[p3 + 1] = ai - dr;
		d[p2] = br - sr;
		d[p2 + 1] = bi - si;
		d[p1] = ar - di;
		d[p1 + 1] = ai + dr;
		d[p0] = br + sr;
		d[p0 + 1] = bi + si;
	}
}
