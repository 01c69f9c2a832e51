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
		query.end_time = 1700000000000L;
		req.putValue(UiBoardSnapshotRequest.ARGS_KEY_QUERY, query);
		req.putValue(UiBoardSnapshotRequest.ARGS_KEY_ID_LIST, new ArrayList<String>(Arrays.asList("a", "b")));
		req.putValue("count", 3);

		UiBoardSnapshotRequest back = UiBoardSnapshotRequest.fromJson(req.toJson());

		assertEquals(req.seq, back.seq);
		assertEquals(req.ts, back.ts);
		assertEquals(UiBoardSnapshotRequest.NAME_BOARD_SNAPSHOT_LIST, back.mname);
		BoardSnapshotQuery q = (BoardSnapshotQuery) back.getObjectValue(UiBoardSnapshotRequest.ARGS_KEY_QUERY, null);
		assertEquals("g1", q.groupid);
		assertEquals(20, q.page_size);
		assertEquals(1700000000000L, q.end_time);
		assertEquals(Arrays.asList("a", "b"), back.args.get(UiBoardSnapshotRequest.ARGS_KEY_ID_LIST));
		assertEquals(3, back.getIntValue("count", -1));
		// The base class reads the envelope of any message.
		UiMessage envelope = UiMessage.fromJson(req.toJson());
		assertEquals(req.seq, envelope.seq);
		assertEquals(UiBoardSnapshotRequest.NAME_BOARD_SNAPSHOT_LIST, envelope.mname);

		TestModel model = new TestModel();
		model.ignore = "secret";
		assertFalse(JsonUtils.toJson(model).contains("secret"));
		TestModel read = JsonUtils.fromJson("{\"name\":\"n\",\"ignore\":\"x\",\"unknown\":1}", TestModel.class);
		assertEquals("n", read.name);
		assertEquals("", read.ignore);

		assertNull(UiBoardSnapshotRequest.fromJson("{\"mname\":"));
		assertNull(JsonUtils.fromJson("[\"a\",", new TypeReference<ArrayList<String>>() {}));
		assertNull(JsonUtils.fromJson((String) null, TestModel.class));
	}

	/** A button read from JSON, its points given as "x,y x,y ...". */
	private static BoardButton button(String points) {
		StringBuilder list = new StringBuilder();
		for (String p : points.split(" ")) {
			String[] xy = p.split(",");
			list.append(list.length() == 0 ? "" : ",").append("{\"x\":" + xy[0] + ",\"y\":" + xy[1] + "}");
		}
		return JsonUtils.fromJson("{\"actionName\":\"" + BoardButton.ACTION_SAVE + "\",\"pointList\":[" + list + "]}", BoardButton.class);
	}

	@Test
	public void boardButtonReadFromJsonReportsClicksInsideItsRegion() {
		BoardButton rect = button("10,0 10,10 0,10 0,0");
		assertEquals(BoardButton.ACTION_SAVE, rect.actionName);
		assertEquals(4, rect.getPointList().size());
		assertEquals(10.0, rect.getPointList().get(1).getY(), 0);
		assertTrue(rect.clickInBlock(5, 5));
		// within 1 mm of the left edge, and of the top edge, each met after another crossing
		assertTrue(rect.clickInBlock(0.5f, 5));
		assertTrue(rect.clickInBlock(5, 9.5f));
		assertFalse(rect.clickInBlock(11, 5));
		// below the apex of a triangle, and level with a diamond's side corners
		assertTrue(button("0,0 5,10 10,0").clickInBlock(5, 5));
		assertTrue(button("5,0 10,5 5,10 0,5").clickInBlock(5, 5));
	}
}
