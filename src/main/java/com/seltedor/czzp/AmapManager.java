/*
 * Gets a single device location fix for Lua code through the AMap location SDK and hands it back
 * as a JSON string. Lua calls the static getDevicePos with a Lua function handle. activate stores
 * that handle in mCallbackId, builds a one-shot client and starts it. onLocationChanged later
 * moves to the GL thread, builds a success or failure JSON, calls that handle and then releases
 * it. mLocationClient marks a request in progress, and stop and destroy clear it so the next
 * request can start. init must run first, since activate reads the activity it stores.
 */
package com.seltedor.czzp;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AmapManager implements AMapLocationListener {

    private static AmapManager instance = null;
    public static AmapManager getInstance(){
        if(instance == null){
            instance = new AmapManager();
        }
        return instance;
    }
    /**
     * Static entry points let the Lua bridge reach the shared object without holding a reference
     * to it.
     */
    public static void getDevicePos(int funcId){
        getInstance().activate(funcId);
    }
    public static void stopManager(){
        getInstance().stop();
    }
    public static void destoryManager(){
        getInstance().destroy();
    }

    public AMapLocationClient mLocationClient = null;
    private Cocos2dxActivity mMainActivity = null;

    public void init(Cocos2dxActivity context){
        mMainActivity = context;
        mCallbackId = -1;
    }

    /**
     * Lua function handle of the request in progress. It is -1 after init and is replaced each
     * time activate builds a new client.
     */
    private int mCallbackId;
    /**
     * Only acts while no client exists. A later call is ignored, its funcId released, until
     * stop() or destroy() clears mLocationClient. After a successful fix the client stays set, so
     * each new request needs a stop first.
     */
    public void activate(int funcId){
        if(mLocationClient == null) {
            mCallbackId = funcId;
            mLocationClient = new AMapLocationClient(mMainActivity.getApplicationContext());
            mLocationClient.setLocationListener(this);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();

            // Asks for a single fix, after which the client stops reporting, so onLocationChanged
            // handles one result for each request.
            mLocationOption.setOnceLocation(true);
            mLocationOption.setOnceLocationLatest(true);

            mLocationOption.setNeedAddress(true);
            // Mock locations are not accepted as fixes.
            mLocationOption.setMockEnable(false);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
        } else {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(funcId);
        }
    }

    /**
     * Unlike destroy, this stops a request still in progress before freeing the client. Both leave
     * mLocationClient null, so activate can build a new one.
     */
    public void stop(){
        if(mLocationClient != null){
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    /**
     * Frees the client without calling stopLocation first.
     */
    public void destroy(){
        if(mLocationClient != null){
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    @Override
    public void onLocationChanged(final AMapLocation amapLocation) {
        // The Lua callbacks must run on the GL thread that owns the Lua state, so the whole reply
        // is built and sent there rather than on the SDK's listener thread.
        mMainActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (amapLocation != null) {
                    // An error code of 0 means a fix; any other code takes the failure branch
                    // below.
                    if (amapLocation.getErrorCode() == 0) {
                        // Every field goes under a fixed key, so the Lua side gets one flat object
                        // such as {"result":"success","latitude":...,"longitude":...}.
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("result", "success");
                            jsonObj.put("locationType", amapLocation.getLocationType());//获取当前定位结果来源，如网络定位结果，详见定位类型表
                            jsonObj.put("latitude", amapLocation.getLatitude());//获取纬度
                            jsonObj.put("longitude", amapLocation.getLongitude());//获取经度
                            jsonObj.put("accuracy", amapLocation.getAccuracy());//获取精度信息
                            jsonObj.put("address", amapLocation.getAddress());//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
                            jsonObj.put("country", amapLocation.getCountry());//国家信息
                            jsonObj.put("province", amapLocation.getProvince());//省信息
                            jsonObj.put("city", amapLocation.getCity());//城市信息
                            jsonObj.put("district", amapLocation.getDistrict());//城区信息
                            jsonObj.put("street", amapLocation.getStreet());//街道信息
                            jsonObj.put("streetNum", amapLocation.getStreetNum());//街道门牌号信息
                            jsonObj.put("cityCode", amapLocation.getCityCode());//城市编码
                            jsonObj.put("adCode", amapLocation.getAdCode());//地区编码
                            jsonObj.put("aoiName", amapLocation.getAoiName());//获取当前定位点的AOI信息
                            jsonObj.put("buildingId", amapLocation.getBuildingId());//获取当前室内定位的建筑物Id
                            jsonObj.put("floor", amapLocation.getFloor());//获取当前室内定位的楼层
                            jsonObj.put("altitude", amapLocation.getAltitude());//获取海拔
                            jsonObj.put("bearing", amapLocation.getBearing());//获取方向角
                            jsonObj.put("gpsAccuracyStatus", amapLocation.getGpsAccuracyStatus());//获取GPS的状态
                            jsonObj.put("locationDetail", amapLocation.getLocationDetail());//获取定位信息描述
                            jsonObj.put("poiName", amapLocation.getPoiName());//获取当前定位结果的Poi名称。
                            jsonObj.put("provider", amapLocation.getProvider());//获取定位方式
                            jsonObj.put("satellites", amapLocation.getSatellites());//获取定位卫星数
                            jsonObj.put("speed", amapLocation.getSpeed());//获取当前速度

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, jsonObj.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // If a put fails, the same handle still gets a failure object, with
                            // the exception message quoted as a JSON string.
                            String retStr = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(e1.getLocalizedMessage()) + "}";
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, retStr);
                        }
                    } else {
                        //如果定位失败
                        String errStr = "location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo();
                        Log.e("AmapError", errStr);

                        // For error code 7 and info "no fix", Lua receives {"result":"failed",
                        // "err":"location Error, ErrCode:7, errInfo:no fix"}.
                        String retStr = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(errStr) + "}";
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, retStr);
                    }
                    // one fix a request: the handle is done with
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(mCallbackId);
                }
            }
        });
    }
}
