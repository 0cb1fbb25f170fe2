package com.fendavio.colorbookiap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The coloring canvas of ColorBook. Three layers: the page picture underneath, the user's painting
 * (white until painted) and the line layer on top while line drawing is on. In draw mode a touch
 * paints with the pen brush, places a stamp or draws the texture bitmap along the stroke.
 */
public class ColorBookView extends View {
	public static final int brushStamp = 1;
	public static final int brushTexture = 2;
	private static final int brushPen = 0;

	/** Painting snapshots kept for undo and redo together. */
	private static final int maxHistory = 5;

	private int width, height;
	private Bitmap pageBitmap, lineBitmap, paintBitmap;
	private Canvas paintCanvas;

	private Bitmap penBitmap, specialBitmap;
	private int brushMode = brushPen;
	/** False for a pen that wipes the painting away, showing the page picture under it. */
	private boolean penPaints = true;
	private boolean drawMode, lineDraw;
	private float lastX, lastY;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint erasePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final ArrayList<Bitmap> undoList = new ArrayList<Bitmap>();
	private final ArrayList<Bitmap> redoList = new ArrayList<Bitmap>();

	public ColorBookView(Context context) {
		super(context);
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	/** Keeps copies of the page picture and the line layer (both w x h), which the caller recycles. */
	public void setupLayers(Bitmap bg, Bitmap lines, int w, int h) {
		width = w;
		height = h;
		pageBitmap = bg.copy(Bitmap.Config.ARGB_8888, false);
		lineBitmap = lines.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * Makes the painting layer the size of bg: the saved painting when there is one, otherwise
	 * white.
	 */
	public void initCanvas(Bitmap bg, Bitmap savedPaint) {
		setPaintBitmap(Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888));
		if (savedPaint != null)
			paintCanvas.drawBitmap(savedPaint, null, new Rect(0, 0, bg.getWidth(), bg.getHeight()), bitmapPaint);
		else
			paintCanvas.drawColor(Color.WHITE);
	}

	/**
	 * The pen brush is brushBitmap scaled to size and tinted with color. With paints false the
	 * pen wipes the painting away instead, so the page picture shows through.
	 */
	public void createBrush(Bitmap brushBitmap, int color, int size, boolean paints) {
		if (penBitmap != null)
			penBitmap.recycle();
		penBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint tint = new Paint(Paint.FILTER_BITMAP_FLAG);
		tint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(penBitmap).drawBitmap(brushBitmap, null, new Rect(0, 0, size, size), tint);
		penPaints = paints;
		brushMode = brushPen;
	}

	/** Selects a stamp (brushStamp) or texture (brushTexture) drawn with bitmap, owned by the caller. */
	public void setBrushBitmap(Bitmap bitmap, int mode) {
		specialBitmap = bitmap;
		brushMode = mode;
	}

	public void setDrawMode(boolean enabled) {
		drawMode = enabled;
	}

	public boolean getDrawMode() {
		return drawMode;
	}

	public void setLineDraw(boolean enabled) {
		lineDraw = enabled;
		invalidate();
	}

	public void undo() {
		if (undoList.isEmpty())
			return;
		redoList.add(paintBitmap);
		setPaintBitmap(undoList.remove(undoList.size() - 1));
	}

	public void redo() {
		if (redoList.isEmpty())
			return;
		undoList.add(paintBitmap);
		setPaintBitmap(redoList.remove(redoList.size() - 1));
	}

	/** Paints the whole painting layer white; undo brings the painting back. */
	public void resetToWhite() {
		saveHistory();
		paintCanvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
		invalidate();
	}

	/** Returns a new bitmap: page picture, painting and, while line drawing is on, the lines. */
	public Bitmap getMergedBitmap() {
		Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawLayers(new Canvas(merged));
		return merged;
	}

	/** Returns a copy of the painting layer. */
	public Bitmap getCurrentPaintBitmap() {
		return paintBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public void recycleAll() {
		pageBitmap.recycle();
		lineBitmap.recycle();
		paintBitmap.recycle();
		pageBitmap = lineBitmap = paintBitmap = null;
		paintCanvas = null;
		if (penBitmap != null) {
			penBitmap.recycle();
			penBitmap = null;
		}
		clearList(undoList);
		clearList(redoList);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (paintBitmap != null)
			drawLayers(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!drawMode || paintBitmap == null)
			return super.onTouchEvent(event);

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			saveHistory();
			drawDab(x, y);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (brushMode != brushStamp && drawLine(lastX, lastY, x, y)) {
				lastX = x;
				lastY = y;
			}
			break;
		}
		invalidate();
		return true;
	}

	private void drawLayers(Canvas canvas) {
		canvas.drawBitmap(pageBitmap, 0, 0, bitmapPaint);
		canvas.drawBitmap(paintBitmap, 0, 0, bitmapPaint);
		if (lineDraw)
			canvas.drawBitmap(lineBitmap, 0, 0, bitmapPaint);
	}

	/**
	 * Places dabs from the last point to (x, y), a quarter brush apart (a whole star apart).
	 * Returns false, drawing nothing, while (x, y) is less than a step away.
	 */
	private boolean drawLine(float fromX, float fromY, float x, float y) {
		Bitmap brush = (brushMode == brushPen) ? penBitmap : specialBitmap;
		float step = (brushMode == brushTexture) ? brush.getWidth() : Math.max(1, brush.getWidth() / 4f);
		float dx = x - fromX;
		float dy = y - fromY;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		if (distance < step)
			return false;
		int count = (int) (distance / step);
		for (int i = 1; i <= count; i++)
			drawDab(fromX + dx * i / count, fromY + dy * i / count);
		return true;
	}

	private void drawDab(float x, float y) {
		if (brushMode == brushPen)
			drawCentred(penBitmap, x, y, penPaints ? bitmapPaint : erasePaint);
		else
			drawCentred(specialBitmap, x, y, bitmapPaint);
	}

	private void drawCentred(Bitmap bitmap, float x, float y, Paint paint) {
		paintCanvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, paint);
	}

	/** Keeps the painting before a change for undo; a new change drops the redo steps. */
	private void saveHistory() {
		clearList(redoList);
		if (undoList.size() >= maxHistory)
			undoList.remove(0).recycle();
		undoList.add(paintBitmap.copy(Bitmap.Config.ARGB_8888, true));
	}

	/** Makes a (mutable) snapshot the painting layer. */
	private void setPaintBitmap(Bitmap bitmap) {
		paintBitmap = bitmap;
		paintCanvas = new Canvas(bitmap);
		invalidate();
	}

	private static void clearList(ArrayList<Bitmap> list) {
		for (Bitmap bitmap : list)
			bitmap.recycle();
		list.clear();
	}
}
