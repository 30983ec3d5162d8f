// Stand-in for the Baidu map SDK's ShareUrlSearch. There is no link service here: a location share
// request answers, on the main thread, with "geo:lat,lng?q=name(snippet)" built from the request.
// A test sets failNext to have the next request answer as the SDK does when the service is out of
// reach: NETWORK_ERROR and no link.
package com.baidu.mapapi.search.share;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class ShareUrlSearch {
	private OnGetShareUrlResultListener listener;
	public static boolean failNext;

	public static ShareUrlSearch newInstance() {
		return new ShareUrlSearch();
	}

	public void setOnGetShareUrlResultListener(OnGetShareUrlResultListener l) {
		listener = l;
	}

	public boolean requestLocationShareUrl(LocationShareURLOption o) {
		final ShareUrlResult r = new ShareUrlResult(failNext ? null : String.format(Locale.US, "geo:%.6f,%.6f?q=%s(%s)",
				o.location.latitude, o.location.longitude, o.name, o.snippet));
		if (failNext)
			r.error = SearchResult.ERRORNO.NETWORK_ERROR;
		failNext = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetLocationShareUrlResult(r);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
