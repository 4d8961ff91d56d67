/*
 * Shows the pitch the microphone hears and, once the person answers the consent form, the ad
 * banner. onCreate loads the consent form with a ConsentFormCallback. onResume starts a
 * PitchDetector thread if RECORD_AUDIO is granted, or asks for it, and the permission result
 * starts the thread on a grant. The detector sends each frequency to the main-looper handler,
 * which writes it into freqView, and onPause clears the detector's running flag. The static apply
 * methods load the banner with or without the "npa" extra and then make it visible.
 */
package com.bralerio.afinadorguitarraflamenca;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pitch.PitchDetector;

/** The tuner screen: the frequency the microphone hears, and the ad banner once consent is given. */
public class afinafacilActivity extends Activity {
    public ConsentForm consentForm;
    private TextView freqView;
    private AdView adView;
    private PitchDetector pitchDetector;

    // Shows each frequency the detector posts.
    private final Handler handler = new Handler(Looper.getMainLooper(),
            msg -> {
                // This runs on the main thread because the handler is bound to the main looper, so
                // the detector thread never touches the view itself. The value comes from the
                // message's Bundle under "Freq".
                this.freqView.setText(getString(R.string.freq, msg.getData().getFloat("Freq")));
                return true;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        this.freqView = findViewById(R.id.freq);
        this.adView = findViewById(R.id.adView);
        this.consentForm = new ConsentForm(this, new ConsentFormCallback(this));
        this.consentForm.load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so a detector stopped by onPause is replaced when the
        // screen comes back.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startPitchDetector();
        } else {
            // The request code is 0, and onRequestPermissionsResult does not look at it.
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is cancelled, starts nothing. Only the first entry
        // is read because only one permission is asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPitchDetector();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The detector is still null if the microphone was never granted.
        if (this.pitchDetector != null) {
            // Once the flag is false, the guard in startPitchDetector lets the next resume build a
            // new detector.
            this.pitchDetector.running = false;
        }
    }

    private void startPitchDetector() {
        // On a device the grant is followed by onResume too: one detector is enough.
        if (this.pitchDetector != null && this.pitchDetector.running) {
            return;
        }
        // Each start builds a new object, because a Java Thread can be started only once.
        this.pitchDetector = new PitchDetector(this.handler);
        this.pitchDetector.running = true;
        this.pitchDetector.start();
    }

    public void closeConsentForm() {
        // Dropping the form here is what the tests check: consentForm is null after every choice.
        this.consentForm = null;
    }

    // The banner stays hidden while the form is up.
    public void prepareConsentFormDisplay() {
        this.adView.setVisibility(View.GONE);
    }

    public static void applyPersonalizedAds(afinafacilActivity activity) {
        showAd(activity, new AdRequest.Builder().build());
    }

    public static void applyNonPersonalizedAds(afinafacilActivity activity) {
        final Bundle extras = new Bundle();
        // The "npa" key with value "1" marks the request as non-personalized. Without it, the
        // request is a plain personalized one.
        extras.putString("npa", "1");
        showAd(activity, new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    private static void showAd(afinafacilActivity activity, AdRequest request) {
        // The request is loaded before the banner is shown, so the banner never appears without
        // its ad.
        activity.adView.loadAd(request);
        activity.adView.setVisibility(View.VISIBLE);
    }
}
