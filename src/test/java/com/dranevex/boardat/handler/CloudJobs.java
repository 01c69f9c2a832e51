package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;
import com.dranevex.boardat.setting.AppLoginInfo;
import com.dranevex.boardat.setting.AppSettingUtil;

import org.junit.After;
import org.junit.Before;

import java.util.Map;

import standin.CloudStandIn;

/**
 * Shared set-up for the cloud jobs: the cloud stand-in on free ports and the app pointed at it.
 */
public abstract class CloudJobs extends PageJobs {
	protected CloudStandIn cloud;

	protected CloudJobs() {
		// Answers that go through the cloud come slower than local ones, so answerMs is raised to
		// 10 s.
		answerMs = 10000;
	}

	@Before
	public void startCloud() throws Exception {
		cloud = CloudStandIn.start(0, 0);
	}

	@After
	public void stop() {
		// The hub is null when a test fails before it calls a start method.
		if (hub != null) {
			hub.stop();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	/** Starts on the landing page, which makes a tourist account at once; waits for its MQTT link. */
	protected void startOnLanding() {
		hub = Hub.start(cloud.serverUrl(), cloud.mqttUrl(), null);
		hub.await(10000, () -> AppSettingUtil.getLoginInfo() != null);
		awaitLink(AppSettingUtil.getLoginInfo().userid);
	}

	/** Starts with the saved login of a new account; waits for its MQTT link. */
	protected AppLoginInfo startLoggedIn() {
		return startLoggedIn("secret");
	}

	/** Starts with a saved login whose password may differ from the account's ("secret"). */
	protected AppLoginInfo startLoggedIn(String savedPassword) {
		AppLoginInfo login = new AppLoginInfo();
		login.email = "ann@example.com";
		login.password = savedPassword;
		// The account is always made with "secret", so a different saved password gives a login
		// the cloud turns down.
		login.userid = cloud.addAccount(login.email, "secret");
		hub = Hub.start(cloud.serverUrl(), cloud.mqttUrl(), login);
		// With a wrong password no MQTT link comes, so the wait happens only for the right one.
		if (savedPassword.equals("secret")) {
			awaitLink(login.userid);
		}
		return login;
	}

	/** Waits until the user's MQTT client has subscribed at the broker. */
	protected void awaitLink(final String userid) {
		hub.await(10000, () -> cloud.subscribed(userid));
	}

	/**
	 * Sends an MQTT request from a page registered for its answer: checks the interim err -1
	 * reply, then returns the args of the server's answer broadcast to the page.
	 */
	protected Map<String, Object> overMqtt(BoardWebView page, String mname, Object... kv) {
		// The page registers for mname first, so the server's broadcast is not missed.
		page.JsRegisterResponseReceiver(mname);
		assertEquals(mname, -1, ask(page, mname, kv).get("err"));
		Map<String, Object> res = hub.await(page, "JsBroadcast", mname, 10000);
		// The message holds the whole response, so a failure shows what the server answered.
		assertEquals(mname + " " + res, 0, res.get("err"));
		return args(res);
	}

	/** A new meeting room as the board makes one (CRBOARDMEETNO); returns its number. */
	protected String newMeeting(BoardWebView page) {
		return (String) overMqtt(page, "BOARD/POT/CRBOARDMEETNO").get("meetno");
	}
}
