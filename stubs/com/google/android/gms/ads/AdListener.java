/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyActivity calls. There is no ad service, so no ad is ever loaded or shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
