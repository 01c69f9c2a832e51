/* Stand-in for the payment SDK's request parameters (billing service, not rebuilt): the channels. */
package cn.beecloud.entity;

public class BCReqParams {
	public enum BCChannelTypes {
		WX_APP, ALI_APP, PAYPAL_LIVE
	}
}
