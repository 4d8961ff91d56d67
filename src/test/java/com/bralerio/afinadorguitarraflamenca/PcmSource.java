/*
 * Stands in for the microphone in Robolectric's AudioRecord. Each read copies the next bytes of
 * the PCM, fills the rest of the buffer with zeros, counts itself, notes the read that delivered
 * the final byte, and sleeps 5 ms. The counters are volatile because the test thread polls them
 * while the detector thread reads.
 */
package com.bralerio.afinadorguitarraflamenca;

import java.util.Arrays;
import org.robolectric.shadows.ShadowAudioRecord;

/** The microphone for tests and the start: plays 16-bit PCM once, then silence, a few ms a read. */
final class PcmSource implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private int position;
    // Reads served so far, and the read that served the last byte of the PCM (0 until then).
    volatile int reads, lastRead;

    PcmSource(byte[] pcm) {
        this.pcm = pcm;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // Past the end, n is 0, so every later read is all zeros. For example, 10 bytes of PCM
        // read 8 at a time give 8 bytes, then 2 bytes plus 6 zeros, then 8 zeros.
        final int n = Math.min(sizeInBytes, this.pcm.length - this.position);
        System.arraycopy(this.pcm, this.position, audioData, offsetInBytes, n);
        Arrays.fill(audioData, offsetInBytes + n, offsetInBytes + sizeInBytes, (byte) 0);
        this.position += n;
        this.reads++;
        // Empty PCM matches on the very first read, so lastRead becomes 1.
        if (this.lastRead == 0 && this.position == this.pcm.length) {
            this.lastRead = this.reads;
        }
        try {
            // Sleeping paces the detector so the polling test can keep up with it.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The full size is always reported, so the reader never sees a short read.
        return sizeInBytes;
    }
}
