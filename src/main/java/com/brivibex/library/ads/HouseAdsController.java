/*
 * Keeps a weighted set of full-screen house ads and a developer page id. Construction parses the
 * config cached in internal storage, then fetches a fresh one from AdConfigUrl on a background
 * thread. Each entry becomes a key, package_full1_id in portrait or package_full2_id in landscape,
 * mapped to its weight, and missing images are downloaded and cached under that key. The dialogs
 * ask GetShowHouseFullAd for candidates and call UpdateAdHouseFullAdWeightSum after showing one.
 * ClickAd and ClickMoreGame open Play Store pages.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.BriviBexPluginCallback;
import com.brivibex.library.analytics.DataCollectController;
import com.brivibex.library.utils.FileUtil;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseAdsController {
    private String TAG = "HouseAdsController";
    /**
     * Read once in the constructor. It decides between full1 and full2 keys for every config
     * parsed afterwards.
     */
    private boolean  isPortrait = false;
    // Set by the game before InitGame to point house ads at another server.
    public static String AdConfigUrl ="https://houseads.example/AdConfig.json";
    public static String baseAdImageUrl ="https://houseads.example/";

    /**
     * Internal file name under which the last downloaded config JSON is cached.
     */
    private final String AdConfigFileName = "AdConfig";

    /**
     * Developer id appended to the Play Store developer URL. It stays null until a config
     * containing moreUrl has been parsed.
     */
    public String mMoreUrl;

    // The download thread applies configs while the game's thread reads the ads.
    Map<String,Integer> mAllFullHouseAdsWeightSum = new ConcurrentHashMap<>();
    /**
     * Key of the most recently shown ad. It is left out of the next candidate map when other
     * candidates exist.
     */
    private String LastShowFullAd = "";
    private Activity mActivity;
    public DataCollectController mDataCollectController;
    public BriviBexPluginCallback mBriviBexPluginCallback;


    public  HouseAdsController(Activity mActivity, DataCollectController mDataCollectController,BriviBexPluginCallback mBriviBexPluginCallback){
        this.mActivity = mActivity;
        this.mDataCollectController = mDataCollectController;
        this.mBriviBexPluginCallback = mBriviBexPluginCallback;
        if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            isPortrait = true;
        }else{
            isPortrait = false;
        }

        // The cached config is parsed synchronously, so ads are usable at once. The server fetch
        // then runs on its own thread and overwrites the weights when it returns.
        InitAdConfig();
        GetAdConfigForServer(mActivity);
    }

    private void InitAdConfig() {
        boolean isAd = FileUtil.isFileInternalExists(mActivity,AdConfigFileName);
        if(isAd){
            BriviBexLog.Debug(TAG,"InitAdConfig");
            String AdJson = FileUtil.getFileInternal(mActivity,AdConfigFileName);
            UpdateAdConfig(AdJson);
        }
    }

    /**
     * Each fullAds item is an array of package, image id and weight, and items with fewer than
     * three values are skipped. In portrait, ["com.a.b","7",5] becomes key com.a.b_full1_7 with
     * weight 5. Keys are only added or overwritten, never removed, so a reload resets lowered
     * weights and keeps ads the new config omits.
     */
    public void UpdateAdConfig(String json){
        BriviBexLog.Debug(TAG,"UpdateAdConfig:"+json);
        try {
            JSONObject obj = new JSONObject(json);
            if(obj.has("fullAds")){
                JSONArray fullAds = obj.getJSONArray("fullAds");
                for (int i = 0; i < fullAds.length(); i++) {
                    JSONArray adEntry = fullAds.getJSONArray(i);
                    if(adEntry.length() > 2){
                        String key = "";
                        if(isPortrait){
                            key = adEntry.getString(0) + "_full1_" + adEntry.getString(1);
                        }else{
                            key = adEntry.getString(0) + "_full2_" + adEntry.getString(1);
                        }
                        mAllFullHouseAdsWeightSum.put(key,adEntry.getInt(2));
                        boolean isAd = FileUtil.isFileInternalExists(mActivity,key);
                        // The image file is named after the key itself and is fetched only when it
                        // is not cached yet.
                        if(!isAd) GetImageForServer(mActivity,"FullAds/",key);
                    }
                }
            }

            if(obj.has("moreUrl")){
                JSONArray moreUrls = obj.getJSONArray("moreUrl");
                Random random = new Random();
                // One developer id is picked at random on each parse. An empty moreUrl array makes
                // nextInt throw, and the catch below only logs that, as it does every other parse
                // error. Entries stored before the error stay.
                int index = random.nextInt(moreUrls.length());
                mMoreUrl = moreUrls.getString(index);
            }
        } catch (Throwable t) {
            BriviBexLog.Debug(TAG,"Could not parse malformed JSON: " + json);
        }
    }

    /**
     * Builds a new map on each call from the configured ads. It skips packages already installed
     * unless BriviBexActivity.isShowAllHouseAds is set, and keeps only keys whose image is cached.
     */
    public Map<String, Integer> GetShowHouseFullAd(){
        Map<String, Integer> fullHouseAdsMap = new HashMap<>();

        for (Map.Entry<String, Integer> entry : mAllFullHouseAdsWeightSum.entrySet()) {
            String key = entry.getKey();
            String packageName = key.substring(0, key.lastIndexOf("_full"));

            if(BriviBexUtils.CheckAppInstalled(mActivity,packageName) && !BriviBexActivity.isShowAllHouseAds){
                BriviBexLog.Debug(TAG,"Install:"+ packageName);
                continue;
            }

            if(FileUtil.isFileInternalExists(mActivity,key)){
                BriviBexLog.Debug(TAG,"Ad:"+ key);
                fullHouseAdsMap.put(entry.getKey(),entry.getValue());
            }
        }

        //有多个游戏
        if(fullHouseAdsMap.size() > 1){
            //移除上一个游戏
            BriviBexLog.Debug(TAG,"Remove LastShowAd:" + LastShowFullAd);
            // With two or more candidates the last shown ad is dropped, so it never repeats back
            // to back: after showing A, the candidates {A, B} leave only {B}.
            fullHouseAdsMap.remove(LastShowFullAd);
        }else{
            // A single candidate is kept even if it was just shown. With none, every configured
            // key is returned, including installed apps and images not yet downloaded, and for
            // those the dialogs get a null bitmap.
            if(mAllFullHouseAdsWeightSum.size() > 0 && fullHouseAdsMap.size() < 1){
                fullHouseAdsMap.putAll(mAllFullHouseAdsWeightSum);
            }
        }
        BriviBexLog.Debug(TAG,"fullHouseAdsMap:" + fullHouseAdsMap.size());
        return fullHouseAdsMap;
    }

    /**
     * Records the ad as last shown even when it is not configured. Its weight then drops by one
     * only while it is above 1, so 3 becomes 2, then 1, then stays 1.
     */
    public void UpdateAdHouseFullAdWeightSum(String ad){
        BriviBexLog.Debug(TAG,"UpdateAdHouseFullAdWeightSum:" + ad);
        LastShowFullAd = ad;
        for (Map.Entry<String, Integer> entry : mAllFullHouseAdsWeightSum.entrySet()) {
            if(entry.getKey().equals(ad)){
                if(entry.getValue() > 1){
                    mAllFullHouseAdsWeightSum.put(ad,entry.getValue()-1);
                }
                break;
            }
        }
    }

    public  void GetImageForServer(Context context,String adType,String adImageId){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    // For example, FullAds/ and com.a.b_full1_7 give the base URL plus
                    // FullAds/com.a.b_full1_7.jpg. Each call starts its own thread and client.
                    final String url = baseAdImageUrl + adType + adImageId + ".jpg";
                    BriviBexLog.Debug(TAG,url);
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response response = client.newCall(request).execute();
                    BriviBexLog.Debug(TAG,"isSuccessful:" + response.isSuccessful());
                    if (response.isSuccessful()) {
                        byte[] imageByte = response.body().bytes();
                        BriviBexLog.Debug(TAG,"imageByte:" + imageByte.length);
                        Bitmap image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                        // A body that is no image is not saved, so the next config load asks again.
                        if (image != null) FileUtil.saveBitmapInternal(context,image,adImageId);
                    } else {
                        BriviBexLog.Debug(TAG,"okHttp is request error");
                        response.close();
                    }
                } catch (IOException e) {
                    BriviBexLog.Debug(TAG,"IOException: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The raw body is saved before it is parsed, so any successful response replaces the cached
     * config even if UpdateAdConfig cannot parse it. Parsing also happens on this background
     * thread.
     */
    public  void GetAdConfigForServer(Context context){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    BriviBexLog.Debug(TAG,AdConfigUrl);
                    Request request = new Request.Builder()
                            .url(AdConfigUrl)
                            .build();
                    Response response = client.newCall(request).execute();
                    BriviBexLog.Debug(TAG,"isSuccessful:" + response.isSuccessful());
                    if (response.isSuccessful()) {
                        final String json = response.body().string();
                        FileUtil.saveFileInternal(context,json,AdConfigFileName);
                        UpdateAdConfig(json);
                    } else {
                        BriviBexLog.Debug(TAG,"okHttp is request error");
                        response.close();
                    }
                } catch (IOException e) {
                    BriviBexLog.Debug(TAG,e.getMessage());
                }
            }
        }).start();
    }

    public void ClickAd(String packageName){
        try{
            // The market scheme targets the Play Store app. The intent starts from
            // UnityPlayer.currentActivity rather than mActivity, and any launch failure is only
            // logged.
            Uri uri = Uri.parse("market://details?id="+packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
            BriviBexLog.Debug(TAG,"ad: "+packageName);
        }catch (Exception e){
            BriviBexLog.Debug(TAG,"Exception:"+e);
        }
    }

    public void ClickMoreGame(){
        try{
            // The analytics event below is sent only after startActivity returns. A launch failure
            // skips the event and is only logged.
            Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id="+mMoreUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
            BriviBexLog.Debug(TAG,"more Url: "+mMoreUrl);

            if (mDataCollectController != null) {
                Map<String,String> valuesMap = new HashMap<>();
                valuesMap.put("ad",mMoreUrl);
                mDataCollectController.SendEvent("MLU_HouseExitMoreClick",new JSONObject(valuesMap).toString());
            }

        }catch (Exception e){
            BriviBexLog.Debug(TAG,"Exception:"+e);
        }
    }
}
