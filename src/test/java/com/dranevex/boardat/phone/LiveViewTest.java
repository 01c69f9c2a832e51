/*
 * Drives LiveView, the native view that BOARD/PAGE/JOIN_MEETING opens, by feeding it messages and
 * checking what it draws, counts and saves. Board and slide data arrive as requests on the default
 * MessageQueue, and meeting notices arrive as responses on the shared one. The main web page,
 * registered in setUp for the live room's start and end, sees these as broadcasts. join() waits
 * for the view, start() also waits for START, and left() waits for END and the main page back on
 * top.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;
import com.dranevex.message.boardat.touchdata.TouchDataPackage;
import com.dranevex.message.boardat.touchdata.TouchDataPoint;
import com.dranevex.message.boardat.touchdata.TouchDataUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	private Hub hub;
	private BoardWebView main;
	private LiveView live;

	@Before
	public void setUp() {
		hub = Hub.startLoggedIn();
		// The page on top right after a logged-in start is kept as the main page; left() compares
		// the top view against it.
		main = (BoardWebView) hub.top();
		// The main page listens for the live room's start and end, as a web page does.
		main.JsRegisterResponseReceiver("BOARD/POT/LIVEROOM/START");
		main.JsRegisterResponseReceiver("BOARD/POT/LIVEROOM/END");
	}

	@After
	public void tearDown() {
		hub.stop();
	}

	/** Joins the meeting. */
	private void join() {
		// m1 is the meeting number that slide data carries as meetno; mid1 is the meeting id that
		// snapshot groups are stored under.
		hub.request("BOARD/PAGE/JOIN_MEETING", Hub.args("meeting_number", "m1", "meetingid", "mid1"), null);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof LiveView;
			}
		});
		live = (LiveView) hub.top();
		Screens.idle(400);
	}

	/** Joins the meeting and waits for the live room to be asked to start (over MQTT). */
	private void start() {
		join();
		assertNotNull(hub.await(main, "JsBroadcast", "BOARD/POT/LIVEROOM/START", 3000));
	}

	/** A message from the meeting's server, as MQTT hands it to the hub. */
	private void push(String mname, Map<String, Object> args) {
		UiMessageRequest req = new UiMessageRequest("1.0", mname);
		req.args.putAll(args);
		// Requests go on the default queue; notify() below sends responses on the shared queue
		// instead.
		MessageQueue.getDefaultInstance().enqueue(req, null, null);
	}

	private void notify(String mname, Map<String, Object> args) {
		UiMessageResponse res = new UiMessageResponse("1.0", mname);
		res.args.putAll(args);
		MessageQueue.getSharedInstance().enqueue(res, null, null);
	}

	/** Waits for the live view to leave, the live room asked to end, the main page back on top. */
	private void left() {
		assertNotNull(hub.await(main, "JsBroadcast", "BOARD/POT/LIVEROOM/END", 3000));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() == main;
			}
		});
	}

	private static String png(int color, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A single-colour image, PNG-encoded and then base64-encoded without line breaks, as board
		// and slide image data is sent.
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	private static TouchDataUnit point(int state, float x, float y, long ts) {
		TouchDataUnit unit = new TouchDataUnit(TouchDataUnit.TYPE_POINTER, new TouchDataPoint(1, x, y, 8, 8, 0, state, 1));
		// The stroke below passes states 1, 2, 2 and 0 in order, each point with its own ts.
		unit.ts = ts;
		return unit;
	}

	private int board(int x, int y) {
		// Reads the board bitmap itself, so the pixel does not depend on how the ImageView scales
		// it.
		return ((BitmapDrawable) ((ImageView) live.findViewById(R.id.liveImage)).getDrawable()).getBitmap().getPixel(x, y);
	}

	private String text(int id) {
		return ((TextView) live.findViewById(id)).getText().toString();
	}

	private View view(int id) {
		return live.findViewById(id);
	}

	@Test
	public void theLiveRoomStartsOnShowEndsOnLeaveAndTheMeetingsEndClosesIt() {
		start();
		// Closing the view by its button must end the room.
		view(R.id.liveBtnClose).performClick();
		left();
		start();
		// A close notice from the meeting makes the view leave as well.
		notify("BOARD/POT/CLOSE/NOTIFY", Hub.args());
		left();
		start();
		// A MEETNO/GET with state "1" closes the view, while state "0" in the slides test only
		// clears the slides.
		notify("BOARD/POT/MEETNO/GET", Hub.args("state", "1"));
		left();
	}

	@Test
	public void boardStrokesAndImagesAreDrawnClearedAndSaved() {
		join();
		// A red stroke across the board, which is as large as the screen (320x470).
		TouchDataPackage strokes = new TouchDataPackage(TouchDataPackage.LEN_UNIT_PIXEL, 320, 470);
		// Four points at y 100 running from x 50 to 250, so (200,100) lies on the line.
		strokes.frames.add(new ArrayList<TouchDataUnit>(Arrays.asList(point(1, 50, 100, 1), point(2, 150, 100, 2),
				point(2, 250, 100, 3), point(0, 250, 100, 4))));
		// datatype "1" carries strokes; further down, "0" carries a PNG and "2" clears the board.
		push("BOARD/POT/LIVEROOM/BOARDDATA", Hub.args("datatype", "1", "data", strokes));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return board(200, 100) == Color.RED;
			}
		});
		Screens.idle(400);
		Screens.picture(hub, "live_view");

		// Saving creates a snapshot group for meeting mid1 and stores the board image in it, with
		// the red line included.
		view(R.id.liveBtnSnapshot).performClick();
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return new SnapshotGroupDao().getSnapshotGroupByMeetingId("mid1", Screens.USER) != null;
			}
		});
		SnapshotGroup group = new SnapshotGroupDao().getSnapshotGroupByMeetingId("mid1", Screens.USER);
		BoardSnapshotQuery query = new BoardSnapshotQuery();
		query.userid = Screens.USER;
		query.groupid = group.id;
		BoardSnapshot saved = new BoardSnapshotDao().findSnapshots(query).get(0);
		Screens.assertColor(Color.RED, BitmapFactory.decodeFile(saved.path).getPixel(200, 100));

		// The image is 160x235; the check waits for pixel (160,235), the centre of the 320x470
		// board, to turn blue.
		push("BOARD/POT/LIVEROOM/BOARDDATA", Hub.args("datatype", "0", "data", png(Color.BLUE, 160, 235)));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return board(160, 235) == Color.BLUE;
			}
		});
		push("BOARD/POT/LIVEROOM/BOARDDATA", Hub.args("datatype", "2"));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// Clearing turns that same pixel white.
				return board(160, 235) == Color.WHITE;
			}
		});
	}

	@Test
	public void slidesArePagedWithTheirCounterAndBadgesAndANewShowClearsThem() {
		join();
		final ViewPager pager = (ViewPager) view(R.id.viewpager);
		// imgpage is the 0-based slide index; the counter shows current/total, here 1/1.
		push("BOARD/POT/LIVEROOM/PPTDATA", Hub.args("meetno", "m1", "imgpage", 0, "imgtext", "first", "imgdata", png(Color.RED, 200, 100)));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return "1/1".equals(text(R.id.pageNumber)) && pager.getChildCount() == 1;
			}
		});
		// Shown on the board, a slide raises the slides' badge.
		assertEquals(View.VISIBLE, view(R.id.badgeBtnPPT).getVisibility());
		// The view of slide 0, compared after the next slide arrives.
		View first = pager.getChildAt(0);
		push("BOARD/POT/LIVEROOM/PPTDATA", Hub.args("meetno", "m1", "imgpage", 1, "imgtext", "second", "imgdata", png(Color.BLUE, 200, 100)));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return "2/2".equals(text(R.id.pageNumber));
			}
		});
		// Slide 0 keeps its page when another comes.
		assertSame(pager, first.getParent());

		view(R.id.buttonPPT).performClick();
		// Opening the slides hides their badge; board data then raises the board's badge.
		assertEquals(View.INVISIBLE, view(R.id.badgeBtnPPT).getVisibility());
		push("BOARD/POT/LIVEROOM/BOARDDATA", Hub.args("datatype", "2"));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return view(R.id.badgeBtnBoard).getVisibility() == View.VISIBLE;
			}
		});
		// Back on slide 0, whose text "first" becomes the saved snapshot's remark.
		pager.setCurrentItem(0, false);
		assertEquals("1/2", text(R.id.pageNumber));
		view(R.id.liveBtnSnapshot).performClick();
		Screens.until(new Hub.Check() {
			public boolean ok() {
				BoardSnapshotQuery query = new BoardSnapshotQuery();
				query.userid = Screens.USER;
				ArrayList<BoardSnapshot> list = new BoardSnapshotDao().findSnapshots(query);
				// Exactly one snapshot for the user, so saving while the slides are shown stores
				// one snapshot with the slide's text as its remark.
				return list.size() == 1 && "first".equals(list.get(0).remark);
			}
		});

		// The presenter starts a new slide show: the old slides go.
		notify("BOARD/POT/MEETNO/GET", Hub.args("state", "0", "pptlive", true, "boardlive", true));
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// 0/0 shows the pager has been emptied.
				return "0/0".equals(text(R.id.pageNumber));
			}
		});

		// Two updates for one new slide, both handled before the UI thread adds it: one page.
		UiMessageRequest update = new UiMessageRequest("1.0", "BOARD/POT/LIVEROOM/PPTDATA");
		update.args.putAll(Hub.args("meetno", "m1", "imgpage", 0, "imgtext", "new", "imgdata", png(Color.GREEN, 200, 100)));
		// Both dispatches run on the test thread with the same slide index before the idle lets
		// the UI thread add pages, and the adapter must still end with one page.
		live.dispatchMessage(new MessageEnvelope(update, null, null));
		live.dispatchMessage(new MessageEnvelope(update, null, null));
		Screens.idle(400);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("1/1", text(R.id.pageNumber));
	}
}
