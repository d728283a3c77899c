/*
 * Full-screen interstitial that shows one cached house-ad image with a close button. isHaveAd lets
 * a caller check whether an ad can be picked. show then loads one from HouseAdsController, lowers
 * its weight and sends a show event stamped with the time. Tapping the image opens the ad's store
 * page. Closing sends an event carrying that show time, and dismissal reports
 * onInterstitialAdClosed to the plugin callback.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.brivibex.library.R;
import com.brivibex.library.utils.FileUtil;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FullHouseAdDialog extends Dialog {
    private static final  String TAG = "FullHouseAdDialog";
    public FullHouseAdDialog(Activity mActivity,HouseAdsController mHouseAdsController) {
        super(mActivity);
        this.mActivity = mActivity;
        this.mHouseAdsController = mHouseAdsController;
    }

    private boolean openLog = true;

    private Activity mActivity;
    private HouseAdsController mHouseAdsController;
    private  String mFullAd = "";
    private  String adPos = "";
    /**
     * Time of the last show event. It is set only when a data collector exists, so otherwise the
     * closed event carries an empty or older value.
     */
    private String houseFullAdTime = "";

    private MaskImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_full, null);
        this.setContentView(v);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imageView = v.findViewById(R.id.brivibex_adImageView);
        imageView.setOnClickListener(view -> clickAd());

        MaskImageView cancelBtn = v.findViewById(R.id.brivibex_closeBtn);
        cancelBtn.setOnClickListener(view -> clickClose());
    }

    @Override
    public void dismiss() {
        // Runs on the UI thread so that any caller may dismiss, and the callback follows the
        // actual close.
        mActivity.runOnUiThread(() -> {
            super.dismiss();
            if (mHouseAdsController.mBriviBexPluginCallback != null)
                mHouseAdsController.mBriviBexPluginCallback.onInterstitialAdClosed("FullHosuse");
        });
    }

    public void setAdPos(String adPos){
        this.adPos = adPos;
    }

    private void clickClose(){
        // The closed event is sent before dismissing. With no collector, only the dismiss happens.
        if (mHouseAdsController.mDataCollectController != null) {
            Map<String,String> valuesMap = new HashMap<>();
            valuesMap.put("showTime",houseFullAdTime);
            valuesMap.put("ad",mFullAd);
            mHouseAdsController.mDataCollectController.SendEvent("MLU_HouseFullAdClosed",new JSONObject(valuesMap).toString());
        }
        dismiss();
    }

    private void clickAd(){
        // The package is the key up to its last _full, so com.x.y_full2_3 gives com.x.y, and that
        // package's store page is opened.
        String packageName = mFullAd.substring(0, mFullAd.lastIndexOf("_full"));
        BriviBexLog.Debug(TAG,"packageName: "+packageName);

        mActivity.runOnUiThread(() -> {
            mHouseAdsController.ClickAd(packageName);
            if (mHouseAdsController.mDataCollectController != null) {
                Map<String,String> valuesMap = new HashMap<>();
                valuesMap.put("ad",mFullAd);
                mHouseAdsController.mDataCollectController.SendEvent("MLU_HouseFullAdClick",new JSONObject(valuesMap).toString());
            }

            MobclickAgent.onEvent(mActivity,"MLU_HouseFullAdClick",packageName);
        });
    }

    /**
     * True when the controller's map of eligible ads is not empty and GetHouseAd returns a
     * non-empty key for it. Each call rebuilds the map, so the two checks work on separately built
     * maps.
     */
    public boolean isHaveAd(){
        return mHouseAdsController.GetShowHouseFullAd().size() > 0 && !TextUtils.isEmpty(BriviBexUtils.GetHouseAd( mHouseAdsController.GetShowHouseFullAd() ));
    }

    private Bitmap bitmap;
    private void loadAd(){
        String ad =  BriviBexUtils.GetHouseAd( mHouseAdsController.GetShowHouseFullAd() );
        BriviBexLog.Debug(TAG,"loadAd:"+ad);
        // This local hides the field, which keeps the bitmap on display so it can be recycled
        // later.
        Bitmap bitmap =  FileUtil.getBitmapInternal(mActivity,ad);
        // The key changes with the image, so a tap opens the ad that is shown.
        if (bitmap != null || this.bitmap == null) mFullAd = ad;
        if (bitmap != null) {
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            imageView.setImageBitmap(bitmap);
            // Recycling happens only after the view takes the new bitmap, so the view never holds
            // a recycled one.
            if(this.bitmap != null && !this.bitmap.isRecycled())
                this.bitmap.recycle();
            this.bitmap = bitmap;

            mHouseAdsController.UpdateAdHouseFullAdWeightSum(mFullAd);

            if (mHouseAdsController.mDataCollectController != null) {
                houseFullAdTime = BriviBexUtils.GetCurrentTime();
                Map<String,String> valuesMap = new HashMap<>();
                valuesMap.put("ad",mFullAd);
                mHouseAdsController.mDataCollectController.SendEvent("MLU_HouseFullAdShowed",new JSONObject(valuesMap).toString());
            }
        }else{
            // With no cached image, the previous picture and key stay in place, and neither the
            // show time nor a show event is updated.
            BriviBexLog.Debug(TAG,"bitmap:" + this.bitmap);
        }
    }

    @Override
    public void show() {
        // Showing first creates the views on the first call, so imageView is set before loadAd
        // runs.
        super.show();
        loadAd();
    }
}
