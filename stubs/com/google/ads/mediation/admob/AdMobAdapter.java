// Stand-in for the Mobile Ads SDK, an ad service not rebuilt here: the key of AdMob's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
