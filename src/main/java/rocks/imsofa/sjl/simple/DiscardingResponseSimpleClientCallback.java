/*
 * Client callback that drops every response body and reports only failures.
 */
package rocks.imsofa.sjl.simple;

import java.util.logging.Logger;

public class DiscardingResponseSimpleClientCallback implements SimpleClientCallback {

	@Override
	public void onResponse(String content) {
	}

	@Override
	public void onError(Throwable e) {
		// Logs just the exception message at severe level, under a logger named for the runtime
		// class.
		Logger.getLogger(this.getClass().getName()).severe(e.getMessage());
	}

}
