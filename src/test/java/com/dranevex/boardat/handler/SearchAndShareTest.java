/*
 * Tests search over the user's snapshots, labels and groups, the pinyin spelling kept for label
 * names, and the two share jobs, which must start a chooser activity. The search helper turns each
 * result into "type:text", so one string comparison checks both which items were found and their
 * order. The share tests read the started intent back through Robolectric's shadow of the
 * activity.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.setting.AppLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchAndShareTest extends LocalJobs {

	/** "type:name_pinyin" of each item SEARCH/ALL finds for the keyword. */
	private List<String> search(BoardWebView page, String keyword) {
		List<String> found = new ArrayList<String>();
		for (Map<String, Object> item : list(ok(page, "BOARD/SEARCH/ALL", "keyword", keyword), "result")) {
			// Type 1 items show their description and the others show name_pinyin, so after the
			// remark below the snapshot reads "1:urgent call" and the label reads "2:Urgent".
			found.add(item.get("type") + ":" + (item.get("type").equals(1) ? item.get("description") : item.get("name_pinyin")));
		}
		return found;
	}

	@Test
	public void searchFindsSnapshotsLabelsAndGroupsWithTheirPinyin() {
		BoardWebView page = page("SEARCH");
		String s = (String) upload(page).get("id");
		ok(page, "BOARD/SNAPSHOT/REMARK/NEW", "remark", Hub.args("id", s, "remark", "urgent call"));
		newLabel(page, "Urgent");
		newGroup(page, "会议");
		// The expected string fixes the order too: the snapshot must come before the label.
		assertEquals("[1:urgent call, 2:Urgent]", search(page, "urgent").toString());
		// The group is found by its hanzi name but shown by its pinyin, "HuiYi".
		assertEquals("[3:HuiYi]", search(page, "会议").toString());
		// only the logged-in user's data is searched
		AppLoginInfo other = new AppLoginInfo();
		other.userid = "u2";
		other.email = "u2@example.com";
		// Only the session changes to u2, with no new login, and the same search then finds
		// nothing.
		UserSession.updateFromLogin(other);
		assertTrue(search(page, "urgent").isEmpty());
	}

	@Test
	public void namePinyinSpellsOutHanziAndKeepsTheRestOnNewAndRename() {
		BoardWebView page = page("TAG");
		Map<String, Object> label = map(ok(page, "BOARD/SNAPSHOT/LABEL/NEW", "label", Hub.args("name", "绿A1")), "label");
		assertEquals("LvA1", label.get("name_pinyin"));
		Map<String, Object> renamed = map(ok(page, "BOARD/SNAPSHOT/LABEL/UPDATE", "label", Hub.args("id", label.get("id"), "name", "Plan B")), "label");
		// A name with no hanzi is kept as it is, on rename as well as on new.
		assertEquals("Plan B", renamed.get("name_pinyin"));
	}

	@Test
	public void shareImagesStartsTheShareIntentWithTheFilesThereAre() {
		BoardWebView data = page("DATA");
		String path = (String) upload(data).get("path");
		// A list holding only a missing file is refused with -99 and starts no activity.
		assertEquals(-99, ask(data, "BOARD/SHARE/IMAGES", "images_path", ids("/none.png")).get("err"));
		assertNull(shadowOf(hub.activity).getNextStartedActivity());

		ok(data, "BOARD/SHARE/IMAGES", "images_path", ids(path, "/none.png"));
		Intent chooser = shadowOf(hub.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/*", send.getType());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Of the two paths only the existing one becomes a stream, so the missing file is dropped
		// rather than failing the share.
		assertEquals(1, streams.size());
		assertEquals(Uri.fromFile(new File(path)), streams.get(0));
	}

	@Test
	public void shareUrlStartsTheShareIntentWithTheText() {
		BoardWebView data = page("DATA");
		assertEquals("http://127.0.0.1/s/1", ok(data, "BOARD/SHARE/URL", "url", "http://127.0.0.1/s/1").get("url"));
		Intent chooser = shadowOf(hub.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("http://127.0.0.1/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
