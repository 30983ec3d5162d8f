// Stand-in for the SMS verification SDK's EventHandler: told the outcome of each request, on a
// worker thread.
package cn.smssdk;

public class EventHandler {
	/** result is SMSSDK.RESULT_COMPLETE or RESULT_ERROR (then data is a Throwable). */
	public void afterEvent(int event, int result, Object data) {
	}
}
