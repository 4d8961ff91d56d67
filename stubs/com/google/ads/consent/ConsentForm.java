// Stand-in for Google's consent SDK, which no registry here serves: a plain dialog with the three
// choices in place of the web form.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Loads the form; the listener hears onConsentFormLoaded() once it is ready.
    public void load() {
        // Here load() loads nothing: it only posts onConsentFormLoaded to the main looper, so no
        // error is ever reported.
        new Handler(Looper.getMainLooper()).post(listener::onConsentFormLoaded);
    }

    // Shows the form; the choice closes it.
    public void show() {
        new AlertDialog.Builder(context)
                .setMessage("How should ads be shown?")
                .setPositiveButton("Personalized ads", (dialog, which) -> listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false))
                .setNegativeButton("Non-personalized ads", (dialog, which) -> listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false))
                .setNeutralButton("Ad-free", (dialog, which) -> listener.onConsentFormClosed(ConsentStatus.UNKNOWN, true))
                .setOnCancelListener((DialogInterface dialog) -> listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false))
                .show();
    }
}
