/*
 * Drives PaintView inside the editor page under Robolectric's native graphics mode, so drawing
 * yields real pixels. The test saves a white 200×100 snapshot, opens the IMAGEEDIT page on it, and
 * drags a horizontal touch across the middle of the canvas. After each step it checks the middle
 * pixel, the strokes and redoStrokes lists, and whether the undo and redo buttons are enabled. It
 * then taps done, waits for the details page, and decodes the new snapshot's file from the
 * database to find the stroke at the mapped image position.
 */
package com.drawing.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.handler.BoardSnapshotHandler;
import com.dranevex.boardat.phone.PictureDetailsView;
import com.dranevex.boardat.phone.PictureEditView;
import com.dranevex.boardat.phone.R;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** PaintView as the editor page uses it: strokes from touches, undo, redo and save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintViewTest {
	private Hub hub;

	@After
	public void tearDown() {
		hub.stop();
	}

	@Test
	public void strokeUndoRedoAndSaveThroughTheEditor() {
		hub = Hub.startLoggedIn();
		SnapshotGroup group = new SnapshotGroup();
		group.id = "g1";
		group.name = "G";
		group.userid = "u1";
		// Asserted so that a failed save stops the test here rather than at the later query.
		assertTrue(new SnapshotGroupDao().saveSnapshotGroup(group));
		// The image is 200×100 and white; its width is checked again on the saved copy, showing
		// the copy keeps the image size rather than the view's.
		Bitmap white = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		String dir = hub.activity.getExternalFilesDir(null) + "/snapshot";
		BoardSnapshot snap = new BoardSnapshotHandler(dir).saveSnapshot(white, "g1", UserSession.getCurrentUser());

		PictureEditView editor = (PictureEditView) hub.open("IMAGEEDIT",
				Hub.args("current_imageID", snap.id, "current_imagePath", snap.path));
		// View sizes are read right after this, so the page must have been laid out by now.
		hub.pump(100);
		PaintView paint = (PaintView) ((ViewGroup) editor.findViewById(R.id.drawlayout)).getChildAt(0);
		View undo = editor.findViewById(R.id.iv_revoke);
		View redo = editor.findViewById(R.id.iv_unrevoke);
		int y = paint.getHeight() / 2;
		// For example, a view 400 px wide gives x0 100, x1 300 and mid 200.
		int x0 = paint.getWidth() / 4, x1 = paint.getWidth() * 3 / 4, mid = paint.getWidth() / 2;
		// Baseline: white before any touch.
		assertEquals(Color.WHITE, pixel(paint, mid, y));

		// One down time for every event of the gesture, since MotionEvent.obtain takes it as the
		// start of the gesture.
		long t = SystemClock.uptimeMillis();
		touch(paint, t, MotionEvent.ACTION_DOWN, x0, y);
		// Moves in 10 px steps from x0+10 through x1; with x0 100 and x1 300 that is 20 moves, 110
		// to 300.
		for (int x = x0 + 10; x <= x1; x += 10) {
			touch(paint, t, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(paint, t, MotionEvent.ACTION_UP, x1, y);
		// Exact equality: the stroke must cover the middle pixel in pure black.
		assertEquals(Color.BLACK, pixel(paint, mid, y));
		assertEquals(1, paint.strokes.size());
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());

		// Undo moves the stroke from strokes to redoStrokes and the canvas shows white again.
		undo.performClick();
		assertEquals(Color.WHITE, pixel(paint, mid, y));
		assertEquals(0, paint.strokes.size());
		assertEquals(1, paint.redoStrokes.size());
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());

		// Redo moves the stroke back and empties redoStrokes.
		redo.performClick();
		assertEquals(Color.BLACK, pixel(paint, mid, y));
		assertEquals(1, paint.strokes.size());
		assertEquals(0, paint.redoStrokes.size());

		// Mapped before saving because the saved file holds the 200×100 image, not the view's
		// pixels.
		float imageX = paint.toImageX(mid), imageY = paint.toImageY(y);
		editor.findViewById(R.id.iv_picdone).performClick();
		hub.await(2000, new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof PictureDetailsView;
			}
		});
		BoardSnapshotQuery query = new BoardSnapshotQuery();
		query.userid = "u1";
		query.groupid = "g1";
		// Both the original and the edited copy belong to group g1.
		ArrayList<BoardSnapshot> saved = new BoardSnapshotDao().findSnapshots(query);
		assertEquals(2, saved.size());
		// The query order is not relied on; the entry whose id differs from the original is the
		// copy.
		BoardSnapshot copy = saved.get(0).id.equals(snap.id) ? saved.get(1) : saved.get(0);
		Bitmap drawn = BitmapFactory.decodeFile(copy.path);
		assertNotNull(drawn);
		assertEquals(200, drawn.getWidth());
		// Loose bounds: red below 64 at the stroke point means dark, while at image row 5, far
		// from the middle row, red above 192 means still white.
		assertTrue(Color.red(drawn.getPixel((int) imageX, (int) imageY)) < 64);
		assertTrue(Color.red(drawn.getPixel((int) imageX, 5)) > 192);
	}

	private static void touch(View view, long down, int action, float x, float y) {
		// Metastate 0, with the event time taken now.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once dispatch has returned.
		event.recycle();
	}

	private static int pixel(View view, int x, int y) {
		// A fresh bitmap on every call, so the read shows the view's current drawing.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}
}
