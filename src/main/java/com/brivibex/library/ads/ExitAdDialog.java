/*
 * Full-screen exit prompt that shows a cached house-ad image with yes, no and more buttons. Each
 * show asks HouseAdsController for eligible ads, displays the chosen image, lowers that ad's
 * weight and sends a show event. Taps on the ad or the more button are passed to the controller on
 * the UI thread and logged to analytics. Yes ends the process, and dismissal reports
 * OnExitAdClosed to the plugin callback.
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

public class ExitAdDialog extends Dialog {
    private static final  String TAG = "ExitDialog";
    /**
     * Keeps the activity for UI-thread posting and the controller that supplies ads, store
     * navigation and callbacks.
     */
    public ExitAdDialog(Activity mActivity,HouseAdsController mHouseAdsController) {
        super(mActivity);
        this.mActivity = mActivity;
        this.mHouseAdsController = mHouseAdsController;
    }

    private boolean openLog = true;

    private Activity mActivity;
    private HouseAdsController mHouseAdsController;
    /**
     * Key of the ad on screen, in the form package_fullN_id. It stays empty until loadAd finds a
     * key, and while it is empty both the ad tap and the more button do nothing.
     */
    private  String mFullAd = "";

    private MaskImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is inflated without a parent. The window is then made transparent and
        // stretched to full screen, so the layout alone sets what is visible.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_exit, null);
        this.setContentView(v);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imageView = v.findViewById(R.id.brivibex_adImageView);
        imageView.setOnClickListener(view -> clickAd());

        MaskImageView yesBtn = v.findViewById(R.id.brivibex_yesBtn);
        yesBtn.setOnClickListener(view -> clickYes());

        MaskImageView cancelBtn = v.findViewById(R.id.brivibex_cancelBtn);
        cancelBtn.setOnClickListener(view -> clickNo());

        MaskImageView moreBtn = v.findViewById(R.id.brivibex_moreBtn);
        moreBtn.setOnClickListener(view -> clickMore());
    }

    /**
     * Ends the whole process at once, so no close callback or analytics event is sent.
     */
    private void clickYes(){
        System.exit(0);
    }

    private void clickNo(){
        dismiss();
    }

    private void clickMore(){
        // The store page comes from the controller's mMoreUrl. mFullAd only enables the action and
        // labels the analytics event, so with no ad shown the button does nothing.
        if(mFullAd !=null && mFullAd.length() > 0){
            BriviBexLog.Debug(TAG,"moreUrl: " + mFullAd );
            mActivity.runOnUiThread(() -> {
                mHouseAdsController.ClickMoreGame();
                MobclickAgent.onEvent(mActivity,"MLU_HouseExitMoreClick",mFullAd);
            });
        }
    }


    @Override
    public void dismiss() {
        // Posting to the UI thread lets any thread dismiss the dialog, and the callback fires only
        // after the dialog has closed.
        mActivity.runOnUiThread(() -> {
                super.dismiss();
                if (mHouseAdsController.mBriviBexPluginCallback != null)
                    mHouseAdsController.mBriviBexPluginCallback.OnExitAdClosed();
            });
    }

    private void clickAd(){
        // With no house ad there is nothing to open.
        if (TextUtils.isEmpty(mFullAd)) return;
        // Keys are built as package + "_full1_" or "_full2_" + id, so the text before the last
        // "_full" is taken as the package name. For example "com.a_b_full1_7" gives "com.a_b".
        String packageName = mFullAd.substring(0, mFullAd.lastIndexOf("_full"));
        BriviBexLog.Debug(TAG,"packageName : "+packageName);

        mActivity.runOnUiThread(() -> {
            mHouseAdsController.ClickAd(packageName);
            if (mHouseAdsController.mDataCollectController != null) {
                Map<String,String> valuesMap = new HashMap<>();
                valuesMap.put("ad",mFullAd);
                mHouseAdsController.mDataCollectController.SendEvent("MLU_HouseExitAdClick",new JSONObject(valuesMap).toString());
            }
            MobclickAgent.onEvent(mActivity,"MLU_HouseExitAdClick",packageName);
        });
    }

    private Bitmap bitmap;
    private void loadAd(){
        // The key is what BriviBexUtils.GetHouseAd returns for the controller's freshly built map
        // of eligible ads.
        String ad =  BriviBexUtils.GetHouseAd( mHouseAdsController.GetShowHouseFullAd() );
        BriviBexLog.Debug(TAG,"loadAd:"+ad);
        // This local hides the field of the same name. The field keeps the bitmap currently on
        // screen so it can be recycled later.
        Bitmap bitmap = FileUtil.getBitmapInternal(mActivity, ad);
        // The key changes with the image, so a tap opens the ad that is shown.
        if (bitmap != null || this.bitmap == null) mFullAd = ad;
        if (bitmap != null) {
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            imageView.setImageBitmap(bitmap);
            // The old bitmap is recycled only after the view has switched to the new one, so the
            // view never draws a recycled bitmap.
            if(this.bitmap != null && !this.bitmap.isRecycled())
                this.bitmap.recycle();
            this.bitmap = bitmap;

            // Besides lowering the weight, this marks the ad as last shown, so the next map of
            // eligible ads can leave it out.
            mHouseAdsController.UpdateAdHouseFullAdWeightSum(mFullAd);

            if (mHouseAdsController.mDataCollectController != null) {
                Map<String,String> valuesMap = new HashMap<>();
                valuesMap.put("ad",mFullAd);
                mHouseAdsController.mDataCollectController.SendEvent("MLU_HouseFullAdShowed",new JSONObject(valuesMap).toString());
            }
        }else{
            // Without a cached image nothing changes. The previous bitmap and its key stay, and
            // no showed event is sent.
            BriviBexLog.Debug(TAG,"bitmap:" + this.bitmap);
        }
    }

    @Override
    public void show() {
        // On the first show, super.show runs onCreate, so imageView exists before loadAd uses it.
        super.show();
        loadAd();
    }
}
