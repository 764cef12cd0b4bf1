// Stand-in for the ad service's SDK (no ad network here): a banner that shows a plain placeholder
// once an ad is asked for, and fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        float dp = activity.getResources().getDisplayMetrics().density;
        setHeight((int) (size.height * dp));
        if (size.width > 0) {
            setWidth((int) (size.width * dp));
        }
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }
}
