/*
 * Exercises the picture editor, reached from the details page. It covers the pens, the eraser,
 * undo, redo and clear, and saving a drawing as a new picture. It also checks panning with two
 * fingers, the bars staying hidden while drawing, and the orientation following the accelerometer
 * only while the app is resumed. Each test starts logged in, with group g1 holding one grey
 * 320x240 picture. edit() opens the details and taps the edit button, and keeps the editor and its
 * drawing view in fields that stroke(), at() and click() need. Touches are built as MotionEvents
 * and dispatched straight to the drawing view, and pixels are read from the view drawn into a
 * bitmap.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drawing.canvas.PaintView;
import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.database.SnapshotLabelDao;
import com.dranevex.boardat.handler.BoardSnapshotHandler;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.boardat.label.SnapshotLabel;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;
import com.dranevex.message.boardat.user.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditViewTest {
	/**
	 * An opaque light grey, filling the background picture; a pixel of this colour means nothing
	 * was drawn there.
	 */
	private static final int GREY = 0xFFDDDDDD;
	private Hub hub;
	private List<BoardSnapshot> shots;
	private PictureEditView editor;
	private View drawView;

	@Before
	public void setUp() {
		hub = Hub.startLoggedIn();
		shots = Screens.group(hub, "g1", GREY);
	}

	@After
	public void tearDown() {
		hub.stop();
	}

	/** Opens the details of the group's first picture and from there its editor. */
	private void edit() {
		edit("groupid", "g1");
	}

	/** Opens the details the arguments name and from there the editor of their first picture. */
	private void edit(Object... args) {
		hub.request("BOARD/PAGE/DETAIL", Hub.args(args), null);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureDetailsView
						&& ((TextView) hub.top().findViewById(R.id.mT_text3)).getText().length() > 0;
			}
		});
		hub.top().findViewById(R.id.bt_edit).performClick();
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureEditView;
			}
		});
		editor = (PictureEditView) hub.top();
		// Strokes and pixel reads both go to this view.
		drawView = ((ViewGroup) editor.findViewById(R.id.drawlayout)).getChildAt(0);
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
	}

	/** A finger drawn from one point to another, through the editor's own touch handling. */
	private void stroke(float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		drawView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Ten evenly spaced moves; for example, going from x 20 to 300 adds 28 px a step, so step
		// 5 lands at x 160.
		for (int i = 1; i <= 10; i++) {
			drawView.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		drawView.dispatchTouchEvent(MotionEvent.obtain(down, down + 11, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private int at(int x, int y) {
		return Screens.draw(drawView).getPixel(x, y);
	}

	@Test
	public void pensAndEraserDrawAndUndoRedoClearTakeThemBack() {
		edit();
		// The picture, 320x240, fills the width of the 320x470 screen from y 115.
		click(R.id.iv_blackpen);
		stroke(20, 150, 300, 150);
		click(R.id.iv_redpen);
		stroke(20, 200, 300, 200);
		click(R.id.iv_bluepen);
		stroke(20, 250, 300, 250);
		click(R.id.iv_brush);
		// A vertical eraser stroke at x 160 crosses all three lines and leaves white where it
		// passes.
		stroke(160, 130, 160, 300);
		Screens.idle(600);
		Screens.picture(hub, "picture_edit");
		Screens.assertColor(Color.BLACK, at(100, 150));
		Screens.assertColor(Color.RED, at(100, 200));
		Screens.assertColor(Color.BLUE, at(100, 250));
		Screens.assertColor(Color.WHITE, at(160, 200));

		// Undo takes away the eraser stroke, so red shows again at the crossing and redo is
		// enabled.
		click(R.id.iv_revoke);
		Screens.assertColor(Color.RED, at(160, 200));
		assertTrue(editor.findViewById(R.id.iv_unrevoke).isEnabled());
		click(R.id.iv_unrevoke);
		Screens.assertColor(Color.WHITE, at(160, 200));
		// Clear removes every stroke, leaving the grey picture and nothing to undo.
		click(R.id.iv_del);
		Screens.assertColor(GREY, at(100, 200));
		assertFalse(editor.findViewById(R.id.iv_revoke).isEnabled());
	}

	@Test
	public void detailsOpenedBySaveCountTheNewPictureThoughNotificationsComeLate() throws Exception {
		edit();
		stroke(20, 235, 300, 235);
		// The shared queue's consumer cannot wake while its queue's monitor is held.
		Field lock = MessageQueue.class.getDeclaredField("lock");
		lock.setAccessible(true);
		// The monitor is held for 500 ms after the save is clicked, so the page change happens
		// while the notifications are held back; the details must still count 2.
		synchronized (lock.get(MessageQueue.getSharedInstance())) {
			click(R.id.iv_picdone);
			Thread.sleep(500);
		}
		Screens.until(() -> hub.top() instanceof PictureDetailsView);
		hub.pump(300);
		// The original picture plus the saved drawing.
		assertEquals("2", ((TextView) hub.top().findViewById(R.id.mT_text3)).getText().toString());
	}

	@Test
	public void doneSavesTheDrawingAsANewPictureOfTheGroupOrGoesBackWithNone() throws Exception {
		edit();
		// Done with nothing drawn goes back without adding a picture, so the count reaches 2 only
		// after the next edit.
		click(R.id.iv_picdone);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureDetailsView;
			}
		});

		edit();
		click(R.id.iv_redpen);
		// The picture starts at y 115, so y 235 is 120 px into it; that is the pixel (160, 120)
		// read from the saved file.
		stroke(20, 235, 300, 235);
		click(R.id.iv_picdone);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureDetailsView
						&& "2".equals(((TextView) hub.top().findViewById(R.id.mT_text3)).getText().toString());
			}
		});
		BoardSnapshotQuery query = new BoardSnapshotQuery();
		query.userid = Screens.USER;
		query.groupid = "g1";
		query.orderby = "create_time";
		query.orderon = 1;
		// The first row has to be the drawing just saved, since its red pixel is checked.
		BoardSnapshot saved = new BoardSnapshotDao().findSnapshots(query).get(0);
		Screens.assertColor(Color.RED, BitmapFactory.decodeFile(saved.path).getPixel(160, 120));
		// The new picture is shown first, as index 1.
		assertEquals("1", ((TextView) hub.top().findViewById(R.id.mT_text2)).getText().toString());

		// A drawing that cannot be stored (a file where its folder should be) leaves the group's
		// details shown as they were.
		edit();
		stroke(20, 235, 300, 235);
		File dir = new File(saved.path).getParentFile();
		// The folder is moved away and an empty file is put at its path, so writing the new
		// picture fails.
		assertTrue(dir.renameTo(new File(dir.getPath() + ".away")));
		new FileOutputStream(dir).close();
		click(R.id.iv_picdone);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureDetailsView;
			}
		});
		// The count stays at 2: no picture was added.
		assertEquals("2", ((TextView) hub.top().findViewById(R.id.mT_text3)).getText().toString());
	}

	@Test
	public void anEditOfAPictureInNoGroupIsSavedToo() {
		UserInfo user = new UserInfo();
		user.userid = Screens.USER;
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(GREY);
		// Saved straight through the handler with an empty group argument, so it is reached only
		// through the label loose.
		BoardSnapshot loose = new BoardSnapshotHandler(hub.activity.getExternalFilesDir(null) + "/snapshot").saveSnapshot(bitmap, "", user);
		SnapshotLabel label = new SnapshotLabel();
		label.id = label.name = "loose";
		label.userid = Screens.USER;
		new SnapshotLabelDao().saveLabel(label);
		new SnapshotLabelDao().addSnapshotsToLabel("loose", Arrays.asList(loose.id), Screens.USER);

		edit("labelid", "loose");
		stroke(20, 235, 300, 235);
		click(R.id.iv_picdone);
		// The details then show all the pictures, the new one first.
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureDetailsView
						&& "3".equals(((TextView) hub.top().findViewById(R.id.mT_text3)).getText().toString());
			}
		});
		// The new picture is shown first.
		assertEquals("1", ((TextView) hub.top().findViewById(R.id.mT_text2)).getText().toString());
	}

	@Test
	public void theBarsStayHiddenThroughADragAndTwoFingersPanFromWhereTheyLand() {
		edit();
		long t = SystemClock.uptimeMillis();
		drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// Eight moves 10 px apart, with 100 ms idle after each, so the bars have time to react
		// during the drag.
		for (int i = 1; i <= 8; i++) {
			drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100 + 10 * i, 200, 0));
			Screens.idle(100);
		}
		assertEquals(View.INVISIBLE, editor.titleBar.getVisibility());

		// A second finger lands and both move 5 px right: the picture follows by 5 px.
		PaintView paint = (PaintView) drawView;
		float before = paint.getTransX();
		// The pointer index 1 is packed into the action's upper bits; the second finger lands at x
		// 280.
		drawView.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 280));
		drawView.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 185, 285));
		// Both fingers move 5 px, so their midpoint moves 5 px, from 230 to 235, and the
		// translation follows it.
		assertEquals(before + 5, paint.getTransX(), 0.01);
		// They spread apart, then both move 5 px right: the pan starts from where the zoom left them.
		drawView.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 175, 295));
		before = paint.getTransX();
		drawView.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 180, 300));
		assertEquals(before + 5, paint.getTransX(), 0.01);
		drawView.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 300));
		// Lifting the last finger ends the gesture, and after 600 ms the bars show again.
		drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 185, 200, 0));
		Screens.idle(600);
		assertEquals(View.VISIBLE, editor.titleBar.getVisibility());
	}

	/** Two fingers on a line, at x0 and x1. */
	private static MotionEvent fingers(long t, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 200;
		}
		// Both fingers are at y 200; the arguments after the coordinates are meta state 0, button
		// state 0, x and y precision 1, and zero for the device, edge flags, source and flags.
		return MotionEvent.obtain(t, t + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void theTiltIsFollowedOnlyWhileTheAppIsResumed() {
		SensorManager sensors = (SensorManager) hub.activity.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the editor is opened.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		edit();
		// Gravity along x means the device lies on its side, so the editor asks for landscape.
		tilt(sensors, 9.8f, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.activity.getRequestedOrientation());
		hub.controller.pause();
		// While paused, an upright reading is ignored and landscape stays.
		tilt(sensors, -1, 9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hub.activity.getRequestedOrientation());
		hub.controller.resume();
		tilt(sensors, -1, 9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hub.activity.getRequestedOrientation());
	}

	/** The accelerometer's reading along the screen's x and y. */
	private static void tilt(SensorManager sensors, float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0}).build());
		Screens.idle(100);
	}
}
