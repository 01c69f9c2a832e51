/*
 * Exercises the shop page's order jobs: creating an order through the cloud must come back with
 * state "0" and a bill number starting "SO". Paying must broadcast err -21, while a channel and a
 * currency that do not go together are answered err -5 at once.
 */
package com.dranevex.boardat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranevex.boardat.Hub;
import com.dranevex.boardat.phone.BoardWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The shop page the cloud serves (CARDUPGRADE) creates an order, then pays it. */
@RunWith(RobolectricTestRunner.class)
public class OrderHandlerTest extends CloudJobs {

	@Test
	public void anOrderIsCreatedOverMqtt() {
		startLoggedIn();
		BoardWebView shop = page("CARDUPGRADE");
		Map<String, Object> order = overMqtt(shop, "BOARD/ORDER/CREATE", "billTitle", "Level card", "fee", 100, "feeType", "CNY");
		assertEquals("0", order.get("state"));
		assertTrue(String.valueOf(order.get("billNum")).startsWith("SO"));
	}

	@Test
	public void aPaymentIsAnsweredUnpaidAndBadParametersAreRefused() {
		startLoggedIn();
		BoardWebView shop = page("CARDUPGRADE");
		// Registering the receiver first makes the pay result arrive as a JsBroadcast, which is
		// what the await below reads, with 10 s allowed instead of answerMs.
		shop.JsRegisterResponseReceiver("BOARD/ORDER/PAY");
		Map<String, Object> pay = Hub.args("channel", "ALIPAY", "billTitle", "Level card", "billNum", "SO1", "fee", 100,
				"feeType", "CNY", "optional", Hub.args());
		hub.js(shop, "BOARD/ORDER/PAY", pay);
		assertEquals(-21, hub.await(shop, "JsBroadcast", "BOARD/ORDER/PAY", 10000).get("err"));

		// PayPal takes no yuan, Alipay only yuan.
		assertEquals(-5, ask(shop, "BOARD/ORDER/PAY", "channel", "PAYPAL", "billNum", "SO1", "fee", 100, "feeType", "CNY").get("err"));
		assertEquals(-5, ask(shop, "BOARD/ORDER/PAY", "channel", "ALIPAY", "billNum", "SO1", "fee", 100, "feeType", "USD").get("err"));
	}
}
