/*
 * Each reading is negated, and a device tilted less than about 26.6 degrees from flat is ignored,
 * since that is where the horizontal part is under half the vertical. Otherwise the angle of
 * gravity in the screen plane becomes the rotation that is posted.
 */
package com.dranevex.boardat.phone;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Message;

/**
 * Turns accelerometer readings into the device's rotation in degrees (0 upright, growing
 * clockwise) and posts it to the handler as what=888, arg1=degrees. A device lying flat gives no
 * rotation and posts nothing.
 */
public class MotionListener implements SensorEventListener {
	private Handler handler;

	public MotionListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = -event.values[0];
		float y = -event.values[1];
		float z = -event.values[2];
		if ((x * x + y * y) * 4 < z * z) {
			return;
		}
		// Upright gravity values (0, 9.8, 0) give x=0, y=-9.8 and atan2(9.8, 0)=90, so 90-90=0.
		// Values (9.8, 0, 0) give atan2(0, -9.8)=180, so -90.
		int orientation = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
		// Java's % keeps the sign, so -90 needs the added 360 to become 270.
		orientation = ((orientation % 360) + 360) % 360;
		Message msg = handler.obtainMessage(888);
		msg.arg1 = orientation;
		handler.sendMessage(msg);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
