/* Stand-in for the payment SDK's payment result (billing service, not rebuilt). */
package cn.beecloud.entity;

import cn.beecloud.async.BCResult;

public class BCPayResult implements BCResult {
	public static final String RESULT_FAIL = "FAIL";
	private final String result;
	private final String detailInfo;

	public BCPayResult(String result, String detailInfo) {
		this.result = result;
		this.detailInfo = detailInfo;
	}

	public String getResult() {
		return result;
	}

	public String getDetailInfo() {
		return detailInfo;
	}
}
