/* Stand-in for the payment SDK's BCCache (billing service, not rebuilt): only its executor. */
package cn.beecloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BCCache {
	public static ExecutorService executorService = Executors.newSingleThreadExecutor();
}
