/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
 * MyActivity calls. There is no ad service, so no ad is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An empty banner area: each request fails, as no ad service can be reached. */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError());
    }

    public void resume() {
    }

    public void destroy() {
    }
}
