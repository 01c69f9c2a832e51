/*
 * Tests the snapshot label jobs from the TAG page: new, update, count, list, bind, unbind and
 * delete. Unlike groups, a duplicate new still answers with the existing label, and one snapshot
 * may carry several labels. A repeated bind adds no second link, and another user's label stays as
 * it was.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.SnapshotLabelDao;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.message.boardat.label.SnapshotLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnapshotLabelHandlerTest extends LocalJobs {
	private static final String L = "BOARD/SNAPSHOT/LABEL/";

	@Test
	public void newGivesTheExistingLabelForADuplicateNameAndListAndCountShowIt() {
		BoardWebView tag = page("TAG");
		String id = newLabel(tag, "Red");
		Map<String, Object> dup = ask(tag, L + "NEW", "label", Hub.args("name", "Red"));
		// The duplicate is refused with -99, yet its args carry the existing label, whose id
		// matches the first one.
		assertEquals(-99, dup.get("err"));
		assertEquals(id, map(args(dup), "label").get("id"));
		assertEquals(1, ok(tag, L + "COUNT", "query", Hub.args()).get("count"));
		// The query "re" finds "Red" by part of its name.
		List<Map<String, Object>> found = list(ok(tag, L + "LIST", "query", Hub.args("name", "re")), "labellist");
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).get("id"));
	}

	@Test
	public void updateRenamesButNotOntoAnotherLabelsName() {
		BoardWebView tag = page("TAG");
		String a = newLabel(tag, "Red");
		newLabel(tag, "Blue");
		ok(tag, L + "UPDATE", "label", Hub.args("id", a, "name", "Green"));
		assertEquals("Green", label(tag, a).get("name"));
		assertEquals(-99, ask(tag, L + "UPDATE", "label", Hub.args("id", a, "name", "Blue")).get("err"));
		assertEquals(-99, ask(tag, L + "UPDATE", "label", Hub.args("id", "none", "name", "Pink")).get("err"));
		// Both refused renames left the name "Green" from the accepted one.
		assertEquals("Green", label(tag, a).get("name"));
	}

	@Test
	public void bindLinksASnapshotToSeveralLabelsOnce() {
		BoardWebView tag = page("TAG");
		Map<String, Object> snap = upload(tag);
		String s = (String) snap.get("id");
		String red = newLabel(tag, "Red");
		String blue = newLabel(tag, "Blue");
		ok(tag, L + "BIND", "bind_rel", Hub.args("labelid", red, "snapshot_ids", ids(s)));
		ok(tag, L + "BIND", "bind_rel", Hub.args("labelid", red, "snapshot_ids", ids(s)));
		ok(tag, L + "BIND", "bind_rel", Hub.args("labelid", blue, "snapshot_ids", ids(s)));
		// Binding red twice still counts one snapshot, and the label's thumb_path is the
		// snapshot's.
		assertEquals(1, label(tag, red).get("snapshot_count"));
		assertEquals(1, label(tag, blue).get("snapshot_count"));
		assertEquals(snap.get("thumb_path"), label(tag, red).get("thumb_path"));
		// With snapshotid in the query, COUNT counts the labels on that snapshot: red and blue
		// give 2.
		assertEquals(2, ok(tag, L + "COUNT", "query", Hub.args("snapshotid", s)).get("count"));
		assertEquals(s, snapshots(tag, "labelid", red).get(0).get("id"));
	}

	@Test
	public void unbindTakesTheLinkAndKeepsTheSnapshot() {
		BoardWebView tag = page("TAG");
		String s = (String) upload(tag).get("id");
		String red = newLabel(tag, "Red");
		ok(tag, L + "BIND", "bind_rel", Hub.args("labelid", red, "snapshot_ids", ids(s)));
		ok(tag, L + "UNBIND", "bind_rel", Hub.args("labelid", red, "snapshot_ids", ids(s)));
		assertEquals(0, label(tag, red).get("snapshot_count"));
		assertTrue(snapshots(tag, "labelid", red).isEmpty());
		// Unbinding takes only the link; the snapshot is still listed.
		assertEquals(1, snapshots(tag).size());
	}

	@Test
	public void bindAndUnbindLeaveAnotherUsersLabel() {
		BoardWebView tag = page("TAG");
		String s = (String) upload(tag).get("id");
		SnapshotLabel theirs = new SnapshotLabel();
		theirs.id = "theirs";
		theirs.name = "Theirs";
		theirs.userid = "u2";
		SnapshotLabelDao dao = new SnapshotLabelDao();
		dao.saveLabel(theirs);
		// The other user's label and its link to s2 are written straight through SnapshotLabelDao.
		dao.addSnapshotsToLabel("theirs", ids("s2"), "u2");
		assertEquals(-99, ask(tag, L + "UNBIND", "bind_rel", Hub.args("labelid", "theirs", "snapshot_ids", ids("s2"))).get("err"));
		assertEquals(-99, ask(tag, L + "BIND", "bind_rel", Hub.args("labelid", "theirs", "snapshot_ids", ids(s))).get("err"));
		// Both requests were refused with -99, and the label still counts one snapshot.
		assertEquals(1, dao.findLabelById("theirs", "u2").snapshot_count);
	}

	@Test
	public void deleteTakesTheLabelAndItsLinks() {
		BoardWebView tag = page("TAG");
		String s = (String) upload(tag).get("id");
		String red = newLabel(tag, "Red");
		ok(tag, L + "BIND", "bind_rel", Hub.args("labelid", red, "snapshot_ids", ids(s)));
		ok(tag, L + "DELETE", "label", Hub.args("id", red));
		assertEquals(0, ok(tag, L + "COUNT", "query", Hub.args()).get("count"));
		// Deleting the label also takes its link, so the snapshot's label count is 0 while the
		// snapshot itself stays.
		assertEquals(0, ok(tag, L + "COUNT", "query", Hub.args("snapshotid", s)).get("count"));
		assertTrue(snapshots(tag, "labelid", red).isEmpty());
		assertEquals(1, snapshots(tag).size());
	}
}
