// Stand-in for the Google Mobile Ads SDK's banner, which is not rebuilt here: it fetches and shows
// no ad, and only records the request it was given and whether it is paused or destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The SDK's AdView is a ViewGroup that holds the ad's own views, but this one extends View.
 */
public class AdView extends View {
    public AdRequest loadedRequest;
    public boolean paused, destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        loadedRequest = request;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }
}
