/*
 * Tests the snapshot group jobs sent from the GROUP page: new, update, count, list, bind, unbind
 * and delete. The rules checked are these: names are unique per user, a snapshot sits in at most
 * one group, and another user's group cannot be changed. Deleting a group removes its snapshots
 * along with their label links and tells the page through broadcasts.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.SnapshotGroupDao;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.phone.PictureDetailsView;
import com.dranevex.message.boardat.group.SnapshotGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnapshotGroupHandlerTest extends LocalJobs {
	private static final String G = "BOARD/SNAPSHOT/GROUP/";

	@Test
	public void newRefusesADuplicateNameAndListAndCountShowTheGroup() {
		BoardWebView page = page("GROUP");
		String id = newGroup(page, "Trip");
		// A second "Trip" is refused with -99, and the count of 1 below shows that the refused
		// request stored nothing.
		assertEquals(-99, ask(page, G + "NEW", "group", Hub.args("name", "Trip")).get("err"));
		assertEquals(1, ok(page, G + "COUNT", "query", Hub.args()).get("count"));
		// The name query "ri" matches "Trip" by part of its name; a new group's snapshot_count
		// starts at 0.
		List<Map<String, Object>> found = list(ok(page, G + "LIST", "query", Hub.args("name", "ri")), "grouplist");
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).get("id"));
		assertEquals("Trip", found.get(0).get("name"));
		assertEquals(0, found.get(0).get("snapshot_count"));
	}

	@Test
	public void updateRenamesButNotOntoAnotherGroupsName() {
		BoardWebView page = page("GROUP");
		String a = newGroup(page, "A");
		newGroup(page, "B");
		ok(page, G + "UPDATE", "group", Hub.args("id", a, "name", "C"));
		assertEquals("C", group(page, a).get("name"));
		// Keeping its own name while changing the description is allowed; only another group's
		// name, or an id that does not exist, is refused.
		ok(page, G + "UPDATE", "group", Hub.args("id", a, "name", "C", "description", "same name"));
		assertEquals(-99, ask(page, G + "UPDATE", "group", Hub.args("id", a, "name", "B")).get("err"));
		assertEquals(-99, ask(page, G + "UPDATE", "group", Hub.args("id", "none", "name", "D")).get("err"));
		// The description set by the accepted update is still there, so the two refused updates
		// changed nothing.
		assertEquals("same name", group(page, a).get("description"));
	}

	@Test
	public void bindMovesASnapshotOutOfItsOtherGroup() {
		BoardWebView page = page("GROUP");
		page.JsRegisterResponseReceiver(G + "UNBIND");
		Map<String, Object> snap = upload(page);
		String s = (String) snap.get("id");
		String g1 = newGroup(page, "One");
		String g2 = newGroup(page, "Two");
		ok(page, G + "BIND", "bind_rel", Hub.args("groupid", g1, "snapshot_ids", ids(s)));
		assertEquals(1, group(page, g1).get("snapshot_count"));
		// Binding the same snapshot to a second group moves it: an UNBIND for the first group is
		// broadcast, the counts go from 1 and 0 to 0 and 1, and the new group takes the snapshot's
		// thumb_path.
		ok(page, G + "BIND", "bind_rel", Hub.args("groupid", g2, "snapshot_ids", ids(s)));

		Map<String, Object> moved = map(args(hub.await(page, "JsBroadcast", G + "UNBIND", 5000)), "bind_rel");
		assertEquals(g1, moved.get("groupid"));
		assertEquals(ids(s), moved.get("snapshot_ids"));
		assertEquals(0, group(page, g1).get("snapshot_count"));
		assertEquals(1, group(page, g2).get("snapshot_count"));
		assertEquals(snap.get("thumb_path"), group(page, g2).get("thumb_path"));
		assertTrue(snapshots(page, "groupid", g1).isEmpty());
	}

	@Test
	public void bindAndUnbindLeaveAnotherUsersGroup() {
		BoardWebView page = page("GROUP");
		String s = (String) upload(page).get("id");
		SnapshotGroup theirs = new SnapshotGroup();
		theirs.id = "theirs";
		theirs.name = "Theirs";
		theirs.userid = "u2";
		SnapshotGroupDao dao = new SnapshotGroupDao();
		dao.saveSnapshotGroup(theirs);
		// The other user's group is written straight through SnapshotGroupDao, with one snapshot,
		// so nothing in the page's session owns it.
		dao.addSnapshotsToGroup("theirs", ids("s2"), "u2");
		assertEquals(-99, ask(page, G + "UNBIND", "bind_rel", Hub.args("groupid", "theirs", "snapshot_ids", ids("s2"))).get("err"));
		assertEquals(-99, ask(page, G + "BIND", "bind_rel", Hub.args("groupid", "theirs", "snapshot_ids", ids(s))).get("err"));
		// Both requests were refused with -99, and the group still holds its one snapshot.
		assertEquals(1, dao.getSnapshotGroupById("theirs", "u2").snapshot_count);
	}

	@Test
	public void unbindTakesTheSnapshotOutButKeepsIt() {
		BoardWebView page = page("GROUP");
		String s = (String) upload(page).get("id");
		String g = newGroup(page, "One");
		ok(page, G + "BIND", "bind_rel", Hub.args("groupid", g, "snapshot_ids", ids(s)));
		ok(page, G + "UNBIND", "bind_rel", Hub.args("groupid", g, "snapshot_ids", ids(s)));
		assertEquals(0, group(page, g).get("snapshot_count"));
		// Once its last snapshot is gone the group has no thumb_path, while the snapshot itself is
		// still listed.
		assertNull(group(page, g).get("thumb_path"));
		assertEquals(1, snapshots(page).size());
	}

	@Test
	public void deleteAfterADetailsPageWasShownKeepsTheGroupPage() {
		BoardWebView page = page("GROUP");
		String shown = newGroup(page, "Shown");
		ok(page, G + "BIND", "bind_rel", Hub.args("groupid", shown, "snapshot_ids", ids((String) upload(page).get("id"))));
		assertTrue(hub.open("DETAIL", Hub.args("groupid", shown)) instanceof PictureDetailsView);
		// The details page is left with a Back, and the test waits until the group page is on top
		// again before going on.
		hub.request("BOARD/PAGE/BACK", null, null);
		hub.await(3000, () -> hub.top() == page);

		// The hidden details page answers the delete push with a Back of its own.
		String gone = newGroup(page, "Gone");
		ok(page, G + "BIND", "bind_rel", Hub.args("groupid", gone, "snapshot_ids", ids((String) upload(page).get("id"))));
		ok(page, G + "DELETE", "group", Hub.args("id", gone));
		// Gives any Back caused by the delete 500 ms to run; the group page must still be the top
		// view afterwards.
		hub.pump(500);
		assertSame(page, hub.top());
	}

	@Test
	public void deleteTakesItsSnapshotsAndTheirLabelLinks() {
		BoardWebView page = page("GROUP");
		page.JsRegisterResponseReceiver("BOARD/SNAPSHOT/DELETE");
		page.JsRegisterResponseReceiver("BOARD/SNAPSHOT/LABEL/UNBIND");
		String in = (String) upload(page).get("id");
		String out = (String) upload(page).get("id");
		String g = newGroup(page, "Old");
		String l = newLabel(page, "Red");
		ok(page, G + "BIND", "bind_rel", Hub.args("groupid", g, "snapshot_ids", ids(in)));
		// The label is bound to both snapshots, so after the group delete removes "in" its count
		// drops from 2 to 1.
		ok(page, "BOARD/SNAPSHOT/LABEL/BIND", "bind_rel", Hub.args("labelid", l, "snapshot_ids", ids(in, out)));

		ok(page, G + "DELETE", "group", Hub.args("id", g));
		assertEquals(0, ok(page, G + "COUNT", "query", Hub.args()).get("count"));
		List<Map<String, Object>> left = snapshots(page);
		assertEquals(1, left.size());
		assertEquals(out, left.get(0).get("id"));
		assertEquals(1, label(page, l).get("snapshot_count"));
		// The delete is also broadcast: a SNAPSHOT/DELETE listing only "in", and a LABEL/UNBIND
		// for the label it was linked to.
		assertEquals(ids(in), args(hub.await(page, "JsBroadcast", "BOARD/SNAPSHOT/DELETE", 5000)).get("id_list"));
		assertEquals(l, map(args(hub.await(page, "JsBroadcast", "BOARD/SNAPSHOT/LABEL/UNBIND", 5000)), "bind_rel").get("labelid"));
	}
}
