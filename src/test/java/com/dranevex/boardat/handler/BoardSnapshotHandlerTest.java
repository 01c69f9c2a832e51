/*
 * Tests the snapshot data jobs that a DATA page sends to the app: upload, list, count, delete,
 * groups, labels, remarks and bad input. The tests use the helpers and the logged-in hub from
 * LocalJobs, and each reads the answers back through the same page jobs. Some tests also call the
 * older SnapshotDao, SnapshotMessageHandler and BoardSnapshotHandler directly, after they open
 * DBUtil on the test's application. They check that files, rows and links go together, and that a
 * bad request gets the error answer without stopping later jobs.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.database.DBUtil;
import com.dranevex.boardat.database.SnapshotDao;
import com.dranevex.boardat.message.MessageEnvelope;
import com.dranevex.boardat.message.MessageWrapper;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.message.boardat.snapshot.BoardSnapshot;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotRequest;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BoardSnapshotHandlerTest extends LocalJobs {
	/** Base64 of plain text: it decodes, but to no picture. */
	private static final String TEXT = java.util.Base64.getEncoder().encodeToString("no picture".getBytes());

	@Test
	public void uploadWritesFileAndThumbnailAndSavesRow() {
		BoardWebView data = page("DATA");
		Map<String, Object> snap = upload(data);
		// The saved snapshot comes back without its base64; only the paths, ids and owner stay.
		assertNull(snap.get("base64"));
		assertEquals("u1", snap.get("userid"));
		assertTrue(new File((String) snap.get("path")).isFile());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile((String) snap.get("thumb_path"), o);
		// The upload is 300 by 200, but the thumbnail is square at 150 by 150, so it is not just
		// half size.
		assertEquals(150, o.outWidth);
		assertEquals(150, o.outHeight);
		List<Map<String, Object>> rows = snapshots(data);
		assertEquals(1, rows.size());
		assertEquals(snap.get("id"), rows.get(0).get("id"));
		assertEquals(snap.get("thumb_path"), rows.get(0).get("thumb_path"));
	}

	@Test
	public void listAndCountFollowTheQuery() {
		BoardWebView data = page("DATA");
		String a = (String) upload(data).get("id");
		// Two snapshots in all, only the first in the group: COUNT gives 2 with an empty query and
		// 1 when the query filters by group.
		upload(data);
		String g = newGroup(data, "Meeting");
		ok(data, "BOARD/SNAPSHOT/GROUP/BIND", "bind_rel", Hub.args("groupid", g, "snapshot_ids", ids(a)));
		assertEquals(2, ok(data, "BOARD/SNAPSHOT/COUNT", "query", Hub.args()).get("count"));
		assertEquals(1, ok(data, "BOARD/SNAPSHOT/COUNT", "query", Hub.args("groupid", g)).get("count"));
		List<Map<String, Object>> inGroup = snapshots(data, "groupid", g);
		assertEquals(1, inGroup.size());
		assertEquals(a, inGroup.get(0).get("id"));
		// Page size 1 at page index 2 still gives one row out of two.
		assertEquals(1, snapshots(data, "page_size", 1, "page_index", 2).size());
	}

	@Test
	public void deleteRemovesFilesRowsAndLinksAndTellsGroupAndLabel() {
		BoardWebView data = page("DATA");
		// The DATA page registers for both UNBIND answers, because deleting a snapshot makes the
		// app broadcast those unbinds with no request sent.
		data.JsRegisterResponseReceiver("BOARD/SNAPSHOT/GROUP/UNBIND");
		data.JsRegisterResponseReceiver("BOARD/SNAPSHOT/LABEL/UNBIND");
		Map<String, Object> snap = upload(data);
		String id = (String) snap.get("id");
		String g = newGroup(data, "Trip");
		String l = newLabel(data, "Red");
		ok(data, "BOARD/SNAPSHOT/GROUP/BIND", "bind_rel", Hub.args("groupid", g, "snapshot_ids", ids(id)));
		ok(data, "BOARD/SNAPSHOT/LABEL/BIND", "bind_rel", Hub.args("labelid", l, "snapshot_ids", ids(id)));
		// The count is checked before the delete, so the 0 afterwards shows the delete changed it.
		assertEquals(1, group(data, g).get("snapshot_count"));

		// DELETE answers with the id list it was given.
		assertEquals(ids(id), ok(data, "BOARD/SNAPSHOT/DELETE", "id_list", ids(id)).get("id_list"));
		assertFalse(new File((String) snap.get("path")).exists());
		assertFalse(new File((String) snap.get("thumb_path")).exists());
		assertTrue(snapshots(data).isEmpty());
		assertEquals(0, group(data, g).get("snapshot_count"));
		assertEquals(0, label(data, l).get("snapshot_count"));
		// No label links are left for the deleted id.
		assertEquals(0, ok(data, "BOARD/SNAPSHOT/LABEL/COUNT", "query", Hub.args("snapshotid", id)).get("count"));
		assertEquals(g, map(args(hub.await(data, "JsBroadcast", "BOARD/SNAPSHOT/GROUP/UNBIND", 5000)), "bind_rel").get("groupid"));
		assertEquals(l, map(args(hub.await(data, "JsBroadcast", "BOARD/SNAPSHOT/LABEL/UNBIND", 5000)), "bind_rel").get("labelid"));
	}

	@Test
	public void theOlderDaosBatchDeleteRemovesEveryFileThoughASnapshotHasNoThumbnail() throws Exception {
		// Its database, opened for this test's app.
		Field instance = DBUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The static field is set to null by reflection before instanceInit, whose true result the
		// test requires.
		instance.set(null, null);
		assertTrue(DBUtil.instanceInit(RuntimeEnvironment.getApplication()));
		SnapshotDao dao = new SnapshotDao();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The first snapshot has no thumbnail.
		File[][] files = {{new File(dir, "a.png"), null}, {new File(dir, "b.png"), new File(dir, "b_thumb.png")}};
		for (int i = 0; i < files.length; i++) {
			BoardSnapshot shot = new BoardSnapshot();
			// Ids s0 and s1 under user u1 are the pair the delete below names.
			shot.id = "s" + i;
			shot.userid = "u1";
			shot.path = files[i][0].getPath();
			assertTrue(files[i][0].createNewFile());
			if (files[i][1] != null) {
				shot.thumb_path = files[i][1].getPath();
				assertTrue(files[i][1].createNewFile());
			}
			assertTrue(dao.saveOrUpdate(shot));
		}
		// One call deletes both snapshots for user u1.
		assertTrue(dao.delete(ids("s0", "s1"), "u1"));
		assertFalse(files[0][0].exists());
		assertFalse(files[1][0].exists());
		assertFalse(files[1][1].exists());
	}

	@Test
	public void remarkNewUpdateAndDeleteAnswerUnderTheirOwnNames() {
		BoardWebView data = page("DATA");
		String id = (String) upload(data).get("id");
		ok(data, "BOARD/SNAPSHOT/REMARK/NEW", "remark", Hub.args("id", id, "remark", "first"));
		// Each remark job answers under its own mname, so ok() gets through only if NEW, UPDATE
		// and DELETE all answer under their own names.
		assertEquals("first", snapshots(data).get(0).get("remark"));
		ok(data, "BOARD/SNAPSHOT/REMARK/UPDATE", "remark", Hub.args("id", id, "remark", "second"));
		assertEquals(1, ok(data, "BOARD/SNAPSHOT/COUNT", "query", Hub.args("remark", "second")).get("count"));
		ok(data, "BOARD/SNAPSHOT/REMARK/DELETE", "remark", Hub.args("id", id));
		assertNull(snapshots(data).get(0).get("remark"));
	}

	@Test
	public void missingOrMalformedArgsGetTheErrorAnswerAndTheLoopGoesOn() {
		BoardWebView data = page("DATA");
		// Each of these lacks or spoils a required arg (no query, no list, no base64, base64 that
		// won't decode, an empty label id, no search args) and gets the error answer -99.
		assertEquals(-99, ask(data, "BOARD/SNAPSHOT/LIST").get("err"));
		assertEquals(-99, ask(data, "BOARD/SNAPSHOT/DELETE").get("err"));
		assertEquals(-99, ask(data, "BOARD/SNAPSHOT/UPLOAD", "upload", Hub.args("name", "x.png")).get("err"));
		assertEquals(-99, ask(data, "BOARD/SNAPSHOT/UPLOAD", "upload", Hub.args("name", "x.png", "base64", "not base64!")).get("err"));
		assertEquals(-99, ask(data, "BOARD/SNAPSHOT/GROUP/NEW").get("err"));
		assertEquals(-99, ask(data, "BOARD/SNAPSHOT/LABEL/BIND", "bind_rel", Hub.args("labelid", "")).get("err"));
		assertEquals(-99, ask(data, "BOARD/SEARCH/ALL").get("err"));
		// a query that is no query makes the handler throw: no answer, but the next one comes
		hub.js(data, "BOARD/SNAPSHOT/COUNT", Hub.args("query", "junk"));
		// A later COUNT on the same page still gets its answer, so the handler's loop lived
		// through the throw.
		assertNotNull(ok(data, "BOARD/SNAPSHOT/COUNT", "query", Hub.args()));
	}

	@Test
	public void aShootThatDoesNotParseGetsTheErrorAnswer() {
		String dir = hub.activity.getExternalFilesDir(null) + "/snapshot";
		DBUtil.instanceInit(hub.activity);
		// The envelope's whole message is not JSON, so parsing fails before the handler needs any
		// snapshot directory.
		MessageEnvelope env = new MessageEnvelope("1.0", 0, "BOARD/SNAPSHOT/SHOOT", "s1", 0, new HashMap<String, Object>(), "not json", "p", null);
		assertEquals(-99, new BoardSnapshotHandler(dir).handle(env).err);
		MessageWrapper wrapper = new MessageWrapper("1.0", 0, "BOARD/SNAPSHOT/SHOOT", "s1", 0, "not json", "p", null);
		MessageWrapper reply = new SnapshotMessageHandler(dir).handleRequest(wrapper);
		// The older handler puts its -99 into a UiBoardSnapshotResponse as the reply's whole
		// message, not into the reply itself.
		assertEquals(-99, UiBoardSnapshotResponse.fromJson(reply.wholeMessage).err);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUploadThatIsNoPictureGetsTheErrorAnswer() {
		BoardWebView data = page("DATA");
		assertEquals(-99, ask(data, "BOARD/SNAPSHOT/UPLOAD", "upload", Hub.args("name", "x.png", "base64", TEXT)).get("err"));
		// the older handler answers no upload itself: it drops it
		DBUtil.instanceInit(hub.activity);
		UiBoardSnapshotRequest upload = new UiBoardSnapshotRequest("1.0", "BOARD/SNAPSHOT/UPLOAD");
		upload.args.put("upload", Hub.args("name", "x.png", "base64", TEXT));
		SnapshotMessageHandler handler = new SnapshotMessageHandler(hub.activity.getExternalFilesDir(null) + "/snapshot");
		// A null reply means the handler sent no answer at all.
		assertNull(handler.handleRequest(new MessageWrapper(upload, "p", null)));
	}
}
