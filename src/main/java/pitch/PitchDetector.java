/*
 * Records mono 16-bit microphone audio at 44100 Hz in 32768-byte reads on its own thread, turns
 * each read into a Spectrum, picks the strongest bin in the lower half and posts its frequency to
 * the handler. The loop runs only while running is true, so it must be set before start();
 * clearing it ends the loop, then the recorder is stopped and released.
 */
package pitch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public final class PitchDetector extends Thread {
	public volatile boolean running = false;
	public Handler handler;
	
	public PitchDetector(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void run() {		
		int channelConfig, sampleRate, audioFormat, bufferSize;
		channelConfig = AudioFormat.CHANNEL_IN_MONO;
		audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		sampleRate = 44100;
		bufferSize = 32768;
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
		
		byte[] samples = new byte[bufferSize];		
		audioRecord.startRecording();
		float maxFreq;
		
		while (running) {
			int bufferReadResult = audioRecord.read(samples, 0, bufferSize);
			if (bufferReadResult > 0) { 
				Spectrum spectrum = new Spectrum(samples);
				
			    // Mean magnitude of the local peaks in the lower half of the spectrum
			    double meanMag = 0.0;
			    double counter = 0.0;
			    for (int i = 1; i < spectrum.magnitudes.length / 2; ++i) {
			    	if (spectrum.magnitudes[i] > 1 && spectrum.magnitudes[i] > spectrum.magnitudes[i-1] && spectrum.magnitudes[i] > spectrum.magnitudes[i+1]) {
				    	meanMag += spectrum.magnitudes[i];
				    	counter += 1.0;
			    	}			    	
			    }
			    
			    // With no local peak, counter is 0 and meanMag becomes NaN, so the 5x test below
			    // fails and 0 is posted.
			    meanMag /= counter;
			    
			    
			    // Starting at 1 ignores bins of magnitude 1 or less; maxK stays 0 if none is
			    // larger.
			    double maxMag = 1;		    
			    int maxK = 0;
			    
			    for (int i = 0; i < spectrum.magnitudes.length / 2; i++) {		    	
			    	
			    	if (spectrum.magnitudes[i] > maxMag) {
			    		maxMag = spectrum.magnitudes[i];
			    		maxK = i;	
			    		
			    	}		    	
			    }
			    

			    float maxFreqInBuckets = 0;
			    
			    if (maxK > 0) {
				    final float pL = (float) spectrum.magnitudes[maxK-1];
				    final float pC = (float) spectrum.magnitudes[maxK];
				    final float pR = (float) spectrum.magnitudes[maxK+1];
				    // Parabolic interpolation around the peak bin
				    maxFreqInBuckets = maxK + (pL - pR) / (pL - 2.0f * pC + pR) * 0.5f;
			    }
			    			    			    
			    
			    if (maxMag > 5.0*meanMag) {
			    	// With 16384 bins each is 44100 / 16384, about 2.69 Hz wide, so
			    	// maxFreqInBuckets = 100 gives about 269.2 Hz.
			    	maxFreq = sampleRate * (maxFreqInBuckets / spectrum.magnitudes.length);
			    	
			    	
			    }
			    else {
			    	maxFreq = 0;
			    	
			    }
							
		
		
		// One message carrying the value under the key Freq is sent per read that returned data, 0
		// when no clear peak stood out.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();		    
		bundle.putFloat("Freq", maxFreq);
		msg.setData(bundle);
		handler.sendMessage(msg);
			}
		}	
		
		audioRecord.stop();
		audioRecord.release();
	}
	
}
