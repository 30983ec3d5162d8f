// Stand-in for the SMS verification SDK. There is no SMS service here: getVerificationCode makes a
// random 4-digit code and "sends" it by logging it and keeping it as the phone's last message
// (lastCodeSentTo); submitVerificationCode checks against it. Handlers hear of each on a worker thread.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> inbox = new HashMap<String, String>();
	private static final Random random = new Random();

	/** Does nothing: there is no service to sign in to. */
	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static void registerEventHandler(EventHandler h) {
		handlers.add(h);
	}

	public static void unregisterAllEventHandler() {
		handlers.clear();
	}

	/** The last code sent to this phone number, or null. */
	public static synchronized String lastCodeSentTo(String phone) {
		return inbox.get(phone == null ? null : phone.trim());
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		synchronized (SMSSDK.class) {
			inbox.put(phone.trim(), code);
		}
		Log.i("SMSSDK", "code " + code + " sent to +" + country + " " + phone);
		report(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String sent = lastCodeSentTo(phone);
		if (sent != null && sent.equals(code))
			report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
		else
			report(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("wrong verification code"));
	}

	private static void report(final int event, final int result, final Object data) {
		final Object[] hs = handlers.toArray();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Object h : hs)
					((EventHandler) h).afterEvent(event, result, data);
			}
		}).start();
	}
}
