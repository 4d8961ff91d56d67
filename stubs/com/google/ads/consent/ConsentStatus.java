// Stand-in for Google's consent SDK, which no registry here serves: the person's ad consent.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
