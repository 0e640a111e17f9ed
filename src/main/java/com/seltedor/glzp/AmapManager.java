/*
 * Bridges one-shot AMap positioning to Lua code in a Cocos2d-x game. A Lua call to getDevicePos
 * stores the Lua function handle and starts an AMap client set to locate once with address data.
 * The SDK then calls onLocationChanged, which moves to the GL thread, packs either the location
 * fields or an error text into a JSON string, calls the stored Lua function with it and releases
 * the handle. init must run first with the game activity, because activate and onLocationChanged
 * both use it. stopManager or destoryManager tear the client down so that a new request can start.
 */
package com.seltedor.glzp;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AmapManager implements AMapLocationListener{

    /**
     * Lazily created shared instance; the static bridge methods all route through it, so the
     * client and the callback handle are shared by every caller.
     */
    private static AmapManager instance = null;

    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    private Cocos2dxActivity mMainActivity = null;
    /**
     * Handle of the Lua function that receives the next result; it is -1 after init until activate
     * stores one.
     */
    private int mCallbackId;
    
    public static AmapManager getInstance() {
        if(instance == null) {
            instance = new AmapManager();
        }
        return instance;
    }
    
    /**
     * Called from Lua with a function handle, which activate either keeps for the result or
     * releases at once.
     */
    public static void getDevicePos(int luafunc) {
    	getInstance().activate(luafunc);
    }
    
    public static void stopManager() {
    	getInstance().stop();
    }
    
    public static void destoryManager() {
    	getInstance().destroy();
    }
    
    public void init(Cocos2dxActivity main_act) {
        mMainActivity = main_act;
        mCallbackId = -1;
    }
    
    public void activate(int luafunc) {
        // While a client exists, later calls are ignored and their luafunc released, so the earlier
        // callback still gets the result. Call stop or destroy first to start a new request.
        if (mLocationClient == null) {
	        // 开启定位
        	mCallbackId = luafunc;
        	 
            mLocationClient = new AMapLocationClient(mMainActivity.getApplicationContext());
            // 设置定位监听
            mLocationClient.setLocationListener(this);
            
            // 配置定位参数
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            // 只定位一次
            mLocationOption.setOnceLocation(true);
            mLocationOption.setOnceLocationLatest(true);
            // 返回地址信息
            mLocationOption.setNeedAddress(true);
            // 不允许模拟位置
            mLocationOption.setMockEnable(false);

            mLocationClient.setLocationOption(mLocationOption);
            // startLocation returns at once, and the single result arrives later through
            // onLocationChanged.
            mLocationClient.startLocation();
        } else {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(luafunc);
        }
    }
    
    public void stop() {
        if (mLocationClient != null) {
            // 停止定位
            mLocationClient.stopLocation();
            // onDestroy follows stopLocation, so stop frees the client just as destroy does; the
            // two differ only in halting positioning first.
            mLocationClient.onDestroy();
            // Clearing the field lets the next activate build a fresh client with the new
            // callback.
            mLocationClient = null;
        }
    }
    
    /**
     * Frees the client without calling stopLocation first; with no client it does nothing, so
     * repeated calls are harmless.
     */
    public void destroy() {
        if (mLocationClient != null) {
            // 销毁定位
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }
    
    @Override
    public void onLocationChanged(final AMapLocation amapLocation) {
    	 // The bridge calls to Lua are made on the GL thread, so all result handling is posted
    	 // there and runs after this listener returns.
    	 mMainActivity.runOnGLThread(new Runnable() {
             @Override
             public void run() {
                 // A null location sends nothing to Lua.
                 if (amapLocation != null) {
                 	// Error code 0 is success and any other code takes the failure branch. Each
                 	// branch calls Lua once before the shared release below. Neither mCallbackId
                 	// nor mLocationClient is reset afterwards, so a new getDevicePos is refused
                 	// until stop or destroy runs.
                 	if (amapLocation.getErrorCode() == 0) {
                         //解析定位结果
                     	 JSONObject jsonObj = new JSONObject();
                     	 try {
                     		 jsonObj.put("result", "success");
	                         jsonObj.put("locationType" , amapLocation.getLocationType());
	                         
	                         jsonObj.put("latitude", amapLocation.getLatitude());
	                         jsonObj.put("longitude", amapLocation.getLongitude());
	                         jsonObj.put("accuracy", amapLocation.getAccuracy());
	                         
	                         jsonObj.put("address", amapLocation.getAddress());
	                         
	                         jsonObj.put("country", amapLocation.getCountry());
	                         jsonObj.put("province", amapLocation.getProvince());
	                         jsonObj.put("city", amapLocation.getCity());
	                         jsonObj.put("district", amapLocation.getDistrict());
	                         jsonObj.put("street", amapLocation.getStreet());
	                         jsonObj.put("streetNum", amapLocation.getStreetNum());
	                         jsonObj.put("cityCode", amapLocation.getCityCode());
	                         jsonObj.put("adCode", amapLocation.getAdCode());
	                         
	                         jsonObj.put("aoiName", amapLocation.getAoiName());
	                         jsonObj.put("buildingId", amapLocation.getBuildingId());
	                         jsonObj.put("floor", amapLocation.getFloor());
	                         
	                         jsonObj.put("altitude", amapLocation.getAltitude());
	                         jsonObj.put("bearing", amapLocation.getBearing());
	                         
	                         jsonObj.put("gpsAccuracyStatus", amapLocation.getGpsAccuracyStatus());
	                         
	                         jsonObj.put("locationDetail", amapLocation.getLocationDetail());
	                         jsonObj.put("poiName", amapLocation.getPoiName());
	                         jsonObj.put("provider", amapLocation.getProvider());
	                         
	                         jsonObj.put("satellites", amapLocation.getSatellites());
	                         jsonObj.put("speed", amapLocation.getSpeed());
                     		 
                     		 // The success payload carries "result":"success" plus every location
                     		 // field above under its key, e.g.
                     		 // {"result":"success","latitude":...,"city":...}.
                     		 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, jsonObj.toString());
                     	 } catch(JSONException e) {
                     		 // 转换错误
                     		 e.printStackTrace();
                     		 // quote escapes the message and wraps it in quotes, so the hand-built
                     		 // JSON stays valid even if the message holds quotes or newlines.
                     		 String result = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(e.getLocalizedMessage()) + "}";
                     		 Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, result);
                     	 }
                 	}else {
                 		//ErrCode是错误码，errInfo是错误信息
	                    String err = "location Error, ErrCode:"
	                        + amapLocation.getErrorCode() + ", errInfo:"
	                        + amapLocation.getErrorInfo();
	                    Log.e("AmapError", err);
	                    
	                    // For error code 4 this sends {"result":"failed", "err":"location Error,
	                    // ErrCode:4, errInfo:..."}, with the text quoted the same way.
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
