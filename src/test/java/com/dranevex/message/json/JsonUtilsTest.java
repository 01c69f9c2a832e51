/*
 * Round-trips messages and models through the JSON layer and checks what comes back. A
 * UiBoardSnapshotRequest carrying a typed query, a string list and an int must survive toJson and
 * fromJson with its envelope intact, and the base UiMessage must read that envelope too.
 * TestModel's ignored field must be neither written nor read, and unknown keys must be skipped.
 * Malformed or null input must give null rather than throw, and a BoardButton must be read with
 * its point list and hit-tested.
 */
package com.dranevex.message.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranevex.message.base.UiMessage;
import com.dranevex.message.boardat.setting.BoardButton;
import com.dranevex.message.boardat.snapshot.BoardSnapshotQuery;
import com.dranevex.message.boardat.snapshot.UiBoardSnapshotRequest;
import com.dranevex.message.test.TestModel;
import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class JsonUtilsTest {

	@Test
	public void roundTripKeepsTypedArgsHonoursJsonIgnoreAndGivesNullOnMalformedInput() {
		UiBoardSnapshotRequest req = new UiBoardSnapshotRequest("1.0", UiBoardSnapshotRequest.NAME_BOARD_SNAPSHOT_LIST);
		BoardSnapshotQuery query = new BoardSnapshotQuery();
		query.groupid = "g1";
		query.page_size = 20;
		// This value is larger than an int can hold (2^31 is about 2.1e9), so the round trip must
		// keep it a long.
		query.end_time = 1700000000000L;
		req.putValue(UiBoardSnapshotRequest.ARGS_KEY_QUERY, query);
		req.putValue(UiBoardSnapshotRequest.ARGS_KEY_ID_LIST, new ArrayList<String>(Arrays.asList("a", "b")));
		req.putValue("count", 3);

		UiBoardSnapshotRequest back = UiBoardSnapshotRequest.fromJson(req.toJson());

		assertEquals(req.seq, back.seq);
		assertEquals(req.ts, back.ts);
		assertEquals(UiBoardSnapshotRequest.NAME_BOARD_SNAPSHOT_LIST, back.mname);
		// The cast succeeds only if the query comes back as a BoardSnapshotQuery and not as a
		// plain map, so args must keep the type of the value put in.
		BoardSnapshotQuery q = (BoardSnapshotQuery) back.getObjectValue(UiBoardSnapshotRequest.ARGS_KEY_QUERY, null);
		assertEquals("g1", q.groupid);
		assertEquals(20, q.page_size);
		assertEquals(1700000000000L, q.end_time);
		// List.equals compares element by element, so the list read back may be any List type.
		assertEquals(Arrays.asList("a", "b"), back.args.get(UiBoardSnapshotRequest.ARGS_KEY_ID_LIST));
		// The -1 default is returned only when the key is missing, so getting 3 proves the value
		// was stored and read.
		assertEquals(3, back.getIntValue("count", -1));
		// The base class reads the envelope of any message.
		UiMessage envelope = UiMessage.fromJson(req.toJson());
		assertEquals(req.seq, envelope.seq);
		assertEquals(UiBoardSnapshotRequest.NAME_BOARD_SNAPSHOT_LIST, envelope.mname);

		TestModel model = new TestModel();
		model.ignore = "secret";
		assertFalse(JsonUtils.toJson(model).contains("secret"));
		// The extra "unknown" key must not make reading fail, and "ignore" in the input must not
		// reach the field.
		TestModel read = JsonUtils.fromJson("{\"name\":\"n\",\"ignore\":\"x\",\"unknown\":1}", TestModel.class);
		assertEquals("n", read.name);
		assertEquals("", read.ignore);

		// Truncated input must yield null, not an exception.
		assertNull(UiBoardSnapshotRequest.fromJson("{\"mname\":"));
		assertNull(JsonUtils.fromJson("[\"a\",", new TypeReference<ArrayList<String>>() {}));
		// The cast selects the String overload of fromJson.
		assertNull(JsonUtils.fromJson((String) null, TestModel.class));
	}

	@Test
	public void boardButtonIsReadFromJsonWithItsPoints() {
		// Four corners of a 10×10 square: (10,0), (10,10), (0,10), (0,0).
		BoardButton rect = JsonUtils.fromJson("{\"actionName\":\"" + BoardButton.ACTION_SAVE + "\",\"pointList\":[{\"x\":10,\"y\":0},{\"x\":10,\"y\":10},{\"x\":0,\"y\":10},{\"x\":0,\"y\":0}]}", BoardButton.class);
		assertEquals(BoardButton.ACTION_SAVE, rect.actionName);
		assertEquals(4, rect.getPointList().size());
		// Point 1 is (10,10), so its y is exactly 10.0.
		assertEquals(10.0, rect.getPointList().get(1).getY(), 0);
		// (5,5) lies inside the square.
		assertTrue(rect.clickInBlock(5, 5));
	}
}
