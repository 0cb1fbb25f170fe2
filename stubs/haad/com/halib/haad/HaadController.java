package com.halib.haad;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner (the ad service is not rebuilt here): loadAd fills the
 * frame with one plain box reading "AD".
 */
public class HaadController {
    private final Activity activity;
    private final ViewGroup frame;

    public HaadController(Activity activity, ViewGroup frame) {
        this.activity = activity;
        this.frame = frame;
    }

    public void loadAd() {
        TextView box = new TextView(activity);
        box.setText("AD");
        box.setTextColor(Color.WHITE);
        box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.rgb(40, 90, 160));

        frame.removeAllViews();
        frame.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
