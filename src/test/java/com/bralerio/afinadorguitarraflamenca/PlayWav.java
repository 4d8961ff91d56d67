/*
 * Runs the whole app under Robolectric with a WAV file as the microphone input. It grants the
 * microphone, sets a silent source so the detector started during setup has input, and answers the
 * consent dialog as the "consent" property says. It then pulls the data chunk out of the WAV and
 * plays it, printing the shown frequency after each read up to the one that served the last byte.
 * Finally it prints the banner and draws the window into a PNG.
 */
package com.bralerio.afinadorguitarraflamenca;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: runs the app under Robolectric, its host, as a person uses it.
 * mvn -q test -Dtest=PlayWav -Dwav=FILE [-Dconsent=personalized|non-personalized|ad-free|dismiss]
 * grants the microphone, answers the consent form, plays the WAV (16-bit mono 44.1 kHz) into the
 * microphone, prints each frequency the screen shows and the banner, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayWav {
    @Test
    public void play() throws Exception {
        final byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("wav")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This silent source is replaced by the WAV data once the consent choice is made.
        ShadowAudioRecord.setSource(new PcmSource(new byte[0]));
        final ActivityController<afinafacilActivity> controller = Robolectric.buildActivity(afinafacilActivity.class).setup();
        final afinafacilActivity activity = controller.get();

        // This is the consent dialog shown during setup.
        final AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Any value not listed here, like the default, presses the positive button.
        switch (System.getProperty("consent", "personalized")) {
            case "non-personalized":
                form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "ad-free":
                form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                break;
            case "dismiss":
                // Cancelling fires the dialog's cancel listener instead of a button.
                form.cancel();
                break;
            default:
                form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the work the choice posted to the main looper, before the banner is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The PCM is the WAV's data chunk.
        final ByteBuffer chunks = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // A WAV starts with a 12-byte RIFF header, so the first chunk is at offset 12. Each chunk
        // is a 4-byte id, a 4-byte little-endian size, then the body. For example, a 16-byte "fmt
        // " chunk at 12 puts "data" at 36, so the PCM starts at 44.
        int at = 12;
        while (!new String(wav, at, 4, StandardCharsets.US_ASCII).equals("data")) {
            at += 8 + chunks.getInt(at + 4);
        }
        // The PCM body starts 8 bytes after the chunk id, and its length is the chunk's size
        // field.
        final PcmSource source = new PcmSource(Arrays.copyOfRange(wav, at + 8, at + 8 + chunks.getInt(at + 4)));
        ShadowAudioRecord.setSource(source);
        final TextView freq = activity.findViewById(R.id.freq);
        int read = 0;
        do {
            read++;
            // The detector posts a read's frequency before it asks for the next read.
            while (source.reads <= read) {
                Thread.sleep(1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(freq.getText());
        } while (read != source.lastRead);

        final TextView banner = activity.findViewById(R.id.adView);
        // The banner is a TextView here, so its text names the kind of ad requested.
        System.out.println("Banner: " + (banner.getVisibility() == View.VISIBLE ? banner.getText() : "none"));
        final View screen = activity.getWindow().getDecorView();
        // Setup has laid out the window, so it has a real size, and NATIVE graphics mode lets draw
        // fill in the pixels.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Pausing clears the detector's running flag.
        controller.pause();
    }
}
