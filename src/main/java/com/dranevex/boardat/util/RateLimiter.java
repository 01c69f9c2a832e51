/*
 * Reports a call as throttled when it arrives less than 800 ms after the last allowed call. Each
 * allowed call restarts that window.
 */
package com.dranevex.boardat.util;

public class RateLimiter {
	private long lastTime;

	public boolean isThrottled() {
		long curTime = System.currentTimeMillis();
		long delta = curTime - lastTime;
		System.out.println(delta);
		if (delta > 0 && delta < 800) {
			return true;
		} else {
			lastTime = curTime;
			return false;
		}
	}
}
