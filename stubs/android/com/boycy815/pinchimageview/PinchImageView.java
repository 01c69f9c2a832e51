/*
 * Stand-in for the third-party PinchImageView (not served by any registry): a plain ImageView
 * without pinch zoom, enough for the pages that show pictures in it.
 */
package com.boycy815.pinchimageview;

import android.content.Context;
import android.widget.ImageView;

public class PinchImageView extends ImageView {
	/**
	 * Unlike the library's view, there is no (Context, AttributeSet) constructor here, so layout
	 * XML cannot inflate this one.
	 */
	public PinchImageView(Context context) {
		super(context);
	}
}
