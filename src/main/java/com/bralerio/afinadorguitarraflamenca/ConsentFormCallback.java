/*
 * Passes consent-form events to the activity that owns this listener. When the form loads, it is
 * shown if the activity still holds one; otherwise the activity closes it. When the form closes,
 * the activity always closes it first, then sets up ads according to the consent status the user
 * chose.
 */
package com.bralerio.afinadorguitarraflamenca;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

public final class ConsentFormCallback extends ConsentFormListener {
    /**
     * The activity whose consentForm field and ad-setup methods every callback here reads or
     * calls.
     */
    public final afinafacilActivity activity;

    public ConsentFormCallback(afinafacilActivity activity) {
        this.activity = activity;
    }

    // Shows the consent form once it is available.
    @Override
    public final void onConsentFormLoaded() {
        if (this.activity.consentForm == null) {
            this.activity.closeConsentForm();
        }

        // The field is checked again after the close above, so show() runs only if a form is still
        // set.
        if (this.activity.consentForm != null) {
            this.activity.prepareConsentFormDisplay();
            this.activity.consentForm.show();
        } else {
            this.activity.closeConsentForm();
        }
    }

    @Override
    public final void b() {
    }

    @Override
    public final void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
        this.activity.closeConsentForm();

        // Ads are set up only when the user did not choose ad-free; UNKNOWN takes the
        // non-personalized path, so personalized ads apply only for an explicit PERSONALIZED
        // status.
        if (!userPrefersAdFree) {
            switch (consentStatus) {
                case PERSONALIZED:
                    afinafacilActivity.applyPersonalizedAds(this.activity);
                    break;
                case NON_PERSONALIZED:
                case UNKNOWN:
                    afinafacilActivity.applyNonPersonalizedAds(this.activity);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void d() {
    }
}
