/*
 * Records analytics events as JSON strings, keeps unsent ones in SharedPreferences and posts them
 * in batches to the collect server as a protobuf request. SendEvent builds the JSON and hands it
 * to PostFromString, which starts a new thread for each event. Under a lock on the controller,
 * that thread either parks the event in the temp cache while another send is running, or claims
 * the send and merges the temp cache into the main cache. It then posts the main cache plus the
 * new event. On failure it writes all of them back to the main cache, and on an error code of 1 it
 * removes that cache.
 */
package com.brivibex.library.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectController {

    private String mDataCollectServerUrl = "";
    private String mHouseAdServerUrl = "";

    private final String dataCollectKey = "data_collect_key";
    private final String tempDataCollectKey = "temp_data_collect_key";
    private final String installedPackagesKey = "installed_packages_key";
    private final String preferenceFileKey = "data_collect_file_key";

    /**
     * Queued events are joined with this separator inside one preference value and split on it
     * again when a batch is sent.
     */
    private final String splitStr = "@##@";

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mSharedPreferencesEdit;
    private Activity mActivity;

    private String mAppId = "";
    private String mDeviceID = "";
    private String mVersion = "";

    /**
     * Read and set only inside the synchronized block, but cleared outside it once the request has
     * finished, so it must be volatile for other threads to see the change.
     */
    private volatile boolean isSending = false;

    private String TAG = "DataCollect";

    /**
     * A single Editor is kept and reused for every write, including writes from the background
     * threads.
     */
    public DataCollectController(Activity activity, String serverUrl, String dataAdServerUrl, String appId, String deviceID, String version){
        mActivity = activity;
        mDataCollectServerUrl = serverUrl;
        mHouseAdServerUrl = dataAdServerUrl;

        mAppId = appId;
        mDeviceID = deviceID;
        mVersion = version;

        mSharedPreferences = mActivity.getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE);
        mSharedPreferencesEdit = mSharedPreferences.edit();
    }

    public void SendUMEvent(String eventId, String label) {
    }

    public void SendEvent(String eventId){
        SendEvent(eventId, null);
    }

    /**
     * One event is one JSON text with its id, its label (a JSON text, or none) and its time.
     */
    public void SendEvent(String eventId, String label){
        try {
            JSONObject event = new JSONObject();
            event.put("eventId", eventId);
            event.put("label", label);
            event.put("time", BriviBexUtils.GetCurrentTime());
            PostFromString(event.toString());
        } catch (JSONException e) {
            BriviBexLog.Debug(TAG, "SendEvent: " + e.getMessage());
        }
    }

    private void PostFromString(final String eventData){
        // When the app id or device id is empty the event is dropped: it is neither sent nor
        // cached.
        if(!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mDeviceID)){
            final OkHttpClient client  = new OkHttpClient();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String cacheEventData;
                    String tempCacheEventData;
                    // The flag is checked and set, and the caches are read and merged, under one
                    // lock, so only one thread sends a batch and no parked event is overwritten.
                    synchronized (DataCollectController.this) {
                        cacheEventData = mSharedPreferences.getString(dataCollectKey, "");
                        tempCacheEventData = mSharedPreferences.getString(tempDataCollectKey, "");

                        BriviBexLog.Debug(TAG, "eventData: " + eventData);

                        // Example: temp holds "A" and a send is running, so new event "B" is
                        // stored as "A@##@B" and this thread exits without any network call.
                        if(isSending){
                            if(!TextUtils.isEmpty(tempCacheEventData)){
                                tempCacheEventData += splitStr + eventData;
                            }else {
                                tempCacheEventData = eventData;
                            }

                            mSharedPreferencesEdit.putString(tempDataCollectKey, tempCacheEventData);
                            mSharedPreferencesEdit.apply();
                            return;
                        } else {
                            isSending = true;
                            // Example: main "X" and temp "A@##@B" become main "X@##@A@##@B" and
                            // the temp key is removed, so parked events go out with this batch.
                            if(!TextUtils.isEmpty(tempCacheEventData)) {

                                if(!TextUtils.isEmpty(cacheEventData)){
                                    cacheEventData += splitStr + tempCacheEventData;
                                } else {
                                    cacheEventData = tempCacheEventData;
                                }

                                mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                                mSharedPreferencesEdit.remove(tempDataCollectKey);
                                mSharedPreferencesEdit.apply();

                                BriviBexLog.Debug(TAG, "tempCacheEventData: " + mSharedPreferences.getString(dataCollectKey, ""));
                            }
                        }
                    }

                    Request request = null;
                    try {
                        List<String> eventList = new ArrayList<String>();
                        if(!TextUtils.isEmpty(cacheEventData)){
                            // The -1 limit keeps trailing empty pieces. cacheEventData now also
                            // holds the current event, so it is exactly what must be saved if
                            // sending fails. Example: cache "X@##@A" gives list [X, A, E] and
                            // string "X@##@A@##@E".
                            eventList.addAll(Arrays.asList(cacheEventData.split(splitStr, -1)));
                            cacheEventData += splitStr + eventData;
                        } else {
                            cacheEventData = eventData;
                        }
                        eventList.add(eventData);

                        BriviBexLog.Debug(TAG, mDataCollectServerUrl);
                        BriviBexLog.Debug(TAG, "eventList:" + eventList.toString());

                        request = new Request.Builder()
                                .url(mDataCollectServerUrl)
                                .post(CreateRequestBody(eventList))
                                .build();
                        // execute() blocks, which is acceptable here because this runs on the
                        // worker thread.
                        Response response = client.newCall(request).execute();
                        boolean success = response.isSuccessful();
                        BriviBexLog.Debug(TAG, "isSuccessful: " + success);
                        // Any non-2xx status keeps the whole batch, including the new event, for
                        // the next send.
                        if(!success){
                            BriviBexLog.Debug(TAG, response.toString());
                            response.close();
                            mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                            mSharedPreferencesEdit.apply();
                        } else {
                            // The body is parsed as a protobuf Response. An error of 1 clears the
                            // stored batch and any other value keeps it. If rsp is null, the
                            // preferences are left as they were.
                            DataCollectMessage.Response rsp = DataCollectMessage.Response.parseFrom(response.body().bytes());
                            if(rsp != null){
                                BriviBexLog.Debug(TAG, "Response:" + rsp.getError());
                                if(rsp.getError() == 1){
                                    mSharedPreferencesEdit.remove(dataCollectKey);
                                    mSharedPreferencesEdit.apply();
                                } else {
                                    mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                                    mSharedPreferencesEdit.apply();
                                }
                            }
                        }

                        isSending = false;
                    } catch (Exception e) {
                        // Network, parse or build failures all save the combined batch and release
                        // the flag, so a later event retries them.
                        mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                        mSharedPreferencesEdit.apply();
                        BriviBexLog.Debug(TAG, "Exception:" + e.getMessage());
                        isSending = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Wraps each string as one Log message in list order and adds the app id, device id and
     * version. The result is serialised as raw protobuf bytes with an octet-stream media type.
     */
    private RequestBody CreateRequestBody(List<String> events){
        List<DataCollectMessage.Log> eventList = new ArrayList<DataCollectMessage.Log>();

        for (int i = 0; i < events.size(); i++) {
            DataCollectMessage.Log eventLog = DataCollectMessage.Log.newBuilder()
                    .setData(events.get(i))
                    .build();
            eventList.add(eventLog);
        }

        DataCollectMessage.Request req = DataCollectMessage.Request.newBuilder()
                .setAppId(mAppId)
                .setDeviceId(mDeviceID)
                .setVersion(mVersion)
                .addAllLogs(eventList)
                .build();
        return RequestBody.create(MediaType.get("application/octet-stream"), req.toByteArray());
    }
}
