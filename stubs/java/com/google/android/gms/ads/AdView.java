// Stand-in for Google Mobile Ads' banner view, which no registry here serves: the ad network is not
// rebuilt, so the banner is a plain grey placeholder box.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFB0B0B0);
        setTextColor(0xFF202020);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    /**
     * Empty here; the real AdView requests an ad and shows it.
     */
    public void loadAd(AdRequest request) {
    }
}
