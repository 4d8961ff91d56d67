/*
 * Robolectric tests of the tuner screen. Each test launches the activity, with or without the
 * microphone granted, and feeds it PCM through PcmSource. The tests then check the shown
 * frequency, the permission flow, that pausing ends the detector, and the banner each consent
 * choice gives. The detector is found as the live PitchDetector thread. tearDown pauses the
 * activity, waits for that thread and clears the source, so no test leaves a detector or source
 * for the next.
 */
package com.bralerio.afinadorguitarraflamenca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowActivity;
import pitch.PitchDetector;

@RunWith(RobolectricTestRunner.class)
public class afinafacilActivityTest {
    private ActivityController<afinafacilActivity> controller;

    @After
    public void tearDown() throws InterruptedException {
        // The controller is null when a test has already called tearDown itself, so running
        // tearDown a second time does nothing harmful.
        if (this.controller != null) {
            this.controller.pause();
            this.controller = null;
        }
        final Thread detector = detector();
        if (detector != null) {
            // The wait is capped at 5 s, so a detector that never stops fails the later checks
            // instead of hanging the run.
            detector.join(5000);
        }
        ShadowAudioRecord.clearSource();
    }

    // Starts the app with a silent microphone.
    private afinafacilActivity launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // With the permission granted, setup's onResume starts the detector at once, so a source
        // must already be in place.
        ShadowAudioRecord.setSource(new PcmSource(new byte[0]));
        this.controller = Robolectric.buildActivity(afinafacilActivity.class).setup();
        return this.controller.get();
    }

    // Plays the PCM into the microphone and gives what the screen shows once its first read is in.
    private static String hear(afinafacilActivity activity, byte[] pcm) throws InterruptedException {
        final PcmSource source = new PcmSource(pcm);
        ShadowAudioRecord.setSource(source);
        // The detector posts a read's frequency before it asks for the next read.
        for (int i = 0; i < 5000 && source.reads < 2; i++) {
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.freq)).getText().toString();
    }

    private static PitchDetector detector() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matching by type finds the activity's detector without holding a reference to it.
            if (thread instanceof PitchDetector && thread.isAlive()) {
                return (PitchDetector) thread;
            }
        }
        return null;
    }

    // A plucked string: a fundamental with two harmonics and a little noise.
    private static byte[] tone(double hz, int bytes) {
        // The fixed seed gives the same noise on every run.
        final Random noise = new Random(1);
        final byte[] pcm = new byte[bytes];
        // There are two bytes per sample, so bytes/2 samples are made.
        for (int i = 0; i < bytes / 2; i++) {
            // This is the phase at sample i for a 44100 Hz sample rate.
            final double t = 2 * Math.PI * hz * i / 44100;
            // The peak amplitudes add up to 0.85 plus small noise, so scaling by 32767 stays
            // within 16-bit range.
            final double v = 0.5 * Math.sin(t) + 0.25 * Math.sin(2 * t) + 0.1 * Math.sin(3 * t) + 0.01 * noise.nextGaussian();
            final int s = (int) Math.round(v * 32767);
            // Each sample is stored little-endian, low byte first. For example, 300 (0x012C) is
            // stored as 0x2C, 0x01.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    public void showsTheFrequencyTheMicrophoneHears() throws InterruptedException {
        // This is 327680 bytes, or 163840 samples at 196 Hz, but only the first read's result is
        // checked, within 0.3 Hz.
        final String shown = hear(launch(true), tone(196.0, 32768 * 20));
        assertTrue(shown, shown.endsWith(" Hz"));
        assertEquals(196.0, Double.parseDouble(shown.replace(" Hz", "")), 0.3);
    }

    @Test
    public void silenceShowsZero() throws InterruptedException {
        // 131072 zero bytes must show exactly "0.0 Hz".
        assertEquals("0.0 Hz", hear(launch(true), new byte[32768 * 4]));
    }

    @Test
    public void asksForTheMicrophoneAndStartsOnceGranted() throws InterruptedException {
        final afinafacilActivity activity = launch(false);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // With no grant, onResume only asked for the permission, so no detector is running.
        assertNull(detector());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is delivered by calling the method directly, after granting, so it follows
        // the grant path.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("0.0 Hz", hear(activity, new byte[32768 * 4]));
    }

    @Test
    public void pauseEndsTheDetector() throws InterruptedException {
        launch(true);
        final PitchDetector detector = detector();
        assertTrue(detector.running);
        // tearDown pauses the activity and joins the detector, so the thread must be finished
        // afterwards.
        tearDown();
        assertFalse(detector.isAlive());
    }

    @Test
    public void consentChoiceSetsTheBanner() throws InterruptedException {
        final int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // A null entry means the ad-free choice, which leaves the banner hidden. The texts are
        // what AdView sets for each request.
        final String[] banners = {"Ad (personalized)", "Ad (non-personalized)", null};
        for (int i = 0; i < buttons.length; i++) {
            final afinafacilActivity activity = launch(true);
            final TextView banner = activity.findViewById(R.id.adView);
            final AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(form.isShowing());
            // The banner is hidden before any choice is made.
            assertEquals(View.GONE, banner.getVisibility());

            form.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.consentForm);
            if (banners[i] == null) {
                assertEquals(View.GONE, banner.getVisibility());
            } else {
                assertEquals(View.VISIBLE, banner.getVisibility());
                assertEquals(banners[i], banner.getText().toString());
            }
            // Each pass launches a new activity and detector, so each pass must be torn down
            // before the next.
            tearDown();
        }
    }
}
