/*
 * Shared helpers for the screen tests, built on a Hub whose activity supplies the window, display
 * and file directory. group writes a SnapshotGroup row and then saves solid-colour bitmaps through
 * BoardSnapshotHandler, so a test can tell each snapshot by one pixel. until, idle and sleep drive
 * Robolectric's paused main looper: virtual time moves only when idle is called, and real time
 * passes between rounds for background threads. keyboard, middle, draw and assertColor work on
 * what the window has laid out and drawn, so they need a measured view with a non-zero size.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.handler.BoardSnapshotHandler;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.user.UserInfo;

import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper for the native screens: a logged-in hub, snapshots, time, keyboard and pictures. */
class Screens {
	/**
	 * The group's owner and the user that saves its snapshots share this id, so every snapshot
	 * that group makes belongs to the group's owner.
	 */
	static final String USER = "u1";

	/**
	 * A group named name holding one snapshot per colour, saved by the app's own handler; the
	 * list is the screens' order, newest first.
	 */
	static List<BoardSnapshot> group(Hub hub, String name, int... colors) {
		SnapshotGroup group = new SnapshotGroup();
		group.id = name;
		group.name = name;
		group.userid = USER;
		new SnapshotGroupDao().saveSnapshotGroup(group);
		// The same external-files path PaintViewTest builds for its own snapshots.
		BoardSnapshotHandler handler = new BoardSnapshotHandler(hub.activity.getExternalFilesDir(null) + "/snapshot");
		UserInfo user = new UserInfo();
		user.userid = USER;
		List<BoardSnapshot> list = new ArrayList<BoardSnapshot>();
		for (int color : colors) {
			// Each bitmap is 320×240 and one flat colour, so any pixel read back from a screen
			// shows which snapshot it is.
			Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(color);
			// Inserting at 0 puts each newer snapshot first; for example, colours RED then GREEN
			// give [GREEN, RED].
			list.add(0, handler.saveSnapshot(bitmap, name, user));
			// Each one a later create_time than the one before.
			sleep(2);
		}
		return list;
	}

	/** Runs the UI thread's tasks, moving its clock on, until the check holds; fails after 5 s. */
	static void until(Hub.Check check) {
		// The deadline is on the wall clock, because idle moves the looper's clock apart from real
		// time; a check that never holds fails after about 5 real seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Each round runs the UI tasks due in the next 20 ms of looper time, then waits 5 ms
			// of real time so other threads can progress.
			idle(20);
			sleep(5);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption becomes an unchecked exception, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	static void idle(long ms) {
		// Runs every task posted to the main looper that falls due within ms, advancing the
		// looper's clock by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The soft keyboard as the window sees it: shown, it takes a third of the screen. */
	static void keyboard(Hub hub, boolean shown) {
		View decor = hub.activity.getWindow().getDecorView();
		ShadowDisplay display = shadowOf(hub.activity.getWindowManager().getDefaultDisplay());
		// For example, a decor 1200 px high gives 800 when shown; before layout the height is 0,
		// and so is the result.
		int height = shown ? decor.getHeight() * 2 / 3 : decor.getHeight();
		// Both the height and the real height are set, so code reading either sees the same
		// shrunken display.
		display.setHeight(height);
		display.setRealHeight(height);
		// Robolectric's activity reports as focused what it is told: the window's focus.
		shadowOf(hub.activity).setCurrentFocus(decor.findFocus());
		// Fires the global-layout listeners now, as the window would after a resize.
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		// Set a second time because the listeners that just ran may have moved focus.
		shadowOf(hub.activity).setCurrentFocus(decor.findFocus());
	}

	/** The colour at the middle of the view's own drawing. */
	static int middle(View view) {
		Bitmap bitmap = draw(view);
		// Reads the centre pixel; a 320×240 view gives (160, 120).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The colour within JPEG's error of the one expected. */
	static void assertColor(int expected, int actual) {
		// Sums the per-channel distances and ignores alpha; for example, expected 0xFF0000 against
		// actual 0xF00A05 gives 15 + 10 + 5 = 30, which passes.
		int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		// The failure message is the actual colour in hex, so a failure shows what was drawn.
		assertTrue(Integer.toHexString(actual), diff < 40);
	}

	static Bitmap draw(View view) {
		// Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves a picture of the whole window as target/screens/NAME.png. */
	static void picture(Hub hub, String name) {
		try {
			// Relative to the working directory of the test run.
			File dir = new File("target/screens");
			// The result is not checked, so a directory that already exists is fine.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
			// PNG is lossless, so Android ignores the quality argument of 100.
			draw(hub.activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
