/*
 * Tests the user jobs: register and login from the pages, tourist accounts made from the landing
 * page, and logout. It also covers the password and verify-code requests, user info and updates
 * sent through the cloud, and the cloud's ERRORNOTIFY pushes. A successful login is checked in
 * three places that must agree: the saved login from AppSettingUtil, the current user in
 * UserSession, and the cloud link that awaitLink waits for.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.phone.R;
import com.dranevex.boardat.phone.UserSession;
import com.dranevex.boardat.setting.AppLoginInfo;
import com.dranevex.boardat.setting.AppSettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserHandlerTest extends CloudJobs {
	private static final String U = "BOARD/USER/";

	@Test
	public void registerThenLogInSavesTheLoginSetsTheUserAndConnectsMqtt() {
		startOnLanding();
		BoardWebView register = page("REGISTER");
		// An empty verify_code is accepted, and the userid this answer gives is the one the login
		// must return.
		Map<String, Object> reg = ok(register, U + "REGISTER", "email", "bob@example.com", "password", "pw1", "verify_code", "");
		assertEquals("0", reg.get("state"));
		String userid = (String) reg.get("userid");

		BoardWebView login = page("LOGIN");
		// Registered before the login, so the MQTT connect that follows the login can be awaited
		// as a broadcast.
		login.JsRegisterResponseReceiver("LAPP/MQTT/CONNECT");
		Map<String, Object> in = ok(login, U + "LOGIN", "email", "bob@example.com", "password", "pw1");
		assertEquals("0", in.get("state"));
		assertEquals(userid, in.get("userid"));
		assertEquals(userid, AppSettingUtil.getLoginInfo().userid);
		assertEquals("pw1", AppSettingUtil.getLoginInfo().password);
		assertEquals("bob@example.com", UserSession.getCurrentUser().email);
		assertEquals(0, hub.await(login, "JsBroadcast", "LAPP/MQTT/CONNECT", 10000).get("err"));
		awaitLink(userid);
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheLoginKept() {
		startOnLanding();
		String tourist = AppSettingUtil.getLoginInfo().userid;
		cloud.addAccount("bob@example.com", "right");
		// A wrong password still answers err 0, so ok passes; the refusal shows as state "1" in
		// the args.
		Map<String, Object> in = ok(page("LOGIN"), U + "LOGIN", "email", "bob@example.com", "password", "wrong");
		assertEquals("1", in.get("state"));
		// The tourist login made by the landing page stays both saved and current.
		assertEquals(tourist, AppSettingUtil.getLoginInfo().userid);
		assertEquals(tourist, UserSession.getCurrentUser().userid);
	}

	@Test
	public void theLandingPageMakesATouristAccountAndTryMakesANewOne() {
		startOnLanding();
		final String first = AppSettingUtil.getLoginInfo().userid;
		assertTrue(AppSettingUtil.getLoginInfo().email.endsWith("@boardat.tourist"));
		assertEquals(first, UserSession.getCurrentUser().userid);

		// Clicking the ibt_ksty button on the top view makes a new account; the test polls until
		// the saved userid differs from the first one.
		hub.top().findViewById(R.id.ibt_ksty).performClick();
		hub.await(10000, () -> !first.equals(AppSettingUtil.getLoginInfo().userid));
		assertEquals(AppSettingUtil.getLoginInfo().userid, UserSession.getCurrentUser().userid);
		awaitLink(AppSettingUtil.getLoginInfo().userid);
	}

	@Test
	public void logOutClearsTheLoginAndTheUserAndDisconnects() {
		final AppLoginInfo login = startLoggedIn();
		ok(page("ACCOUNT"), U + "LOGOUT");
		// Logout clears the saved login and resets the current userid to "-", and the cloud must
		// drop the user's subscription within 10 s.
		assertNull(AppSettingUtil.getLoginInfo());
		assertEquals("-", UserSession.getCurrentUser().userid);
		hub.await(10000, () -> !cloud.subscribed(login.userid));
	}

	@Test
	public void passwordGetIsAnsweredForTheEmail() {
		startLoggedIn();
		Map<String, Object> res = ok(page("PASSWORD_FORGET"), U + "PASSWORD/GET", "email", "ann@example.com");
		assertEquals("0", res.get("state"));
		assertEquals("ann@example.com", res.get("email"));
	}

	@Test
	public void aVerifyCodeIsFetchedForTheEmail() {
		startLoggedIn();
		Map<String, Object> res = ok(page("REGISTER"), "BOARD/VERIFY/FETCHCODE",
				"verify_code", Hub.args("id", "bob@example.com", "type", 0, "recv_type", 0));
		Map<String, Object> code = map(res, "verify_code");
		assertEquals("bob@example.com", code.get("id"));
		assertTrue(String.valueOf(code.get("verify_code")).matches("[0-9]{6}"));
	}

	@Test
	public void startWithASavedLoginGoesToMainAndConnects() {
		AppLoginInfo login = startLoggedIn();
		// The first call made on the top page must load main.html from the app's assets.
		assertTrue(hub.calls((BoardWebView) hub.top()).get(0).startsWith("file:///android_asset/html/page/main.html"));
		assertEquals(login.userid, UserSession.getCurrentUser().userid);
	}

	@Test
	public void userInfoOverMqttReachesThePageAndUpdatesTheUser() {
		startLoggedIn();
		// create_time is 0 until the INFO answer arrives; afterwards the session's user gains a
		// positive create_time and status 10.
		assertEquals(0, UserSession.getCurrentUser().create_time);
		Map<String, Object> info = map(overMqtt(page("BASIC_INFO"), U + "INFO"), "userinfo");
		assertEquals("ann@example.com", info.get("email"));
		hub.await(5000, () -> UserSession.getCurrentUser().create_time > 0);
		assertEquals(10, UserSession.getCurrentUser().status);
	}

	@Test
	public void updatesAndTheLevelCardGoOverMqttAndTheirAnswersReachTheRegisteredPage() {
		startLoggedIn();
		BoardWebView update = page("COMPANY_MOBILE_UPDATE");
		assertEquals("555-0100", overMqtt(update, U + "MOBILE/UPDATE", "mobile", "555-0100").get("mobile"));
		assertEquals("Acme", overMqtt(update, U + "COMPANY/UPDATE", "company", "Acme").get("company"));
		assertEquals(1, overMqtt(page("LEVEL_INFO"), U + "LEVEL/COSTCARD", "cardno", "C-1").get("level"));
		assertEquals("0", overMqtt(page("PASSWORD_CHANGE"), U + "PASSWORD/UPDATE", "password", "secret", "new_password", "next").get("state"));
	}

	@Test
	public void serverNotify98LogsInAgainAnd96LogsOut() throws Exception {
		AppLoginInfo login = startLoggedIn();
		BoardWebView page = page("ACCOUNT");
		// All three receivers are registered before the pushes, since each push leads to
		// broadcasts the test then awaits.
		for (String m : new String[] {U + "LOGIN", U + "LOGOUT", "LAPP/MQTT/CONNECT"}) {
			page.JsRegisterResponseReceiver(m);
		}
		// State "98" leads to a fresh login broadcast with state "0", a new MQTT connect with err
		// 0, and the link coming back.
		assertTrue(cloud.push(login.userid, "ERRORNOTIFY", Hub.args("state", "98")));
		assertEquals("0", args(hub.await(page, "JsBroadcast", U + "LOGIN", 10000)).get("state"));
		assertEquals(0, hub.await(page, "JsBroadcast", "LAPP/MQTT/CONNECT", 10000).get("err"));
		awaitLink(login.userid);

		assertTrue(cloud.push(login.userid, "ERRORNOTIFY", Hub.args("state", "96")));
		// State "96" logs out: the LOGOUT broadcast carries reason "96", and the session and saved
		// login are cleared as on a manual logout.
		assertEquals("96", args(hub.await(page, "JsBroadcast", U + "LOGOUT", 10000)).get("reason"));
		assertEquals("-", UserSession.getCurrentUser().userid);
		assertNull(AppSettingUtil.getLoginInfo());
	}
}
