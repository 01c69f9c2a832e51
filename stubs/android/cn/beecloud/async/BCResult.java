/* Stand-in for the payment SDK's result base type (billing service, not rebuilt). */
package cn.beecloud.async;

public interface BCResult {
}
