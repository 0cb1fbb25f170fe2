/*
 * Paints a fixed picture: a white background with a blue circle of radius 80 px centred at (100,
 * 100). Both constructors ignore the attributes and style they are given.
 */
package com.fendavio.colorbookiap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StampView extends View {
	public StampView(Context context, AttributeSet attrs, int defStyle) {
	    super(context);
	}
	public StampView(Context context, AttributeSet attrs) {
		super(context);
	}
	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		canvas.drawColor(Color.WHITE);
		canvas.drawCircle(100, 100, 80, paint);
	}
}
