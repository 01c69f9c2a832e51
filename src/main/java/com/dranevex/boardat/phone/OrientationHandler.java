/*
 * Handles messages whose what is 888, reads arg1 as a rotation angle in degrees, and sets the
 * activity's requested orientation. While either preview flag is set, the angle picks one of four
 * orientations; otherwise portrait is forced and ImagePreviewView.imageShown is cleared.
 */
package com.dranevex.boardat.phone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;

public class OrientationHandler extends Handler {
	private Activity activity;
	
	public OrientationHandler(Activity activity) {
		this.activity = activity;
	}

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 888) {
    	int orientation = msg.arg1;

      if (ImagePreviewView.imageShown || PictureEditView.isShowing) {
        // The ranges are open, so 0, 45, 135, 225, 315 and any value outside 0 to 360 match none
        // of them, and the orientation is left as it was. Example: 100 gives reverse landscape and
        // 270 gives landscape.
        if (orientation > 45 && orientation < 135) {
          this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (orientation > 135 && orientation < 225) {
          this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (orientation > 225 && orientation < 315) {
          this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45)) {
          this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
      } else {
      	this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      	ImagePreviewView.imageShown = false;
      }
    }

    super.handleMessage(msg);
  }
}
