package com.drawing.canvas;

import android.graphics.Bitmap;

/**
 * What a PaintView reports to its owner (PictureEditView).
 */
public interface PaintListener {

	/**
	 * A new full-size bitmap of the picture with its strokes; the receiver owns it and may recycle
	 * it.
	 */
	void onSaved(Bitmap bitmap);

	/**
	 * The drawing surface has been made for a picture.
	 */
	void onReady();
}
