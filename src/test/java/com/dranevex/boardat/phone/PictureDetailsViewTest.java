/*
 * Exercises the picture details page: paging through a group or a label, and saving the remark and
 * the tag labels when the keyboard hides. It also covers deleting after a confirmation, sharing,
 * uploading to a meeting, and reloads that find no pictures. Each test starts logged in, with
 * group g1 holding three pictures in red, green and blue. open() first goes back from any details
 * page already shown, then requests BOARD/PAGE/DETAIL and waits until both the index and the count
 * texts match. Stored results are read back through the DAOs, and label() and labels() write and
 * read labels for Screens.USER.
 */
package com.dranevex.boardat.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.BoardSnapshotDao;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.database.SnapshotLabelDao;
import com.dranevex.boardat.message.MessageQueue;
import com.dranevex.message.base.UiMessageResponse;
import com.dranevex.message.boardat.group.SnapshotGroup;
import com.dranevex.message.boardat.label.SnapshotLabel;
import com.dranevex.message.boardat.label.SnapshotLabelQuery;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureDetailsViewTest {
	private Hub hub;
	/**
	 * Kept in the order the colours were given, so index 1 is the green picture.
	 */
	private List<BoardSnapshot> shots;
	private PictureDetailsView page;

	@Before
	public void setUp() {
		hub = Hub.startLoggedIn();
		shots = Screens.group(hub, "g1", Color.RED, Color.GREEN, Color.BLUE);
	}

	@After
	public void tearDown() {
		hub.stop();
	}

	/** Opens the details from the page below them and waits for "index of count" to show. */
	private void open(final String index, final String count, Object... args) {
		// Going back first keeps the wait below from being met by the old details page still on
		// top.
		if (hub.top() instanceof PictureDetailsView) {
			hub.request("BOARD/PAGE/BACK", null, null);
			Screens.until(new Hub.Check() {
				public boolean ok() {
					return !(hub.top() instanceof PictureDetailsView);
				}
			});
		}
		// args are key and value pairs, such as "groupid", "g1", "id" and a snapshot id.
		hub.request("BOARD/PAGE/DETAIL", Hub.args(args), null);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// Both texts must match, so a page that is still showing an earlier list does not
				// end the wait.
				return hub.top() instanceof PictureDetailsView && text(R.id.mT_text2).equals(index)
						&& text(R.id.mT_text3).equals(count);
			}
		});
		// click() and chip() read from this field, so open() must have run before them.
		page = (PictureDetailsView) hub.top();
	}

	private String text(int id) {
		return ((TextView) hub.top().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		page.findViewById(id).performClick();
	}

	/** Types into the view as the user does: focus, keyboard up, the text, keyboard down. */
	private void type(EditText edit, String text) {
		Screens.idle(600);
		edit.requestFocus();
		Screens.keyboard(hub, true);
		edit.setText(text);
		// The tests wait for the stored value only after this step, because hiding the keyboard is
		// what commits the text.
		Screens.keyboard(hub, false);
	}

	private List<String> labels(String snapshotId) {
		SnapshotLabelQuery query = new SnapshotLabelQuery();
		query.userid = Screens.USER;
		query.snapshotid = snapshotId;
		List<String> names = new ArrayList<String>();
		for (SnapshotLabel label : new SnapshotLabelDao().queryLabels(query)) {
			names.add(label.name);
		}
		return names;
	}

	private EditText chip(int i) {
		// Each chip is a child group of the flow layout, and its first child is the editable text;
		// chip(0) is the first label.
		return (EditText) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.flowlayout)).getChildAt(i)).getChildAt(0);
	}

	@Test
	public void pagesThroughTheGroupOrLabelAndCommitsTheRemarkWhenTheKeyboardHides() {
		// Starts at the second of three pictures, so the page shows 2 of 3.
		open("2", "3", "groupid", "g1", "id", shots.get(1).id);

		((ViewPager) page.findViewById(R.id.id_mViewPager)).setCurrentItem(2);
		// The index text is one-based: pager item 2 shows "3".
		assertEquals("3", text(R.id.mT_text2));
		type((EditText) page.findViewById(R.id.mTv_clickBianJi), "third");
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return "third".equals(new BoardSnapshotDao().findSnapshot(shots.get(2).id, Screens.USER).remark);
			}
		});

		// Both labels go on the second picture, so opening label green shows just that picture, 1
		// of 1.
		for (String name : new String[] {"green", "mint"}) {
			label(name, shots.get(1).id);
		}
		open("1", "1", "labelid", "green");
		// Its labels as chips side by side, a space between them.
		Screens.idle(100);
		// A chip shows "#", two spaces, then the name; chip 1 is the second label, mint.
		assertEquals("#  mint", chip(1).getText().toString());
		assertTrue(((View) chip(1).getParent()).getLeft() > ((View) chip(0).getParent()).getRight());
		Screens.picture(hub, "picture_details");
	}

	@Test
	public void tagChipsAreAddedRenamedAndRemovedByDrag() {
		open("1", "3", "groupid", "g1", "id", shots.get(0).id);
		// The tag button adds one empty chip that holds only the prefix.
		click(R.id.bt_tagicon);
		assertEquals("#  ", chip(0).getText().toString());
		type(chip(0), "#  sky");
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return labels(shots.get(0).id).contains("sky");
			}
		});

		// Shown again, the chip is the stored label's: left unchanged it stays (no "same name"
		// refusal), renamed it is renamed.
		open("1", "3", "groupid", "g1", "id", shots.get(0).id);
		type(chip(0), "#  sky");
		// Typing the stored name again must raise no toast.
		assertNull(ShadowToast.getLatestToast());
		type(chip(0), "#  ocean");
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return labels(shots.get(0).id).equals(Arrays.asList("ocean"));
			}
		});

		// The long click starts the drag; a drop on the page root must remove the label from the
		// store and its chip from the layout.
		chip(0).performLongClick();
		View root = page.findViewById(R.id.mRl_all);
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return labels(shots.get(0).id).isEmpty()
						&& ((ViewGroup) page.findViewById(R.id.flowlayout)).getChildCount() == 0;
			}
		});
	}

	@Test
	public void deleteAsksFirstThenGoesBack() {
		open("1", "3", "groupid", "g1", "id", shots.get(0).id);
		click(R.id.bt_delete);
		// The delete takes effect only after the dialog's confirm button is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmConfirm).performClick();
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return hub.top() instanceof BoardWebView;
			}
		});
		assertNull(new BoardSnapshotDao().findSnapshot(shots.get(0).id, Screens.USER));
	}

	@Test
	public void sharesAndUploadsToTheMeetingWhenAllowed() {
		open("1", "3", "groupid", "g1", "id", shots.get(0).id);
		click(R.id.bt_tuisong);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// Sharing starts a chooser, whose wrapped intent sends multiple items.
				return shadowOf(hub.activity).peekNextStartedActivity() != null;
			}
		});
		Intent chooser = shadowOf(hub.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// A member may upload only when the host allows it.
		meeting(false);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.mIB_rightIcon).getVisibility());
		meeting(true);
		assertEquals(View.VISIBLE, page.findViewById(R.id.mIB_rightIcon).getVisibility());
		click(R.id.mIB_rightIcon);
		// The upload goes out over MQTT, here still connecting or down.
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// Either toast passes, since the state of the connection is not controlled here.
				return Arrays.asList("Uploading...", "Unable connect to server, Please try again later.")
						.contains(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aChipEmptiedOrCutShortIsDroppedAndItsLabelKept() {
		label("sky", shots.get(0).id);
		open("1", "3", "groupid", "g1", "id", shots.get(0).id);
		// Clearing the chip to the bare prefix and then to nothing must leave it showing the
		// stored label.
		type(chip(0), "#  ");
		type(chip(0), "");
		assertEquals("#  sky", chip(0).getText().toString());
		// The page queue answers in order: once the remark is saved, a rename would be too.
		type((EditText) page.findViewById(R.id.mTv_clickBianJi), "note");
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return "note".equals(new BoardSnapshotDao().findSnapshot(shots.get(0).id, Screens.USER).remark);
			}
		});
		// The label is still stored under its old name.
		assertEquals(Arrays.asList("sky"), labels(shots.get(0).id));
	}

	@Test
	public void aReloadShowsItsListOnlyWhenDoneAndMayFindNone() throws Exception {
		open("3", "3", "groupid", "g1", "id", shots.get(2).id);
		// The label goes on the second picture while the third is shown, so the later label query
		// finds that one picture.
		label("green", shots.get(1).id);
		hub.request("BOARD/PAGE/BACK", null, null);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				return !(hub.top() instanceof PictureDetailsView);
			}
		});
		hub.request("BOARD/PAGE/DETAIL", Hub.args("labelid", "green"), null);
		hub.await(5000, new Hub.Check() {
			public boolean ok() {
				// The same page object is reused for the new list, so identity is checked, not
				// just the type.
				return hub.top() == page;
			}
		});
		// The label's picture found but not shown yet: the one shown is still there to share.
		Thread.sleep(500);
		// Sharing during the reload acts on the picture still shown and must not fail.
		click(R.id.bt_tuisong);
		open("1", "1", "labelid", "green");

		// A group holding no pictures shows none, and the page still works after it.
		SnapshotGroup none = new SnapshotGroup();
		// The group is made with no pictures in it.
		none.id = none.name = "none";
		none.userid = Screens.USER;
		new SnapshotGroupDao().saveSnapshotGroup(none);
		hub.request("BOARD/PAGE/DETAIL", Hub.args("groupid", "none"), null);
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// An adapter count of 0 means the empty list is shown; the buttons below are then
				// pressed with no picture present.
				return ((ViewPager) page.findViewById(R.id.id_mViewPager)).getAdapter().getCount() == 0;
			}
		});
		click(R.id.bt_tuisong);
		click(R.id.bt_tagicon);
		click(R.id.bt_edit);
		// Opening g1 again shows that the page still works after the empty list.
		open("2", "3", "groupid", "g1", "id", shots.get(1).id);
	}

	private void label(String name, String snapshotId) {
		SnapshotLabel label = new SnapshotLabel();
		// The id and the name are both the given name, and the label is tied to the one picture
		// for Screens.USER.
		label.id = name;
		label.name = name;
		label.userid = Screens.USER;
		new SnapshotLabelDao().saveLabel(label);
		new SnapshotLabelDao().addSnapshotsToLabel(name, Arrays.asList(snapshotId), Screens.USER);
	}

	/** The meeting the server reports, with this user a member; then the details shown again. */
	private void meeting(boolean uploadAllowed) {
		UiMessageResponse res = new UiMessageResponse("1.0", "BOARD/POT/MEETNO/GET");
		// The host is another user, so the current user is a member, and uploadimg_sw carries the
		// host's permission.
		res.args.putAll(Hub.args("state", "0", "meetno", "m1", "host_userid", "host", "uploadimg_sw", uploadAllowed));
		// Put on the shared queue as if it came from the server; the wait below confirms that it
		// reached the page.
		MessageQueue.getSharedInstance().enqueue(res, null, null);
		// The report shows the button at once; showing the page again applies the roles.
		Screens.until(new Hub.Check() {
			public boolean ok() {
				// The button shows even when uploads are not allowed; the open() below hides it
				// again in that case.
				return page.findViewById(R.id.mIB_rightIcon).getVisibility() == View.VISIBLE;
			}
		});
		open("1", "3", "groupid", "g1", "id", shots.get(0).id);
	}
}
