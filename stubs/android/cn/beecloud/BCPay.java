/*
 * Stand-in for the payment SDK's BCPay (billing service, not rebuilt here). It takes no payment:
 * every request is answered unpaid ("FAIL"). Only a test's own call to setResultForTest may set
 * another answer.
 */
package cn.beecloud;

import android.content.Context;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;
import cn.beecloud.entity.BCReqParams;

import java.util.Map;

public class BCPay {
	private static final BCPay instance = new BCPay();
	private static String result = BCPayResult.RESULT_FAIL;

	public static class PayParams {
		public BCReqParams.BCChannelTypes channelType;
		public String notifyUrl;
		public String billTitle;
		public String billNum;
		public Integer billTotalFee;
		public String currency;
		public Map<String, String> optional;
	}

	public static BCPay getInstance(Context context) {
		return instance;
	}

	/** For tests only: the answer the next payments get. */
	public static void setResultForTest(String value) {
		result = value;
	}

	public void reqPaymentAsync(final PayParams params, final BCCallback callback) {
		final String answer = result;
		BCCache.executorService.execute(new Runnable() {
			public void run() {
				callback.done(new BCPayResult(answer, "stand-in: no payment service"));
			}
		});
	}

	public BCPayResult syncPayPalPayment(String syncData) {
		return new BCPayResult(result, syncData);
	}
}
