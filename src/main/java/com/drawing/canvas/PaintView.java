/*
 * sourceBitmap keeps the untouched picture, canvasBitmap holds it with every kept stroke burned
 * in, and the stroke in progress is drawn only by onDraw. Undo, redo and clear move strokes
 * between the lists and rebuild canvasBitmap from the source. A view point is an image point times
 * fitScale*scale plus trans. setBitmap runs initCanvas, which refits the view and reports onReady.
 * save renders a separate bitmap.
 */
package com.drawing.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.dranevex.boardat.phone.PictureEditView;

import java.util.ArrayList;

/**
 * The picture editor's drawing surface (PictureEditView). Shows a picture fitted to the view,
 * zoomed by scale (1 = fitted) and moved by trans, and records one-finger strokes on it in image
 * coordinates. The eraser is a white stroke.
 * No stroke is drawn during a pinch (PictureEditView.multiTouch, or more than one pointer).
 */
public class PaintView extends View {

	/**
	 * Told whenever undo or redo may have become possible or impossible.
	 */
	public interface Callback {
		void refreshButtons();
	}

	/**
	 * One stroke: a path in image coordinates and the paint it is drawn with.
	 */
	public static class Stroke {
		public final Path path = new Path();
		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

		/**
		 * Width is in image pixels; onTouchEvent divides the screen width by the zoom.
		 */
		Stroke(int color, float width) {
			paint.setColor(color);
			paint.setStrokeWidth(width);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}
	}

	/** The page holding this view; set by it. */
	public PictureEditView host;
	/** A copy of the picture being edited; null when there is none. */
	public Bitmap sourceBitmap;
	/** The strokes on the picture, oldest first; redraw replays them. */
	public final ArrayList<Stroke> paths = new ArrayList<Stroke>();
	/** The strokes that undo can take back, newest last. */
	public final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	/** The strokes taken back by undo, which redo puts back, newest last. */
	public final ArrayList<Stroke> redoStrokes = new ArrayList<Stroke>();
	/** Set by the owner while the finger has left the point where it went down; a stroke without
	 * it (a tap) is not kept. */
	public boolean moved = false;

	/**
	 * May be null; every call on it checks.
	 */
	private final PaintListener listener;
	/**
	 * Filtering smooths the picture as it is scaled on screen.
	 */
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Callback callback;
	// The picture with its strokes drawn on, at full size.
	private Bitmap canvasBitmap;
	/**
	 * Draws into canvasBitmap; null while there is no picture, and touches and redraw then do
	 * nothing.
	 */
	private Canvas canvas;
	/**
	 * The stroke under the finger, not yet in canvasBitmap; null between strokes or when a down
	 * was refused.
	 */
	private Stroke current;
	/**
	 * The previous touch point in image coordinates, the control point of the next curve piece.
	 */
	private float lastX, lastY;
	private int color = Color.BLACK;
	private int paintSize = 8;
	private boolean drawableOutside = true;
	// fitScale fits the picture into the view; scale is the user's zoom on top of it.
	private float fitScale = 1f, scale = 1f, transX, transY;

	/**
	 * The view has no size yet, so fitView leaves fitScale at 1 until onSizeChanged.
	 */
	public PaintView(Context context, Bitmap bitmap, PaintListener listener) {
		super(context);
		this.listener = listener;
		setBitmap(bitmap);
	}

	/**
	 * Shows a copy of bitmap (which the caller may recycle afterwards), fitted to the view.
	 */
	public void setBitmap(Bitmap bitmap) {
		// The earlier copy is recycled; the new copy is an immutable ARGB_8888 bitmap.
		if (sourceBitmap != null)
			sourceBitmap.recycle();
		sourceBitmap = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		current = null;
		initCanvas();
	}

	/**
	 * Makes a new drawing surface holding just the source picture, and fits the picture to the
	 * view again.
	 */
	public void initCanvas() {
		// onReady fires only when a picture exists.
		if (canvasBitmap != null)
			canvasBitmap.recycle();
		canvasBitmap = null;
		canvas = null;
		fitView();
		if (sourceBitmap != null) {
			canvasBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
					sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(canvasBitmap);
			drawPicture(canvas, sourceBitmap, null);
		}
		invalidate();
		if (canvas != null && listener != null)
			listener.onReady();
	}

	/**
	 * Paints bitmap onto the drawing surface and replays the given strokes over it.
	 */
	public void redraw(Bitmap bitmap, ArrayList<Stroke> list) {
		// Does nothing until a picture has made the canvas.
		if (canvas == null)
			return;
		drawPicture(canvas, bitmap, list);
		invalidate();
	}

	/**
	 * Hands a new full-size bitmap of the picture with all its strokes to the listener.
	 */
	public void save() {
		// Renders from sourceBitmap and paths, not from canvasBitmap, into a new bitmap on each
		// call.
		if (sourceBitmap == null)
			return;
		Bitmap out = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		drawPicture(new Canvas(out), sourceBitmap, paths);
		if (listener != null)
			listener.onSaved(out);
	}

	public void undo() {
		if (strokes.isEmpty())
			return;
		// Stroke does not override equals, so paths.remove takes out this very object. Everything
		// is then repainted from the source, at a cost that grows with the stroke count.
		Stroke stroke = strokes.remove(strokes.size() - 1);
		paths.remove(stroke);
		redoStrokes.add(stroke);
		redraw(sourceBitmap, paths);
		refreshButtons();
	}

	public void redo() {
		if (redoStrokes.isEmpty())
			return;
		Stroke stroke = redoStrokes.remove(redoStrokes.size() - 1);
		// A redone stroke is appended and drawn on top of all others.
		paths.add(stroke);
		strokes.add(stroke);
		redraw(sourceBitmap, paths);
		refreshButtons();
	}

	/**
	 * Removes every stroke, with no way back.
	 */
	public void clear() {
		paths.clear();
		strokes.clear();
		redoStrokes.clear();
		current = null;
		redraw(sourceBitmap, paths);
		refreshButtons();
	}

	public boolean canUndo() {
		return !strokes.isEmpty();
	}

	public boolean canRedo() {
		return !redoStrokes.isEmpty();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Width of the next strokes in screen pixels at the zoom they are drawn at.
	 */
	public void setPaintSize(int size) {
		// Read when the next stroke begins; strokes already made keep their width.
		this.paintSize = size;
	}

	/**
	 * When false, a stroke must start on the picture and its points are kept on it.
	 */
	public void setIsDrawableOutside(boolean drawableOutside) {
		this.drawableOutside = drawableOutside;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}

	public float getTransX() {
		return transX;
	}

	public float getTransY() {
		return transY;
	}

	public void setTrans(float transX, float transY) {
		this.transX = transX;
		this.transY = transY;
		invalidate();
	}

	/** The image x under view x. */
	public float toImageX(float x) {
		// Example: fitScale 0.5, scale 2, transX 100, view x 300 gives (300-100)/1 = 200.
		return (x - transX) / (fitScale * scale);
	}

	/** The image y under view y. */
	public float toImageY(float y) {
		return (y - transY) / (fitScale * scale);
	}

	/** The trans x that puts image x imageX under view x at the current scale. */
	public float toTransX(float x, float imageX) {
		// With imageX taken by toImageX before a scale change, this keeps that image point under x
		// afterwards.
		return x - imageX * fitScale * scale;
	}

	/** The trans y that puts image y imageY under view y at the current scale. */
	public float toTransY(float y, float imageY) {
		return y - imageY * fitScale * scale;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refitting also resets scale to 1 and discards the user's zoom and pan.
		fitView();
	}

	@Override
	protected void onDraw(Canvas viewCanvas) {
		super.onDraw(viewCanvas);
		if (canvasBitmap == null)
			return;
		// The same transform maps image coordinates to the view for both the surface and the
		// stroke in progress.
		viewCanvas.save();
		viewCanvas.translate(transX, transY);
		viewCanvas.scale(fitScale * scale, fitScale * scale);
		viewCanvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
		if (current != null)
			viewCanvas.drawPath(current.path, current.paint);
		viewCanvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when there is nothing to draw on.
		if (canvas == null)
			return true;
		boolean pinch = PictureEditView.multiTouch || event.getPointerCount() > 1;
		float x = toImageX(event.getX());
		float y = toImageY(event.getY());
		// Every point but the first is clamped, so the down test below sees the real point.
		if (!drawableOutside && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
			x = Math.max(0, Math.min(x, canvasBitmap.getWidth()));
			y = Math.max(0, Math.min(y, canvasBitmap.getHeight()));
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				moved = false;
				current = null;
				// A refused down leaves current null, so the following moves and up are ignored.
				if (pinch || (!drawableOutside && (x < 0 || y < 0
						|| x > canvasBitmap.getWidth() || y > canvasBitmap.getHeight())))
					break;
				// Example: paintSize 8 at fitScale 0.5 and scale 1 gives 16 image pixels, which is
				// 8 on screen.
				current = new Stroke(color, paintSize / (fitScale * scale));
				current.path.moveTo(x, y);
				lastX = x;
				lastY = y;
				break;

			case MotionEvent.ACTION_MOVE:
				if (current == null || pinch)
					break;
				// The previous point is the control and the midpoint the end, so consecutive
				// pieces join smoothly.
				current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// During a pinch the owner hands every event over as ACTION_UP: the stroke begun
				// by the first finger is dropped.
				if (current != null && moved && !pinch) {
					// The stroke is burned into the surface once; a new stroke empties the redo
					// list.
					current.path.lineTo(x, y);
					canvas.drawPath(current.path, current.paint);
					paths.add(current);
					strokes.add(current);
					redoStrokes.clear();
					refreshButtons();
				}
				current = null;
				invalidate();
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled stroke is dropped unkept.
				current = null;
				invalidate();
				break;

			default:
				break;
		}
		return true;
	}

	// Scale 1 with the picture centred and wholly in view.
	private void fitView() {
		// Example: a 1080×1920 view and a 2160×1440 picture give fitScale min(0.5, 1.33)=0.5,
		// transX (1080-1080)/2=0 and transY (1920-720)/2=600.
		scale = 1f;
		if (sourceBitmap == null || getWidth() == 0 || getHeight() == 0) {
			fitScale = 1f;
			transX = transY = 0;
		} else {
			fitScale = Math.min((float) getWidth() / sourceBitmap.getWidth(),
					(float) getHeight() / sourceBitmap.getHeight());
			transX = (getWidth() - sourceBitmap.getWidth() * fitScale) / 2;
			transY = (getHeight() - sourceBitmap.getHeight() * fitScale) / 2;
		}
		invalidate();
	}

	// White under the picture, as the eraser paints white.
	private static void drawPicture(Canvas target, Bitmap bitmap, ArrayList<Stroke> list) {
		target.drawColor(Color.WHITE);
		if (bitmap != null)
			target.drawBitmap(bitmap, 0, 0, null);
		if (list != null)
			for (Stroke stroke : list)
				target.drawPath(stroke.path, stroke.paint);
	}

	private void refreshButtons() {
		if (callback != null)
			callback.refreshButtons();
	}
}
