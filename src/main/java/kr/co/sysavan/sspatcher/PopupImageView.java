package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The image of an event popup, scaled to fit the screen with its aspect kept. Click areas are
 * given in image pixels; a tap inside one calls its listener.
 */
public class PopupImageView extends ImageView {
    private final Bitmap bitmap;
    private final Map<Rect, OnClickListener> clickAreas = new LinkedHashMap<>();

    public PopupImageView(Activity activity, Bitmap bitmap) {
        super(activity);
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        setScaleType(ScaleType.FIT_XY);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float scale = Math.min((float) metrics.widthPixels / bitmap.getWidth(), (float) metrics.heightPixels / bitmap.getHeight());
        setLayoutParams(new RelativeLayout.LayoutParams(Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale)));
    }

    public void setClickArea(Rect area, OnClickListener listener) {
        clickAreas.put(area, listener);
    }

    /**
     * Takes every touch, so nothing under the popup gets it. On release the point is scaled back
     * to image pixels and the first area holding it is clicked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            int x = (int) (event.getX() * bitmap.getWidth() / getWidth());
            int y = (int) (event.getY() * bitmap.getHeight() / getHeight());

            for (Map.Entry<Rect, OnClickListener> area : clickAreas.entrySet()) {
                if (area.getKey().contains(x, y)) {
                    area.getValue().onClick(this);
                    break;
                }
            }
        }
        return true;
    }
}
