/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyActivity calls. There is no ad service, so no ad is ever loaded or shown.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
