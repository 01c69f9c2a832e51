package com.drawing.canvas;

import android.graphics.Bitmap;

/**
 * The project's own drawing code, missing from the tree and written anew from its only caller,
 * PictureEditView: what a PaintView reports to its owner.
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
