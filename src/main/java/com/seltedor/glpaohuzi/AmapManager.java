/*
 * Gets one device location fix through the AMap location client and reports it to a Lua function
 * as a JSON string. The static methods forward to one shared instance that getInstance creates on
 * first use. init must run first: activate reads the stored activity's application context, and
 * onLocationChanged posts to its GL thread. activate stores the callback id in mCallbackId; the
 * listener uses that id once, for success or failure, and then releases it.
 */
package com.seltedor.glpaohuzi;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AmapManager implements AMapLocationListener  {
	private static AmapManager instance = null;

	/**
	 * Lua function handle for the pending request. init sets it to -1, and activate overwrites it.
	 */
	private int mCallbackId;

	// Main activity
	private Cocos2dxActivity mMainActivity = null;

	/**
	 * Set by activate and cleared only by stop or destroy, so it alone decides whether activate
	 * starts a new request.
	 */
	public AMapLocationClient mLocationClient = null;

	public static AmapManager getInstance() {
		if (null == instance) {
			instance = new AmapManager();
		}
		return instance;
	}

	public static void getDevicePos(int callback) {
		AmapManager.getInstance().activate(callback);
	}

	public static void stopManager() {
		AmapManager.getInstance().stop();
	}

	public static void destoryManager() {
		AmapManager.getInstance().destroy();
	}

	/**
	 * Must run before activate. It resets mCallbackId but leaves any existing client untouched.
	 */
	public void init(Cocos2dxActivity mainActivity) {
		mMainActivity = mainActivity;

		mCallbackId = -1;
	}

	public void activate(int callback) {
		// While a client exists, a new request is ignored and its callback id released. A
		// finished fix does not clear the client, so stopManager or destoryManager must run before
		// the next getDevicePos takes effect.
		if (null != mLocationClient) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
			return;
		}

		mCallbackId = callback;
		//初始化定位
		mLocationClient = new AMapLocationClient(mMainActivity.getApplicationContext());
		//设置定位回调监听
		mLocationClient.setLocationListener(this);

		//初始化定位参数
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		//设置是否只定位一次
		mLocationOption.setOnceLocation(true);
		//设置定位参数
		mLocationOption.setOnceLocationLatest(true);
		// Address lookup is requested so the result can fill address, province, city and the
		// related fields. Mock locations are turned off.
		mLocationOption.setNeedAddress(true);
		mLocationOption.setMockEnable(false);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.startLocation();
	}

	/**
	 * Unlike destroy, this stops location before onDestroy. Both clear the field.
	 */
	public void stop() {
		if (null != mLocationClient) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
			// Clearing the field is what lets activate build a new client.
			mLocationClient = null;
		}
	}

	public void destroy() {
		if (null != mLocationClient) {
			mLocationClient.onDestroy();
			mLocationClient = null;
		}
	}

	@Override
	public void onLocationChanged(final AMapLocation amapLocation) {
		// All Lua calls from here run on the GL thread through runOnGLThread, whatever thread the
		// listener fires on.
		mMainActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// A null location does nothing: no Lua call is made and the callback id is not
				// released.
				if (amapLocation != null) {
					// Error code 0 is treated as success; any other code builds a failed result
					// from the code and its info.
					if (amapLocation.getErrorCode() == 0) {
						//可在其中解析amapLocation获取相应内容。
						JSONObject jsonObj = new JSONObject();
						try {
							jsonObj.put("result", "success");
							jsonObj.put("locationType", amapLocation.getLocationType());
							jsonObj.put("latitude", amapLocation.getLatitude());		// 获取纬度
							jsonObj.put("longitude", amapLocation.getLongitude());		// 获取经度
							jsonObj.put("accuracy", amapLocation.getAccuracy());		// 获取精度信息
							jsonObj.put("address", amapLocation.getAddress());			// 地址
							jsonObj.put("country", amapLocation.getCountry());			// 国家信息
							jsonObj.put("province", amapLocation.getProvince());		// 省信息
							jsonObj.put("city", amapLocation.getCity());				// 城市信息
							jsonObj.put("district", amapLocation.getDistrict());		// 城区信息
							jsonObj.put("street", amapLocation.getStreet());			// 街道信息
							jsonObj.put("streetNum", amapLocation.getStreetNum());		// 街道门牌号信息
							jsonObj.put("cityCode", amapLocation.getCityCode());		// 城市编码
							jsonObj.put("adCode", amapLocation.getAdCode());			// 地区编码
							jsonObj.put("aoiName", amapLocation.getAoiName());			// 获取当前定位点的AOI信息
							jsonObj.put("buildingId", amapLocation.getBuildingId());	// 获取当前室内定位的建筑物Id
							jsonObj.put("floor", amapLocation.getFloor());				// 获取当前室内定位的楼层
							jsonObj.put("altitude", amapLocation.getAltitude());		// 获取当前位置的海拔
							jsonObj.put("bearing", amapLocation.getBearing());			// 获取当前手机的方向
							jsonObj.put("gpsAccuracyStatus", amapLocation.getGpsAccuracyStatus());	//获取 GPS 的当前状态
							jsonObj.put("locationDetail", amapLocation.getLocationDetail());		// 获取定位信息描述
							jsonObj.put("poiName", amapLocation.getPoiName());			//获取定位点的 POI 信息
							jsonObj.put("provider", amapLocation.getProvider());		//获取定位提供者
							jsonObj.put("satellites", amapLocation.getSatellites());	//获取此次定位的卫星个数
							jsonObj.put("speed", amapLocation.getSpeed());				//获取当前速度

							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, jsonObj.toString());

						} catch (JSONException e) {
							e.printStackTrace();
							// JSONObject.quote escapes the message, so the hand-built string stays
							// valid JSON even when the message holds quotes.
							String result = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(e.getLocalizedMessage()) + "}";
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, result);
						}
					} else {
						//定位失败
						String err = "location Error, ErrCode:"
								+ amapLocation.getErrorCode() + ", errInfo:"
								+ amapLocation.getErrorInfo();
						Log.e("AmapError", err);

						// For example, an error code of 12 with info "x" gives {"result":"failed",
						// "err":"location Error, ErrCode:12, errInfo:x"}.
						String result = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(err) + "}";
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, result);
					}
					// one fix a request: the handle is done with
					Cocos2dxLuaJavaBridge.releaseLuaFunction(mCallbackId);
				}
			}
		});
	}
}
