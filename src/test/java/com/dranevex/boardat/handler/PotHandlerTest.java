/*
 * Checks the meeting jobs against the cloud: binding a meeting and reading its number and live
 * room back, and uploading an image to a meeting while bad uploads are refused. It also checks
 * that pushes from the cloud reach an open LiveView or PictureDetailsView. Each test logs in
 * first, and every push is addressed to the logged-in user's id. The view tests then poll until
 * the push has taken effect.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.phone.LiveView;
import com.dranevex.boardat.phone.PictureDetailsView;
import com.dranevex.boardat.setting.AppLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PotHandlerTest extends CloudJobs {
	private static final String P = "BOARD/POT/";

	@Test
	public void bindMeetingThenMeetingNumberAndLiveRoomAreAnsweredOverMqtt() {
		AppLoginInfo login = startLoggedIn();
		BoardWebView page = page("DATA");
		String meetno = newMeeting(page);
		// The meeting is left first, with state "0", before the same number is bound again; the
		// bind answer must then name the logged-in user as host.
		assertEquals("0", overMqtt(page, P + "EXIT").get("state"));

		Map<String, Object> bound = overMqtt(page, P + "BINDMEETING", "meetno", meetno);
		assertEquals("0", bound.get("state"));
		assertEquals(login.userid, bound.get("host_userid"));
		assertEquals(meetno, overMqtt(page, P + "MEETNO/GET").get("meetno"));
		Map<String, Object> in = overMqtt(page, P + "LIVEROOM/IN", "meetno", meetno);
		assertEquals("0", in.get("state"));
		assertEquals(meetno, in.get("meetno"));
	}

	@Test
	public void anImageFileIsUploadedToTheMeeting() throws Exception {
		startLoggedIn();
		BoardWebView page = page("DATA");
		String meetno = newMeeting(page);
		// A real 40 by 30 PNG is written under the activity's external files directory, so the
		// upload reads a file that exists.
		File png = new File(hub.activity.getExternalFilesDir(null), "upload.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);

		Map<String, Object> res = overMqtt(page, P + "IMAGE/UPLOAD", "meeting_number", meetno, "image_path", png.getPath());
		assertEquals("0", res.get("state"));
		assertEquals(meetno, res.get("meetno"));
		// These go through ask, not the cloud: leaving out meeting_number, or pointing image_path
		// at a file that does not exist, is answered err -5 straight away.
		assertEquals(-5, ask(page, P + "IMAGE/UPLOAD", "image_path", png.getPath()).get("err"));
		assertEquals(-5, ask(page, P + "IMAGE/UPLOAD", "meeting_number", meetno, "image_path", png.getPath() + ".gone").get("err"));
	}

	@Test
	public void liveRoomPushesReachTheLiveViewAndMeetingCloseLeavesIt() throws Exception {
		AppLoginInfo login = startLoggedIn();
		BoardWebView page = page("DATA");
		String meetno = newMeeting(page);
		page.JsRegisterResponseReceiver(P + "LIVEROOM/NOTIFY");
		// The join must put a LiveView on top before the pushes below are sent.
		assertTrue(hub.open("JOIN_MEETING", Hub.args("meeting_number", meetno, "meetingid", "m1")) instanceof LiveView);

		// The live view takes the notice and passes it on to the registered pages.
		cloud.push(login.userid, "POT/LIVEROOM/NOTIFY", Hub.args("meetno", meetno, "pptlive", true, "boardlive", true));
		assertEquals(true, args(hub.await(page, "JsBroadcast", P + "LIVEROOM/NOTIFY", 10000)).get("pptlive"));
		cloud.push(login.userid, "POT/MEETCLOSE", Hub.args("meetno", meetno));
		// After MEETCLOSE the test waits up to 10 s for the page to be the top view again, which
		// is how leaving the live view shows.
		hub.await(10000, () -> hub.top() == page);
	}

	@Test
	public void meetingPushesReachThePictureDetails() throws Exception {
		AppLoginInfo login = startLoggedIn();
		// The details page shows the user's snapshots; it needs one.
		ok(page("DATA"), "BOARD/SNAPSHOT/UPLOAD", "upload", Hub.args("name", "board.png", "base64", LocalJobs.png(40, 30)));
		final PictureDetailsView details = (PictureDetailsView) hub.open("DETAIL", null);
		cloud.push(login.userid, "POT/NOTIFY", Hub.args("meetno", "100001", "host_userid", login.userid, "uploadimg_sw", true));
		// The push is expected to set the view's meetingNumber to the pushed number with "@" in
		// front; the field is polled for up to 10 s rather than read once.
		hub.await(10000, () -> "@100001".equals(meetingNumber(details)));
		cloud.push(login.userid, "POT/MEETNO", Hub.args("meetno", "100001"));
		// A POT/MEETNO push for the same number is expected to clear the field to an empty string.
		hub.await(10000, () -> "".equals(meetingNumber(details)));
	}

	/**
	 * Reads the private field by reflection; a reflective failure is rethrown unchecked, so the
	 * await conditions can call this without a throws clause.
	 */
	private static String meetingNumber(PictureDetailsView details) {
		try {
			Field f = PictureDetailsView.class.getDeclaredField("meetingNumber");
			f.setAccessible(true);
			return (String) f.get(details);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
