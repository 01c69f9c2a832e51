/*
 * Checks that ImagePreviewView, opened by tapping a picture in PictureDetailsView, shows that
 * picture full screen, sets the requested orientation from the accelerometer, and returns to the
 * details at the picture shown last. Sensor readings are fed through Robolectric's SensorManager
 * shadow once an accelerometer has been added, and each reading is followed by an idle, so the
 * listener's work runs before the orientation is read. Screens helpers create a group of
 * single-colour snapshots, wait on conditions and capture images.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dranevex.boardat.Hub;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewViewTest {
	/**
	 * Started logged in by each test; tearDown stops it.
	 */
	private Hub hub;

	@After
	public void tearDown() {
		hub.stop();
	}

	/** The phone turned a quarter to its left (held in landscape), as the accelerometer tells. */
	private void turnLeft() {
		// About one g along x and none along y.
		tilt(9.8f, 0);
	}

	/** The accelerometer's reading along the screen's x and y. */
	private void tilt(float x, float y) {
		SensorManager sensors = (SensorManager) hub.activity.getSystemService(Context.SENSOR_SERVICE);
		// The event reaches every registered listener; the accelerometer must be added to the
		// shadow first, or getDefaultSensor returns null.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0}).build());
		// Gives the orientation change time to run before it is read.
		Screens.idle(100);
	}

	@Test
	public void aTapShowsThePictureFullScreenTurningWithThePhoneAndATapGoesBackAtThePictureThen() {
		// Static flags an earlier test's editor or preview may have left set in this class loader.
		PictureEditView.isShowing = false;
		ImagePreviewView.imageShown = false;
		hub = Hub.startLoggedIn();
		// Added before any view looks the sensor up.
		shadowOf((SensorManager) hub.activity.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Three snapshots in group g1, one colour each, so index 1 is the green one.
		final List<BoardSnapshot> shots = Screens.group(hub, "g1", Color.RED, Color.GREEN, Color.BLUE);
		// Opens the details at the second snapshot; mT_text2 shows its 1-based position, 2.
		hub.request("BOARD/PAGE/DETAIL", Hub.args("groupid", "g1", "id", shots.get(1).id), null);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureDetailsView
						&& "2".equals(((TextView) hub.top().findViewById(R.id.mT_text2)).getText().toString());
			}
		});
		// Tapping the pager's first child opens the preview, which then starts at item 1, the item
		// the details were showing.
		final PictureDetailsView details = (PictureDetailsView) hub.top();
		((ViewPager) details.findViewById(R.id.id_mViewPager)).getChildAt(0).performClick();

		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof ImagePreviewView
						&& ((ViewPager) hub.top().findViewById(R.id.id_previewViewPager)).getCurrentItem() == 1;
			}
		});
		final ImagePreviewView preview = (ImagePreviewView) hub.top();
		// Lets the full-screen layout settle before the picture is taken and its middle sampled.
		Screens.idle(400);
		Screens.picture(hub, "image_preview");
		// Green shows the preview is on the tapped snapshot, not on the first one.
		Screens.assertColor(Color.GREEN, Screens.middle(preview));
		turnLeft();
		// While the preview is shown, the tilt locks the activity to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.activity.getRequestedOrientation());

		ViewPager previewPager = (ViewPager) preview.findViewById(R.id.id_previewViewPager);
		// Moves to the third picture without animation, so the tap below returns to the details at
		// index 2.
		previewPager.setCurrentItem(2, false);
		previewPager.getChildAt(0).performClick();
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// The same details view is back on top, now at the third picture, position 3.
				return hub.top() == details
						&& "3".equals(((TextView) details.findViewById(R.id.mT_text2)).getText().toString());
			}
		});
		turnLeft();
		// With the preview gone, the same tilt leaves portrait in place, so only the preview
		// follows the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hub.activity.getRequestedOrientation());
	}

	@Test
	public void theTiltIsFollowedOnlyWhileTheAppIsResumed() {
		hub = Hub.startLoggedIn();
		shadowOf((SensorManager) hub.activity.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Screens.group(hub, "g1", Color.RED);
		hub.request("BOARD/PAGE/DETAIL", Hub.args("groupid", "g1"), null);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// mT_text3 reads 1 with the group's single snapshot.
				return hub.top() instanceof PictureDetailsView
						&& "1".equals(((TextView) hub.top().findViewById(R.id.mT_text3)).getText().toString());
			}
		});
		((ViewPager) hub.top().findViewById(R.id.id_mViewPager)).getChildAt(0).performClick();
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof ImagePreviewView;
			}
		});
		Screens.idle(400);
		turnLeft();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.activity.getRequestedOrientation());
		// While paused, a reading that would turn the phone upright is ignored.
		hub.controller.pause();
		// Gravity mostly along y: the phone held upright.
		tilt(-1, 9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.activity.getRequestedOrientation());
		hub.controller.resume();
		// After resume the same reading switches to portrait, so following the tilt restarts on
		// resume.
		tilt(-1, 9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hub.activity.getRequestedOrientation());
	}
}
