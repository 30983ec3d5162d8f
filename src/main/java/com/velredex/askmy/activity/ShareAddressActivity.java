/*
 * Shows the user's last saved position on a Baidu map and lets them share it to WeChat. onCreate
 * reads latitude and longitude strings from shared preferences and starts two asynchronous
 * requests: a reverse geocode and a location share link. The geocode callback draws the marker and
 * info window and stores the address. The share-link callback stores the URL. The two WeChat
 * buttons work only once that URL is non-empty. They then call wxfx, which sends a webpage message
 * built from url and address to a chat or the timeline and closes the activity.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.share.LocationShareURLOption;
import com.baidu.mapapi.search.share.OnGetShareUrlResultListener;
import com.baidu.mapapi.search.share.ShareUrlResult;
import com.baidu.mapapi.search.share.ShareUrlSearch;
import com.velredex.askmy.R;
import com.velredex.askmy.util.Contants;
import com.velredex.askmy.util.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * 分享地址
 * 
 */
public class ShareAddressActivity extends Activity implements
		View.OnClickListener,
		OnGetShareUrlResultListener,
		OnGetGeoCoderResultListener {
	/**
	 * Created and registered at the end of onCreate; wxfx sends every share request through it.
	 */
	private IWXAPI wxApi;
	private static final int THUMB_SIZE = 150;
	private ShareUrlSearch mShareUrlSearch = null;
	GeoCoder mSearch = null; // 搜索模块
	BaiduMap mBaiduMap = null;
	// 地图相关
	MapView mMapView = null; // 地图View
	/**
	 * Set by the click handlers just before wxfx runs: true sends to the timeline scene, false to
	 * a chat session.
	 */
	Boolean ispengyouquan = false;
	/**
	 * url stays "" until a share link arrives, and the share buttons refuse to send while it is
	 * empty; address stays null until a reverse geocode succeeds and becomes the message title.
	 */
	String url = "", address;
	SharedPreferences sp;
	/**
	 * The panel's selected state doubles as the open/closed flag toggled by tv_share.
	 */
	LinearLayout lyShare;
	boolean isFirstLoc = true; // 是否首次定位
	InfoWindow infoWindow;
	RadioGroup.OnCheckedChangeListener radioButtonListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
		setContentView(R.layout.activity_share_address);
		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		lyShare = (LinearLayout) findViewById(R.id.ly_share);
		findViewById(R.id.tv_share).setOnClickListener(this);
		findViewById(R.id.ly_share_weixin).setOnClickListener(this);
		findViewById(R.id.ly_share_pengyouquan).setOnClickListener(this);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mSearch = GeoCoder.newInstance(); // 初始化地理编码搜索模块
		mSearch.setOnGetGeoCodeResultListener(this); // 设置查询结果监听者
		// 获取ShareUrlSearch实例
		mShareUrlSearch = ShareUrlSearch.newInstance();
		// A missing lat and a stored "0" both count as no location, and lon is not checked; a
		// non-numeric stored string makes Float.valueOf throw.
		if (!sp.getString("lat", "0").equals("0")) {
			LatLng ptCenter = new LatLng(Float.valueOf(sp.getString("lat", "0")),
					Float.valueOf(sp.getString("lon", "0")));
			// Asynchronous; the answer arrives in onGetReverseGeoCodeResult.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
			// The listener is set before the request so the result reaches
			// onGetLocationShareUrlResult.
			mShareUrlSearch.setOnGetShareUrlResultListener(this);
			mShareUrlSearch
					.requestLocationShareUrl((new LocationShareURLOption())
							.location(
									new LatLng(Float.valueOf(sp.getString("lat", "0")),
											Float.valueOf(sp.getString("lon", "0"))))
							.snippet("我在这里").name("示例商家"));
		} else {
			Toast.makeText(this, "定位失败", 1000).show();
		}
		wxApi = WXAPIFactory.createWXAPI(ShareAddressActivity.this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			finish();
			break;
		case R.id.tv_share:
			// First tap shows the share panel and marks it selected; the next tap hides it and
			// clears the flag.
			if (!lyShare.isSelected()) {
				lyShare.setVisibility(View.VISIBLE);
				lyShare.setSelected(true);
			} else {
				lyShare.setVisibility(View.GONE);
				lyShare.setSelected(false);
			}

			break;
		case R.id.ly_share_weixin:
			Log.e("aaa", "---------ly_share_weixin----------");
			// Only url is checked, so if the reverse geocode failed the message title is null.
			if (!url.equals("")) {
				ispengyouquan = false;
				wxfx();
			} else {
				Toast.makeText(ShareAddressActivity.this, "未取得位置信息", 1000).show();
			}
			break;
		case R.id.ly_share_pengyouquan:
			Log.e("aaa", "---------ly_share_pengyouquan---------url-" + url);
			if (!url.equals("")) {
				ispengyouquan = true;
				wxfx();
			} else {
				Toast.makeText(ShareAddressActivity.this, "未取得位置信息", 1000).show();
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// Map lifecycle calls are forwarded so the MapView pauses and resumes with the activity.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁地图和搜索模块

		mMapView.onDestroy();
		// Both search modules are released along with the map when the activity is destroyed.
		mSearch.destroy();
		mShareUrlSearch.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On failure the map is left untouched and address keeps its earlier value.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(ShareAddressActivity.this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		} else {

			// Clearing first leaves exactly one marker when a new result comes in.
			mBaiduMap.clear();
			// 定义Maker坐标点
			OverlayOptions overlayOptions = new MarkerOptions().position(result.getLocation()).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.dw));
			// 在地图上添加Marker，并显示
			Marker marker = (Marker) mBaiduMap.addOverlay(overlayOptions);
			// 创建InfoWindow展示的view
			View infoWindowView = LayoutInflater.from(this).inflate(R.layout.baidu_dingwei,
					null);
			TextView tvDw = (TextView) infoWindowView.findViewById(R.id.tvdw);
			tvDw.setText(result.getAddress());
			LatLng pt = marker.getPosition();
			// 创建InfoWindow，传入view， 地理坐标，y 轴偏移量
			infoWindow = new InfoWindow(infoWindowView, pt, -65);
			mBaiduMap.showInfoWindow(infoWindow);
			// The map centres on the result and then animates to zoom 15.
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result
					.getLocation()));
			float zoomLevel = Float.parseFloat("15");
			MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
			mBaiduMap.animateMapStatus(u);
			Toast.makeText(this, result.getAddress(), Toast.LENGTH_LONG).show();
			address = result.getAddress();
		}
	}

	/**
	 * This is the only place url is written; an error resets it to "", which makes both share
	 * buttons show a toast instead of sharing.
	 */
	@Override
	public void onGetLocationShareUrlResult(ShareUrlResult result) {
		// 分享短串结果
		url = result.error == SearchResult.ERRORNO.NO_ERROR ? result.getUrl() : "";

	}

	/**
	 * Only location share links are requested here, so this callback does nothing.
	 */
	@Override
	public void onGetPoiDetailShareUrlResult(ShareUrlResult result) {
	}

	/**
	 * 分享网页到微信
	 */
	public void wxfx() {
		Log.e("aaa", "---------wxfx----------");
		// The message points at the share link from onGetLocationShareUrlResult, with the geocoded
		// address as its title.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = address;
		msg.description = "我的位置";
		// The logo bitmap supplies the thumbnail twice: as bytes through Util.bmpToByteArray with
		// true as its second argument, and through setThumbImage.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// ispengyouquan true gives WXSceneTimeline, false gives WXSceneSession.
		req.scene = ispengyouquan ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
		// The activity closes right after the request is handed to wxApi, whatever the send result
		// turns out to be.
		finish();
	}

	private String buildTransaction(final String type) {
		// Builds a transaction id from the type plus the current millis, for example "webpage" and
		// 123 give "webpage123"; a null type yields only the millis.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
}
