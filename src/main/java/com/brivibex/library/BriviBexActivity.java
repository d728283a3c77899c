/*
 * Hosts the Unity player and connects game calls to Google Play Billing, AdMob interstitial,
 * rewarded and banner ads, house-ad dialogs, Umeng, a DataCollectController event collector and
 * local notifications. onCreate prepares the layout, splash and stored flags, but ads and billing
 * stay idle until InitGame stores the SKU lists, ad unit IDs, public key and callback and then
 * starts both. A purchase goes from BuyItem through launchBillingFlow to onPurchasesUpdated and
 * processPurchaseList, which checks the signature and then consumes or acknowledges it. Results
 * reach the game through BriviBexPluginCallback, mostly posted to the UI thread, while full-screen
 * ads are held in fields, cleared when dismissed and reloaded.
 */
package com.brivibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.brivibex.library.ads.ExitAdDialog;
import com.brivibex.library.ads.FullHouseAdDialog;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.analytics.DataCollectController;
import com.brivibex.library.billing.Security;
import com.brivibex.library.localnotification.LocalNotificationFacade;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Unity activity that runs billing, AdMob ads, house ads, analytics and local notifications for
 * the game. Calls from the game are posted to the UI thread, and results go back through
 * BriviBexPluginCallback.
 */
public class BriviBexActivity extends UnityPlayerActivity implements PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener {
    static final String TAG = BriviBexActivity.class.getName();
    /**
     * InitGame sets this to true when the app id contains "test"; nothing in this class sets it
     * back to false.
     */
    public static boolean isDebug = false;
    /**
     * Read once inside InitGame: a DataCollectController is created only when this is true, and
     * every analytics path below checks that controller for null, so with false the collector
     * events are skipped and only Umeng receives data.
     */
    public static boolean isDataCollect = false;
    public static boolean isShowAllHouseAds = false;
    /**
     * Must be set before onCreate runs, because the wrapping RelativeLayout that InitAds later
     * adds the banner into is created only if this is true at that point.
     */
    public static boolean showBannerAd = false;
    /**
     * Public key for purchase signature checks; InitGame assigns it from its publicKey argument,
     * and isSignatureValid reads it for every purchase in the PURCHASED state.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;
    /**
     * Ad unit IDs stay empty until InitGame copies them in; an empty banner ID stops InitAds from
     * building a banner view at all.
     */
    private static String AdMobInterstitialId = "";
    private static String AdMobRewardedId = "";
    private static String AdBannerId = "";
    /**
     * Four hours in milliseconds (4 × 60 × 60 × 1000).
     */
    private static final long SKU_DETAILS_REQUERY_TIME = 14400000L;
    /**
     * First delay of the billing reconnect backoff; onBillingSetupFinished restores
     * reconnectMilliseconds to this value after a successful connection.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * Fifteen minutes in milliseconds, the cap of the reconnect backoff.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000L;
    /**
     * Bound to the main looper, so delayed reconnect attempts start the billing connection on the
     * UI thread no matter which thread scheduled them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These choose how processPurchaseList handles a valid consumable purchase: the SDK flag wins
     * and sends it to VerifyFromServer, otherwise the game flag hands it to the game and waits for
     * AfterBuyItem, and with both false it is consumed at once.
     */
    private static boolean IsVerifyBillingInSDK = false;
    private static boolean IsVerifyBillingInGame = false;
    /**
     * Stays null unless InitAds builds a banner, and every lifecycle and show or hide call checks
     * it for null first.
     */
    private AdView mAdView;
    private View adView;
    /**
     * Root content view when showBannerAd is set; it holds the Unity player and, after InitAds,
     * the banner wrapper laid over it at the bottom.
     */
    private RelativeLayout mNewLayout;
    private BriviBexPluginCallback mBriviBexPluginCallback;
    private ImageView mSplashView = null;
    private BillingClient mBillingClient;
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * Holds one LiveData per SKU registered by InitGame; lookups for SKUs that were not registered
     * return null and are only logged, so the IDs in the Play Console must match the lists passed
     * to InitGame.
     */
    private final Map<String, MutableLiveData<SkuState>> skuStateMap = new HashMap<>();
    /**
     * Maps SKU to its formatted price. The first price seen for an SKU is kept, and
     * onSkuDetailsResponse reports the whole map once it holds as many entries as both SKU lists
     * together.
     */
    private Map<String, String> OnlinePrices = new HashMap<>();
    /**
     * Holds the latest SkuDetails per registered SKU; BuyItem and launchBillingFlow read the
     * current value, so a purchase can start only after a details response for that SKU has
     * arrived.
     */
    private final Map<String, MutableLiveData<SkuDetails>> skuDetailsLiveDataMap = new HashMap<>();
    /**
     * Starts at minus four hours so the first staleness check passes: at an elapsedRealtime of
     * 1000 ms the difference is 1000 + 14,400,000, which exceeds the four-hour limit and triggers
     * a query.
     */
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
    /**
     * Current reconnect delay; it doubles after each scheduled retry up to the fifteen-minute cap.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Set true on a successful setup and false on a disconnect; onResume refreshes purchases only
     * while it is true.
     */
    private boolean billingSetupComplete = false;
    /**
     * Purchases with a consume call in flight. consumePurchase skips any purchase already in this
     * set, so repeated refreshes do not send a second consume for the same purchase before Play
     * answers the first one.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();
    /**
     * Posted true once a billing flow launches; while it reads true, onResume does not refresh
     * purchases and leaves the result to onPurchasesUpdated.
     */
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>();
    /**
     * InitGame replaces both lists with fixed-size Arrays.asList views of the game's arrays; their
     * combined size is the price count that onSkuDetailsResponse waits for.
     */
    List<String> mAutoConsumeSkus = new ArrayList<>();
    List<String> mSubscriptionSKUs = new ArrayList<>();
    /**
     * Read in onCreate and passed to the DataCollectController when InitGame builds it.
     */
    private String mAndroidId = "";
    private int mVersionCode = 0;
    /**
     * Held from a successful load until the ad is dismissed or fails to show; IsInterstitialLoaded
     * and ShowInterstitial test it for null.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * The house-ad controller and both dialogs are built in InitGame, so IsFullHouseAdLoaded,
     * ShowFullHouseAd, ShowExitAd and the no-fill events all need InitGame to have run first.
     */
    private HouseAdsController mHouseAdsController;
    private FullHouseAdDialog mFullAdDialog;
    private ExitAdDialog mExitAdDialog;
    /**
     * Reset to false before each rewarded show and set by the earned-reward listener; the
     * dismissal callback reports it to the game and the collector.
     */
    boolean getReward = false;
    private RewardedAd mRewardedAd;
    /**
     * Set first thing in InitGame; InitAds, InitBilling and both full-screen ad loaders return
     * early while it is false.
     */
    private boolean isInitGame = false;
    /**
     * Both flags are loaded from shared preferences in onCreate and written back with apply when
     * they become true, so they survive restarts; nothing here sets them back to false.
     */
    private boolean isPayUser = false;
    private boolean isRateUs = false;
    /**
     * Name of the private preferences file and the keys of the two stored flags; changing them
     * loses the values saved by earlier runs.
     */
    private final String preferenceFileKey = "preference_file_key";
    private final String rateUsKey = "rate_us_key";
    private final String payUserKey = "pay_user_key";
    private SharedPreferences mSharedPreferences;
    /**
     * Timestamps taken when the activity resumes, an ad shows or a level starts, then attached to
     * the matching pause, close or level-end events.
     */
    String resumeTime = "";
    private String showInterstitialAdTime = "";
    private String showRewardedAdTime = "";
    private String startLevelTime = "";
    /**
     * Placement names from the game, stored at show time and sent with that ad's shown and closed
     * events.
     */
    private String interstitialAdPosition = "";
    private String rewardedAdPosition = "";
    /**
     * Endpoint that VerifyFromServer posts each SKU and purchase token to.
     */
    private String billingVerifyServerUrl = "";
    /**
     * Null unless isDataCollect was true when InitGame ran; every event path checks it before
     * sending.
     */
    DataCollectController mDataCollectController;
    /**
     * Purchase handed to the game for its own verification. AfterBuyItem consumes it and clears
     * the field, and a newer purchase on the same path overwrites it.
     */
    private Purchase purchasingItem;
    /**
     * Set while a VerifyFromServer thread is sending; a thread that starts in the meantime returns
     * at once without posting.
     */
    private boolean isSending = false;
    /**
     * Stops LoadRewardedAd from starting a second load while one is pending; both load callbacks
     * clear it.
     */
    boolean isLoadingRewardAd;
    /**
     * Wraps the banner so that it can be scaled as one unit on narrow screens.
     */
    private RelativeLayout mAdBannerViewLayout;

    public BriviBexActivity() {
    }

    /**
     * Runs before the game calls InitGame, so it sets up only the layout, splash, Umeng, stored
     * flags and device info.
     */
    protected void onCreate(Bundle savedInstanceState) {
        BriviBexLog.Debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // With a banner, the window is forced fullscreen and immersive before any content is set.
        if (showBannerAd) {
            this.mNewLayout = new RelativeLayout(this);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.setNoDecorView();
        }

        // The splash is added inside the Unity player view, so it moves with that view when the
        // view is reparented below.
        this.ShowSplash();
        if (showBannerAd) {
            // A View can have only one parent, and addView throws if it already has one, so the
            // Unity player is detached from its current parent before it goes into the new layout.
            View unityPlayer = this.mUnityPlayer;
            if (unityPlayer != null) {
                ViewGroup parent = (ViewGroup) unityPlayer.getParent();
                if (parent != null) {
                    parent.removeView(unityPlayer);
                }
            }
            mNewLayout.addView(unityPlayer);
            setContentView(mNewLayout);
        }

        // Umeng must be configured here, before any of the UM methods below send events.
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        this.mSharedPreferences = this.getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE);
        this.isRateUs = this.mSharedPreferences.getBoolean(rateUsKey, false);
        this.isPayUser = this.mSharedPreferences.getBoolean(payUserKey, false);
        // The Android ID comes from the "android_id" settings key; here it is only logged, and the
        // collector receives it later.
        this.mAndroidId = Settings.System.getString(this.getContentResolver(), "android_id");
        BriviBexLog.Debug("mAndroidId:" + this.mAndroidId);

        try {
            // If the package lookup fails, the version code stays 0 and the collector later
            // receives "0".
            this.mVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            BriviBexLog.Debug(TAG, e.toString());
        }

        BriviBexLog.Debug("mVersionCode:" + this.mVersionCode);
        // Local notifications are set up here, so they work whether or not the game calls
        // InitGame.
        LocalNotificationFacade.init(this, "BriviBex");
    }

    /**
     * Hides the system bars; on KitKat and later the sticky immersive flag lets a swipe show the
     * bars for a moment before they hide again.
     */
    private void setNoDecorView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public void onResume() {
        BriviBexLog.Debug(TAG, "onResume");
        super.onResume();
        // The resume time is saved so that the next pause event can carry it.
        if (this.mDataCollectController != null) {
            this.resumeTime = BriviBexUtils.GetCurrentTime();
            this.mDataCollectController.SendEvent("MLU_Resume");
        }

        if (this.mAdView != null) {
            this.mAdView.resume();
        }

        // The flag reads null until InitGame sets it, so null counts as no flow in progress;
        // refreshing on each resume picks up purchases that completed or changed state while the
        // game was in the background.
        Boolean billingFlowInProcess = this.billingFlowInProcess.getValue();
        if (this.billingSetupComplete && (billingFlowInProcess == null || !billingFlowInProcess)) {
            this.refreshPurchasesAsync();
        }

    }

    public void onPause() {
        BriviBexLog.Debug(TAG, "onPause");
        super.onPause();
        // The pause event carries the time of the preceding resume, so the collector can pair the
        // two into a session.
        if (this.mDataCollectController != null) {
            Map<String, String> map = new HashMap<>();
            map.put("resumeTime", resumeTime);
            this.mDataCollectController.SendEvent("MLU_Pause", new JSONObject(map).toString());
        }

        if (this.mAdView != null) {
            this.mAdView.pause();
        }

    }

    protected void onDestroy() {
        BriviBexLog.Debug(TAG, "onDestroy");
        super.onDestroy();
        // endConnection runs only on a ready client; a client that never connected is left as it
        // is.
        if (this.mBillingClient != null && this.mBillingClient.isReady()) {
            BriviBexLog.Debug(TAG, "BillingClient can only be used once -- closing connection");
            this.mBillingClient.endConnection();
        }

        if (this.mAdView != null) {
            // The banner is destroyed together with the activity; mAdView itself is not cleared.
            this.mAdView.destroy();
        }

    }

    /**
     * Chartboost gets the back press first, and the activity's default handling, which finishes
     * it, runs only when Chartboost reports that it did not handle the press.
     */
    public void onBackPressed() {
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
        }

    }

    /**
     * Called from InitGame after the IDs are stored; it starts the Mobile Ads SDK, builds the
     * banner if allowed, and then starts loading all ad types.
     */
    private void InitAds() {
        if (!this.isInitGame) {
            BriviBexLog.Debug(TAG, "InitAds Please initGame");
        } else {
            // The initialisation callback only logs each mediation adapter's status and latency;
            // the loads below start without waiting for it.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    Iterator<String> adapterIterator = statusMap.keySet().iterator();

                    while (adapterIterator.hasNext()) {
                        String adapterClass = adapterIterator.next();
                        AdapterStatus status = statusMap.get(adapterClass);
                        BriviBexLog.Debug(TAG, String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                    }

                }
            });
            // A banner needs both a non-empty unit ID and showBannerAd, because mNewLayout exists
            // only when showBannerAd was true in onCreate.
            if (!TextUtils.isEmpty(AdBannerId) && showBannerAd) {
                this.mAdView = new AdView(UnityPlayer.currentActivity);
                this.mAdView.setAdSize(AdSize.BANNER);
                this.mAdView.setAdUnitId(AdBannerId);
                this.mAdView.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        BriviBexLog.Debug(TAG, "Banner onAdLoaded");
                    }

                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        BriviBexLog.Debug(TAG, "Banner onAdFailedToLoad: " + loadAdError.getMessage());
                    }

                    public void onAdOpened() {
                        BriviBexLog.Debug(TAG, "Banner onAdOpened");
                    }

                    public void onAdClicked() {
                        BriviBexLog.Debug(TAG, "Banner onAdClicked");
                    }

                    public void onAdClosed() {
                        BriviBexLog.Debug(TAG, "Banner onAdClosed");
                    }
                });
                this.mAdBannerViewLayout = new RelativeLayout(UnityPlayer.currentActivity);
                RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                this.mAdBannerViewLayout.addView(this.mAdView, adViewParams);
                this.mNewLayout.addView(this.mAdBannerViewLayout, this.getBannerAdParams());
                // The banner starts hidden and loads in the background through LoadAds below;
                // ShowBannerAd makes it visible.
                this.mAdView.setVisibility(View.GONE);
                this.reSizeAdNativeView();
            }

            this.LoadAds();
        }

    }

    /**
     * On screens at most 500 pixels wide the banner wrapper shrinks to 80 percent around its
     * bottom centre. It is measured without constraints to get its natural size; for example, a
     * wrapper measuring 320 by 50 pixels gets pivot (160, 50) and is drawn at 256 by 40, still
     * touching the bottom edge.
     */
    private void reSizeAdNativeView() {
        DisplayMetrics realMetrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        if (realMetrics.widthPixels > 500) {
            return;
        }
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mAdBannerViewLayout.measure(spec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredHeight = mAdBannerViewLayout.getMeasuredHeight();
        int measuredWidth = mAdBannerViewLayout.getMeasuredWidth();
        mAdBannerViewLayout.setPivotX((measuredWidth / 2));
        mAdBannerViewLayout.setPivotY((measuredHeight));
        mAdBannerViewLayout.setScaleX(0.8f);
        mAdBannerViewLayout.setScaleY(0.8f);
    }

    /**
     * Layout rules for the banner wrapper inside mNewLayout: bottom alignment plus centring, with
     * no margins.
     */
    public RelativeLayout.LayoutParams getBannerAdParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        return layoutParams;
    }

    /**
     * Each call builds a new BillingClient and replaces any earlier one, and BuyItem calls this
     * again when the client is not ready. The connection result arrives at this activity in
     * onBillingSetupFinished or onBillingServiceDisconnected.
     */
    private void InitBilling() {
        BriviBexLog.Debug(TAG, "InitBilling");
        if (!this.isInitGame) {
            BriviBexLog.Debug(TAG, "InitBilling Please initGame");
            return;
        }

        // Pending purchases must be enabled for the builder to succeed; such purchases then reach
        // processPurchaseList in the PENDING state.
        this.mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases().build();
        if (!this.mBillingClient.isReady()) {
            BriviBexLog.Debug(TAG, "BillingClient: Start connection...");
            this.mBillingClient.startConnection(this);
        }

    }

    /**
     * Only an OK result completes setup: it resets the backoff and then loads SKU details and
     * current purchases, both of which need the connected client. Any other code schedules another
     * connection attempt.
     */
    public void onBillingSetupFinished(BillingResult billingResult) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        BriviBexLog.Debug(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                this.reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                this.billingSetupComplete = true;
                this.querySkuDetailsAsync();
                this.refreshPurchasesAsync();
                break;
            default:
                this.retryBillingServiceConnectionWithExponentialBackoff();
        }

    }

    /**
     * Clearing the flag keeps onResume from querying a lost connection until setup succeeds again.
     */
    public void onBillingServiceDisconnected() {
        this.billingSetupComplete = false;
        this.retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * The delay used is the value before doubling, so successive failures wait 1, 2, 4 and so on
     * up to 512 seconds, then 900 seconds each time, because 1,024,000 ms is capped at 900,000.
     * The lambda reads mBillingClient when it runs, so it reconnects whichever client is current
     * by then.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(() -> mBillingClient.startConnection(this), this.reconnectMilliseconds);
        this.reconnectMilliseconds = Math.min(this.reconnectMilliseconds * 2L, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * InitGame calls this for each SKU list; an SKU that appears again replaces its earlier pair
     * of LiveData objects.
     */
    private void addSkuLiveData(List<String> skuList) {
        for (String productId : skuList) {
            MutableLiveData<SkuState> skuStateLiveData = new MutableLiveData<>();
            // LiveData calls onActive when the object gains its first active observer, so details
            // are checked for staleness only when something starts observing them.
            MutableLiveData<SkuDetails> detailsByNameLiveData = new MutableLiveData<SkuDetails>() {
                protected void onActive() {
                    // requery sku details once they are older than the requery time
                    if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
                        skuDetailsResponseTime = SystemClock.elapsedRealtime();
                        BriviBexLog.Debug(TAG, "Skus not fresh, requerying");
                        BriviBexActivity.this.querySkuDetailsAsync();
                    }

                }
            };
            this.skuStateMap.put(productId, skuStateLiveData);
            this.skuDetailsLiveDataMap.put(productId, detailsByNameLiveData);
        }
    }

    /**
     * Receives both the in-app and the subscription detail responses. Every non-OK code is only
     * logged; only OK updates prices and LiveData.
     */
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (response) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.USER_CANCELED:
                BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            default:
                BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                // The expected count covers both SKU types, so the game is told only after both
                // responses have filled the map: with 3 consumables and 1 subscription, the in-app
                // response leaves 3 entries and no callback, and the subscription response brings
                // it to 4 and fires it.
                int itemCount = this.mAutoConsumeSkus.size() + this.mSubscriptionSKUs.size();
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails details : skuDetailsList) {
                        String productId = details.getSku();
                        BriviBexLog.Debug(TAG, productId + " : " + details.getPrice());
                        if (!this.OnlinePrices.containsKey(productId)) {
                            this.OnlinePrices.put(productId, details.getPrice());
                        }

                        MutableLiveData<SkuDetails> detailsByNameLiveData = this.skuDetailsLiveDataMap.get(productId);
                        if (detailsByNameLiveData != null) {
                            detailsByNameLiveData.postValue(details);
                        } else {
                            BriviBexLog.Debug(TAG, "Unknown sku: " + productId);
                        }
                    }

                    if (this.mBriviBexPluginCallback != null) {
                        BriviBexLog.Debug(TAG, "OnlinePrices: Expected " + itemCount + ", Found " + this.OnlinePrices.size() + " SkuDetails. ");
                        if (this.OnlinePrices.size() == itemCount) {
                            // keySet and values of the same HashMap iterate in the same order, so
                            // index i of the name array pairs with index i of the price array.
                            this.mBriviBexPluginCallback.onSkuDetailsResponse(this.OnlinePrices.keySet().toArray(new String[itemCount]), this.OnlinePrices.values().toArray(new String[itemCount]));
                        }
                    }
                } else {
                    BriviBexLog.Debug(TAG, "onSkuDetailsResponse: Found null SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                }
        }

        // Success stamps the current time; any failure resets the stamp to minus four hours, so
        // the next onActive query goes out.
        if (response == BillingClient.BillingResponseCode.OK) {
            this.skuDetailsResponseTime = SystemClock.elapsedRealtime();
        } else {
            this.skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        }

    }

    /**
     * Sends up to two requests because each SkuDetailsParams carries one product type. An empty
     * list is skipped, both answers go to onSkuDetailsResponse, and a built client is required.
     */
    private void querySkuDetailsAsync() {
        Log.v(TAG, "querySkuDetailsAsync");
        SkuDetailsParams params;
        if (this.mAutoConsumeSkus != null && !this.mAutoConsumeSkus.isEmpty()) {
            params = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(mAutoConsumeSkus).build();
            this.mBillingClient.querySkuDetailsAsync(params, this);
        }

        if (this.mSubscriptionSKUs != null && !this.mSubscriptionSKUs.isEmpty() && this.mSubscriptionSKUs.size() > 0) {
            params = SkuDetailsParams.newBuilder().setType("subs").setSkusList(this.mSubscriptionSKUs).build();
            this.mBillingClient.querySkuDetailsAsync(params, this);
        }

    }

    /**
     * In-app purchases are always queried, subscriptions only when subscription SKUs exist. Each
     * result is processed against its own SKU list, so the unpurchased reset after each one
     * touches only SKUs of that type.
     */
    public void refreshPurchasesAsync() {
        this.mBillingClient.queryPurchasesAsync("inapp", (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                BriviBexLog.Debug(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            } else {
                this.processPurchaseList(purchasesList, this.mAutoConsumeSkus);
            }

        });
        if (this.mSubscriptionSKUs != null && !this.mSubscriptionSKUs.isEmpty() && this.mSubscriptionSKUs.size() > 0) {
            this.mBillingClient.queryPurchasesAsync("subs", (billingResult, purchasesList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BriviBexLog.Debug(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                } else {
                    this.processPurchaseList(purchasesList, this.mSubscriptionSKUs);
                }

            });
        }

        BriviBexLog.Debug(TAG, "Refreshing purchases started.");
    }

    /**
     * Applies the purchase state to every registered SKU in the purchase: UNSPECIFIED becomes
     * unpurchased, PENDING becomes pending, and PURCHASED splits on whether Play has acknowledged
     * it.
     */
    private void setSkuStateFromPurchase(Purchase purchase) {
        List<String> purchaseSkus = purchase.getSkus();
        Iterator<String> skuIterator = purchaseSkus.iterator();

        while (skuIterator.hasNext()) {
            String productId = skuIterator.next();
            MutableLiveData<SkuState> skuStateLiveData = this.skuStateMap.get(productId);
            if (skuStateLiveData == null) {
                BriviBexLog.Debug(TAG, "Unknown SKU " + productId + ". Check to make sure SKU matches SKUS in the Play developer console.");
            } else {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        if (purchase.isAcknowledged()) {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                            break;
                        } else {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                            break;
                        }
                    case Purchase.PurchaseState.PENDING:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
                        break;
                    default:
                        BriviBexLog.Debug(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
                        break;
                }
            }
        }
    }

    /**
     * Posts instead of setting, so it can be called from billing callbacks that are not on the UI
     * thread.
     */
    private void setSkuState(String sku, SkuState skuState) {
        MutableLiveData<SkuState> skuStateLiveData = this.skuStateMap.get(sku);
        if (skuStateLiveData == null) {
            BriviBexLog.Debug(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
        } else {
            skuStateLiveData.postValue(skuState);
        }

    }

    /**
     * Handles purchases from both refreshes and completed flows. Each SKU found is recorded and
     * subscription SKUs are reported to the game; then the purchase only updates state when not
     * yet purchased, is rejected on a bad signature, or is routed to consumption or
     * acknowledgement. knownSkus drives the final reset, and onPurchasesUpdated passes null, so a
     * flow result never marks other SKUs unpurchased.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> knownSkus) {
        Set<String> purchasedSkus = new HashSet<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                BriviBexLog.Debug(TAG, "processPurchaseList isAutoRenewing " + purchase.isAutoRenewing() + " getSkus: " + purchase.getSkus() + " getPurchaseTime: " + purchase.getPurchaseTime() + " getPurchaseState: " +purchase.getPurchaseState());

                for (String sku : purchase.getSkus()) {
                    MutableLiveData<SkuState> skuStateLiveData = this.skuStateMap.get(sku);
                    // Fires for each subscription SKU in each purchase, whatever its state, and
                    // converts the purchase time from milliseconds to whole seconds; for example,
                    // 90,500 ms is reported as 90.
                    if (this.mBriviBexPluginCallback != null && this.mSubscriptionSKUs.contains(sku)) {
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            this.mBriviBexPluginCallback.onSubsItemStateUpdate(purchase.isAutoRenewing(), purchase.getPurchaseTime() / 1000);
                        });
                    }
                    if (skuStateLiveData == null) {
                        BriviBexLog.Debug(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
                    } else {
                        // Pending purchases also end up in this set, so their SKUs are not reset
                        // to unpurchased at the end.
                        purchasedSkus.add(sku);
                    }
                }

                // Pending and unspecified purchases only update SKU state; they skip the signature
                // check, consumption and acknowledgement.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    this.setSkuStateFromPurchase(purchase);
                    continue;
                }

                // A failed signature check is reported to the game as a failed purchase, and the
                // purchase is neither consumed nor acknowledged, so the next refresh checks it
                // again.
                if (!this.isSignatureValid(purchase)) {
                    if (this.mBriviBexPluginCallback != null) {
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            this.mBriviBexPluginCallback.onBuyItemResponse(false, "Invalid signature");
                        });
                    }
                    BriviBexLog.Debug(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                    continue;
                }

                this.setSkuStateFromPurchase(purchase);
                // a purchase mixing consumable and non-consumable items is treated as non-consumable
                boolean containsConsumable = false;
                for (String productId : purchase.getSkus()) {
                    if (this.mAutoConsumeSkus.contains(productId)) {
                        containsConsumable = true;
                    } else if (containsConsumable) {
                        BriviBexLog.Debug(TAG, "Purchase cannot contain a mixture of consumable and non-consumable items: " + purchase.getSkus().toString());
                        containsConsumable = false;
                        break;
                    }
                }

                // Consumable purchases follow one of the three verification paths chosen by the
                // static flags; each path ends in consumePurchase, which frees the item to be
                // bought again.
                if (containsConsumable) {
                    if (IsVerifyBillingInSDK) {
                        VerifyFromServer(purchase);
                    } else if (IsVerifyBillingInGame) {
                        // Only the first SKU of the purchase is reported to the game, and the
                        // purchase waits in purchasingItem until the game calls AfterBuyItem.
                        purchasingItem = purchase;
                        if (this.mBriviBexPluginCallback != null) {
                            UnityPlayer.currentActivity.runOnUiThread(() -> {
                                BriviBexLog.Debug(TAG, "IsVerifyBillingInGame " + purchase.getSkus().get(0));
                                this.mBriviBexPluginCallback.onPurchasedItemResponse(purchase.getSkus().get(0),purchase.getPurchaseToken());
                            });
                        }
                    } else {
                        consumePurchase(purchase);
                    }
                } else if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    // Only an OK acknowledgement updates state and reports success, and the
                    // pay-user flag, callback and collector event all depend on a registered
                    // callback. A failed acknowledgement is dropped here; the next refresh sees
                    // the purchase still unacknowledged and tries again.
                    this.mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (String productId : purchase.getSkus()) {
                                this.setSkuState(productId, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                BriviBexLog.Debug(TAG, "Purchase non-consumable items: " + productId);
                                if (this.mBriviBexPluginCallback != null) {
                                    isPayUser = true;
                                    this.mSharedPreferences.edit().putBoolean(payUserKey, true).apply();
                                    UnityPlayer.currentActivity.runOnUiThread(() -> {
                                        this.mBriviBexPluginCallback.onBuyItemResponse(true, productId);
                                    });
                                    if (this.mDataCollectController != null) {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("sku", productId);
                                        this.mDataCollectController.SendEvent("MLU_BuyItem", new JSONObject(map).toString());
                                    }
                                }
                            }
                        }

                    });
                }
            }
        } else {
            BriviBexLog.Debug(TAG, "Empty purchase list.");
        }

        // Every known SKU that had no purchase in this result is marked unpurchased, which clears
        // state left over from an earlier result.
        if (knownSkus != null) {
            Iterator<String> knownSkuIterator = knownSkus.iterator();

            while (knownSkuIterator.hasNext()) {
                String knownSku = knownSkuIterator.next();
                if (!purchasedSkus.contains(knownSku)) {
                    this.setSkuState(knownSku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }

    }

    /**
     * The HTTP check runs on a new thread because execute() blocks and Android forbids network
     * calls on the main thread. Each SKU is posted with form fields sku and token; any successful
     * answer consumes the whole purchase, while a failed answer or an exception only logs and
     * leaves the purchase for a later refresh.
     */
    private void VerifyFromServer(Purchase purchase) {
        final OkHttpClient client = new OkHttpClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isSending)
                    return;
                try {
                    isSending = true;
                    Iterator<String> skuItems = purchase.getSkus().iterator();
                    while (skuItems.hasNext()) {
                        String sku = skuItems.next();
                        BriviBexLog.Debug(TAG,"sku: " +sku + " token: " +purchase.getPurchaseToken());
                        BriviBexLog.Debug(TAG, billingVerifyServerUrl);
                        FormBody formBody = new FormBody
                                .Builder()
                                .add("sku", sku)
                                .add("token", purchase.getPurchaseToken())
                                .build();

                        Request request = new Request.Builder()
                                .url(billingVerifyServerUrl)
                                .post(formBody)
                                .build();
                        final Response response = client.newCall(request).execute();
                        boolean isSuccessful = response.isSuccessful();
                        BriviBexLog.Debug(TAG, "isSuccessful: " + isSuccessful);
                        if (!isSuccessful) {
                            BriviBexLog.Debug(TAG, response.toString());
                        } else {
                            BriviBexLog.Debug(TAG, response.body().toString());
                            consumePurchase(purchase);
                        }
                        isSending = false;
                    }
                } catch (Exception e) {
                    BriviBexLog.Debug(TAG, "Exception:" + e.getMessage());
                    isSending = false;
                }
            }
        }).start();
    }

    /**
     * Consumes a purchase once at a time. The purchase leaves the in-flight set as soon as Play
     * answers, whether it succeeded or not, so a failed consume can be retried on a later refresh.
     */
    private void consumePurchase(Purchase purchase) {
        if (!this.purchaseConsumptionInProcess.contains(purchase)) {
            this.purchaseConsumptionInProcess.add(purchase);
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            this.mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                this.purchaseConsumptionInProcess.remove(purchase);
                int responseCode = billingResult.getResponseCode();
                // After a successful consume each SKU returns to unpurchased so it can be bought
                // again. With game-side verification the callback, pay flag and event are skipped,
                // because the game already received onPurchasedItemResponse for this purchase.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    BriviBexLog.Debug(TAG, "Consumption successful. Delivering entitlement.");
                    Iterator<String> skuIterator = purchase.getSkus().iterator();

                    while (skuIterator.hasNext()) {
                        String sku = skuIterator.next();
                        this.setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                        BriviBexLog.Debug(TAG, "consumePurchase: sku " + sku);
                        BriviBexLog.Debug(TAG, "consumePurchase: token " + purchase.getPurchaseToken());
                        if (this.mBriviBexPluginCallback != null && !IsVerifyBillingInGame) {
                            this.isPayUser = true;
                            this.mSharedPreferences.edit().putBoolean(payUserKey, true).apply();
                            UnityPlayer.currentActivity.runOnUiThread(() -> {
                                this.mBriviBexPluginCallback.onBuyItemResponse(true, sku);
                            });
                            if (this.mDataCollectController != null) {
                                Map<String,String> map = new HashMap<>();
                                map.put("sku", sku);
                                this.mDataCollectController.SendEvent("MLU_BuyItem", new JSONObject(map).toString());
                            }
                        }
                    }
                } else {
                    BriviBexLog.Debug(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                }

                BriviBexLog.Debug(TAG, "End consumption flow.");
            });
        }

    }

    /**
     * The SKU must be one InitGame registered, since its LiveData is dereferenced directly;
     * BuyItem checks this first. Without oldSkus the flow launches at once. With oldSkus, owned
     * subscriptions are queried and those holding any old SKU are collected without duplicates,
     * and only a single match launches, as a replacement that passes that purchase's token.
     */
    public void launchBillingFlow(Activity activity, String sku, String... oldSkus) {
        SkuDetails skuDetails = this.skuDetailsLiveDataMap.get(sku).getValue();
        if (skuDetails != null) {
            if (oldSkus != null && oldSkus.length > 0) {
                this.mBillingClient.queryPurchasesAsync("subs", (billingResult, purchaseList) -> {
                    List<Purchase> oldPurchases = new LinkedList<>();
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        BriviBexLog.Debug(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                    } else if (purchaseList != null) {
                        for (Purchase purchase : purchaseList) {
                            for (String oldSku : oldSkus) {
                                for (String purchaseSku : purchase.getSkus()) {
                                    if (purchaseSku.equals(oldSku) && !oldPurchases.contains(purchase)) {
                                        oldPurchases.add(purchase);
                                    }
                                }
                            }
                        }
                    }

                    BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                    flowParamsBuilder.setSkuDetails(skuDetails);
                    switch (oldPurchases.size()) {
                        case 0:
                            break;
                        case 1:
                            Purchase oldPurchase = oldPurchases.get(0);
                            flowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(oldPurchase.getPurchaseToken()).build());
                            BillingResult result = this.mBillingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                this.billingFlowInProcess.postValue(true);
                            } else {
                                BriviBexLog.Debug(TAG, "Billing failed: + " + result.getDebugMessage());
                            }
                            break;
                        default:
                            BriviBexLog.Debug(TAG, oldPurchases.size() + " subscriptions subscribed to. Upgrade not possible.");
                    }

                });
            } else {
                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                flowParamsBuilder.setSkuDetails(skuDetails);
                BillingResult result = this.mBillingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    this.billingFlowInProcess.postValue(true);
                } else {
                    BriviBexLog.Debug(TAG, "Billing failed: + " + result.getDebugMessage());
                }
            }
        } else {
            BriviBexLog.Debug(TAG, "SkuDetails not found for: " + sku);
        }

    }

    /**
     * Receives the final result of a billing flow. Cancellation, an item already owned, a null
     * list and other codes reach the game as failures with a reason, while developer errors are
     * only logged. An OK result with purchases goes to processPurchaseList without a known-SKU
     * list.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                if (this.mBriviBexPluginCallback != null) {
                    UnityPlayer.currentActivity.runOnUiThread(() -> {
                        this.mBriviBexPluginCallback.onBuyItemResponse(false, "user canceled");
                    });
                }
                BriviBexLog.Debug(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                BriviBexLog.Debug(TAG, "onPurchasesUpdated: The user already owns this item");
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    this.mBriviBexPluginCallback.onBuyItemResponse(false, "The user already owns this item");
                });
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                BriviBexLog.Debug(TAG, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                break;
            default:
                BriviBexLog.Debug(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    this.mBriviBexPluginCallback.onBuyItemResponse(false, billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                });
                break;
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    this.processPurchaseList(purchases, null);
                    return;
                }

                BriviBexLog.Debug(TAG, "Null Purchase List Returned from OK response!");
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    this.mBriviBexPluginCallback.onBuyItemResponse(false, "null purchase list");
                });
        }

        this.billingFlowInProcess.postValue(false);
    }

    /**
     * Checks the purchase's original JSON against Play's signature, using the key stored by
     * InitGame.
     */
    private boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), BASE_64_ENCODED_PUBLIC_KEY);
    }

    /**
     * Requests all three ad types; the interstitial and rewarded loaders skip themselves when an
     * ad is already held.
     */
    private void LoadAds() {
        this.LoadInterstitialAd();
        this.LoadRewardedAd();
        this.LoadBanner();
    }

    /**
     * Each call sends a new request, so the banner reloads whenever LoadAds runs, including after
     * a missed interstitial or rewarded show.
     */
    public void LoadBanner() {
        if (this.mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            this.mAdView.loadAd(adRequest);
        }

    }

    /**
     * Holds at most one interstitial: a new load starts only when none is held, and the ad is
     * cleared when it is dismissed or fails to show. The mediation adapter name is captured at
     * load time and attached to the close callback and to both events.
     */
    public void LoadInterstitialAd() {
        BriviBexLog.Debug(TAG, "LoadInterstitialAd: " + AdMobInterstitialId);
        if (!this.isInitGame) {
            BriviBexLog.Debug(TAG, "Please initGame");
        } else if (this.mInterstitialAd != null) {
            BriviBexLog.Debug(TAG, "the interstitial ad was ready yet");
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, AdMobInterstitialId, adRequest, new InterstitialAdLoadCallback() {
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    String mediationAdapter = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                    BriviBexLog.Debug(TAG, "InterstitialAd AdLoaded: " + mediationAdapter);
                    mInterstitialAd = interstitialAd;
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        public void onAdDismissedFullScreenContent() {
                            mInterstitialAd = null;
                            BriviBexLog.Debug(TAG, "The InterstitialAd was dismissed.");
                            if (mBriviBexPluginCallback != null) {
                                UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onInterstitialAdClosed(mediationAdapter));
                            }
                            if (mDataCollectController != null) {
                                Map<String,String> map = new HashMap<>();
                                map.put("showTime", showInterstitialAdTime);
                                map.put("adPosition", interstitialAdPosition);
                                map.put("mediationAdapter", mediationAdapter);
                                mDataCollectController.SendEvent("MLU_InterstitialAdClosed", new JSONObject(map).toString());
                            }
                            // Reloading right after dismissal gets the next interstitial ready;
                            // after a failed show no reload happens here, and the next
                            // ShowInterstitial starts one.
                            LoadInterstitialAd();
                        }

                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            mInterstitialAd = null;
                            BriviBexLog.Debug(TAG, "The InterstitialAd failed to show.");
                        }

                        public void onAdShowedFullScreenContent() {
                            BriviBexLog.Debug(TAG, "The InterstitialAd was shown.");
                            if (mDataCollectController != null) {
                                // The show time is stamped only when the collector exists, because
                                // only the collector's close event reads it.
                                showInterstitialAdTime = BriviBexUtils.GetCurrentTime();
                                Map<String,String> map = new HashMap<>();
                                map.put("adPosition", interstitialAdPosition);
                                map.put("mediationAdapter", mediationAdapter);
                                mDataCollectController.SendEvent("MLU_InterstitialAdShowed", new JSONObject(map).toString());
                            }
                            
                        }
                    });
                }

                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    BriviBexLog.Debug(TAG, loadAdError.getMessage());
                    mInterstitialAd = null;
                }
            });
        }
    }

    /**
     * Follows the interstitial pattern plus a loading flag, so repeated calls while a load is
     * pending do nothing.
     */
    private void LoadRewardedAd() {
        BriviBexLog.Debug(TAG, "LoadRewardedAd:" + AdMobRewardedId);
        if (!this.isInitGame) {
            BriviBexLog.Debug(TAG, "Please initGame");
        } else if (this.mRewardedAd != null) {
            BriviBexLog.Debug(TAG, "the reward ad was ready yet");
        } else if (isLoadingRewardAd) {
            BriviBexLog.Debug(TAG, "the reward ad is loading");
        } else {
            isLoadingRewardAd = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, AdMobRewardedId, adRequest, new RewardedAdLoadCallback() {
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    BriviBexLog.Debug(TAG, loadAdError.getMessage());
                    mRewardedAd = null;
                    isLoadingRewardAd = false;
                }

                public void onAdLoaded(RewardedAd rewardedAd) {
                    mRewardedAd = rewardedAd;
                    String mediationAdapter = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                    BriviBexLog.Debug(TAG, "RewardedAd AdLoaded: " + mediationAdapter);
                    isLoadingRewardAd = false;
                    mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        public void onAdShowedFullScreenContent() {
                            BriviBexLog.Debug(TAG, "RewardedAd onAdShowedFullScreenContent");
                            if (mDataCollectController != null) {
                                showRewardedAdTime = BriviBexUtils.GetCurrentTime();
                                Map<String,String> map = new HashMap<>();
                                map.put("adPosition", rewardedAdPosition);
                                map.put("mediationAdapter", mediationAdapter);
                                mDataCollectController.SendEvent("MLU_ShowRewardedAdShowed", new JSONObject(map).toString());
                            }
                        }

                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            BriviBexLog.Debug(TAG, "RewardedAd onAdFailedToShowFullScreenContent");
                            mRewardedAd = null;
                        }

                        public void onAdDismissedFullScreenContent() {
                            mRewardedAd = null;
                            BriviBexLog.Debug(TAG, "RewardedAd onAdDismissedFullScreenContent");
                            if (mBriviBexPluginCallback != null) {
                                // getReward is true here only if the earned-reward listener ran
                                // during this show; it goes to the game together with the adapter
                                // name.
                                UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onRewardedAdClosed(getReward, mediationAdapter));
                            }

                            if (mDataCollectController != null) {
                                Map<String,Object> map = new HashMap<>();
                                map.put("getReward", getReward);
                                map.put("showTime", showRewardedAdTime);
                                map.put("adPosition", rewardedAdPosition);
                                map.put("mediationAdapter", mediationAdapter);
                                mDataCollectController.SendEvent("MLU_RewardedAdClosed", new JSONObject(map).toString());
                            }

                            // Loading again right after dismissal gets the next rewarded ad ready;
                            // a failed show clears the ad without reloading.
                            LoadRewardedAd();
                        }
                    });
                }
            });
        }
    }

    /**
     * The splash drawable is looked up by resource name. getIdentifier returns 0 when it does not
     * exist, and a background resource of 0 means no background. On KitKat and later the view is
     * sized to the full display, system bars included.
     */
    private void ShowSplash() {
        mSplashView = new ImageView(this);
        int resId = getResources().getIdentifier("splash", "drawable", getPackageName());
        mSplashView.setBackgroundResource(resId);
        mSplashView.setScaleType(ImageView.ScaleType.CENTER);
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(screenSize);
        } else {
            display.getSize(screenSize);
        }
        BriviBexLog.Debug(TAG, "ShowSplash RealSize:" + screenSize);
        this.mUnityPlayer.addView(mSplashView, screenSize.x, screenSize.y);
    }

    /**
     * The null check runs on the calling thread, and the removal is posted to the UI thread
     * because views may only be changed there.
     */
    public void HideSplash() {
        BriviBexLog.Debug(TAG, "HideSplash");
        if (this.mSplashView == null) {
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            mUnityPlayer.removeView(mSplashView);
            this.mSplashView = null;
        });
    }

    // init
    public void InitGame(String[] autoConsumeSkus, String[] subscriptionSkus, String InterstitialId, String RewardedId, String BannerId, String PhoneNumber, String AnalyticsKey, String publicKey, String appid, BriviBexPluginCallback callback) {
        // Runs on the UI thread in a fixed order: isInitGame is set before InitAds and InitBilling
        // check it, the collector exists before HouseAdsController receives it, the SKU LiveData
        // exist before billing setup queries them, and the IDs and callback are stored before any
        // load starts. The game then gets onInitOver, and 250 ms later the splash is removed and a
        // resume event is sent.
        this.runOnUiThread(() -> {
            BriviBexLog.Debug(TAG, "InitGame");
            this.isInitGame = true;
            // An app id containing "test" turns on debug mode for the whole process.
            if (!TextUtils.isEmpty(appid) && appid.contains("test")) {
                isDebug = true;
            }
            if (isDataCollect) {
                this.mDataCollectController = new DataCollectController(UnityPlayer.currentActivity, appid, appid, AnalyticsKey, this.mAndroidId, this.mVersionCode + "");
            }
            // The controller receives the collector even when it is null; the no-fill events in
            // the show methods read it back through the controller.
            this.mHouseAdsController = new HouseAdsController(UnityPlayer.currentActivity, mDataCollectController, callback);
            this.mFullAdDialog = new FullHouseAdDialog(UnityPlayer.currentActivity, this.mHouseAdsController);
            this.mExitAdDialog = new ExitAdDialog(UnityPlayer.currentActivity, this.mHouseAdsController);
            // These fixed-size views replace the initial empty lists before the LiveData maps are
            // built from them and before billing setup queries their details.
            mAutoConsumeSkus = Arrays.asList(autoConsumeSkus);
            mSubscriptionSKUs = Arrays.asList(subscriptionSkus);
            this.addSkuLiveData(mAutoConsumeSkus);
            this.addSkuLiveData(mSubscriptionSKUs);
            // setValue is allowed here because this block runs on the UI thread.
            this.billingFlowInProcess.setValue(false);
            this.BASE_64_ENCODED_PUBLIC_KEY = publicKey;
            this.AdMobInterstitialId = InterstitialId;
            this.AdMobRewardedId = RewardedId;
            this.AdBannerId = BannerId;
            this.mBriviBexPluginCallback = callback;
            this.InitAds();
            this.InitBilling();
            if (this.mDataCollectController != null) {
                this.mDataCollectController.SendEvent("MLU_Start");
            }

            UnityPlayer.currentActivity.runOnUiThread(() -> {
                this.mBriviBexPluginCallback.onInitOver();
            });
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    BriviBexActivity.this.HideSplash();
                    if (BriviBexActivity.this.mDataCollectController != null) {
                        BriviBexActivity.this.resumeTime = BriviBexUtils.GetCurrentTime();
                        BriviBexActivity.this.mDataCollectController.SendEvent("MLU_Resume");
                    }

                }
            }, 250L);
        });
    }

    // buy item
    public void BuyItem(String sku) {
        BriviBexLog.Debug(TAG, "BuyItem: " + sku);
        // Everything runs on the UI thread and needs the billing client that InitGame builds. A
        // client that is not ready reports failure and is rebuilt through InitBilling, so the game
        // has to call BuyItem again once connected. Missing details, for an unknown SKU or before
        // details arrive, fail with "the product was not found".
        UnityPlayer.currentActivity.runOnUiThread(
                () -> {
                    if (mBillingClient.isReady()) {
                        SkuDetails details = null;
                        MutableLiveData<SkuDetails> data = skuDetailsLiveDataMap.get(sku);
                        if (data != null) {
                            details = data.getValue();
                        }

                        if (details == null) {
                            mBriviBexPluginCallback.onBuyItemResponse(false, "the product was not found");
                        } else {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                            if (flowParams == null) {
                                return;
                            }

                            // No old SKUs are passed, so this is a plain purchase, not a
                            // subscription replacement.
                            this.launchBillingFlow(this, sku);
                        }
                    } else {
                        mBriviBexPluginCallback.onBuyItemResponse(false, "service unavailable on device");
                        InitBilling();
                    }
                }
        );
    }

    /**
     * The game calls this after checking a purchase it received through onPurchasedItemResponse.
     * It consumes the held purchase and clears the field, and does nothing when no purchase is
     * held.
     */
    public void AfterBuyItem(String item) {
        if (this.purchasingItem != null) {
            this.consumePurchase(this.purchasingItem);
        }
        this.purchasingItem = null;
    }

    // interstitial ad
    public boolean IsInterstitialLoaded() {
        // True from a successful interstitial load until that ad is dismissed or fails to show.
        return mInterstitialAd != null;
    }

    public void ShowInterstitial(String adPosition) {
        BriviBexLog.Debug(TAG, "ShowInterstitial:" + adPosition);
        // The position is stored before showing, so the shown and closed events carry it. Without
        // an ad, a no-fill event goes out through the house-ad controller's collector and all ads
        // reload. InitGame must have run, because the controller is dereferenced.
        runOnUiThread(() -> {
            if (mInterstitialAd != null) {
                this.interstitialAdPosition = adPosition;
                mInterstitialAd.show(this);
            } else {
                if (mHouseAdsController.mDataCollectController != null) {
                    Map<String,String> map = new HashMap<>();
                    map.put("adPosition", adPosition);
                    map.put("adType", "interstitial");
                    mHouseAdsController.mDataCollectController.SendEvent("MLU_NoAdsFill", new JSONObject(map).toString());
                }
                BriviBexLog.Debug(TAG, "The interstitial ad wasn't ready yet.");
                LoadAds();
            }
        });

    }

    public void ShowBannerAd(String adPosition) {
        // Only visibility changes; the banner view and its loaded ad stay in place while hidden,
        // and the position is only logged.
        BriviBexLog.Debug(TAG, "ShowBannerAd:" + adPosition);
        runOnUiThread(() -> {
            if (this.mAdView != null) {
                this.mAdView.setVisibility(View.VISIBLE);
            } else {
                BriviBexLog.Debug(TAG, "The banner adView ad wasn't ready yet.");
            }
        });
    }

    public void HideBannerAd(String adPosition) {
        BriviBexLog.Debug(TAG, "HideBannerAd:" + adPosition);
        runOnUiThread(() -> {
            if (this.mAdView != null) {
                this.mAdView.setVisibility(View.GONE);
            }
        });
    }

    // HouseAd
    public boolean IsFullHouseAdLoaded() {
        // Delegates to the full-screen house-ad dialog, which InitGame builds.
        return this.mFullAdDialog.isHaveAd();
    }

    public void ShowFullHouseAd(String adPosition) {
        BriviBexLog.Debug(TAG, "ShowFullHouseAd:" + adPosition);
        runOnUiThread(() -> {
            // The position is passed to the dialog before showing; without a house ad a no-fill
            // event is sent instead, with adType "fullHouseAd".
            if (this.mFullAdDialog.isHaveAd()) {
                this.mFullAdDialog.setAdPos(adPosition);
                this.mFullAdDialog.show();
            } else {
                if (mHouseAdsController.mDataCollectController != null) {
                    Map<String,String> map = new HashMap<>();
                    map.put("adPosition", adPosition);
                    map.put("adType", "fullHouseAd");
                    mHouseAdsController.mDataCollectController.SendEvent("MLU_NoAdsFill", new JSONObject(map).toString());
                }
                BriviBexLog.Debug(TAG, "No Ads");
            }

        });
    }


    // rewarded video

    public boolean IsRewardedVideoLoaded() {
        // True from a successful rewarded load until that ad is dismissed or fails to show.
        return mRewardedAd != null;
    }

    public void ShowRewardedVideo(String adPosition) {
        BriviBexLog.Debug(TAG, "ShowRewardedVideo: " + adPosition);
        // Without a loaded ad, all ads reload and a no-fill event is sent; InitGame must have run,
        // because the house-ad controller is dereferenced.
        runOnUiThread(() -> {
            if (mRewardedAd == null) {
                BriviBexLog.Debug(TAG, "The rewarded ad wasn't ready yet.");
                LoadAds();
                if (mHouseAdsController.mDataCollectController != null) {
                    Map<String,String> map = new HashMap<>();
                    map.put("adPosition", adPosition);
                    map.put("adType", "rewardedVideo");
                    mHouseAdsController.mDataCollectController.SendEvent("MLU_NoAdsFill", new JSONObject(map).toString());
                }

            } else {
                // Resetting before each show makes a dismissal without an earned reward report
                // false instead of the previous show's value.
                getReward = false;
                rewardedAdPosition = adPosition;
                mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        BriviBexLog.Debug(TAG, "The user earned the reward.");
                        getReward = true;
                    }
                });
            }
        });

    }

    public void LoadAllAds() {
        // Posts LoadAds to the UI thread, so the game can call it from any thread.
        runOnUiThread(() -> {
            LoadAds();
        });
    }

    public void ShowExitAd() {
        BriviBexLog.Debug(TAG, "ShowExitAd");
        runOnUiThread(() -> {
            // Calling this while the exit dialog is showing dismisses it, so back-button handling
            // in the game can toggle it.
            if (this.mExitAdDialog.isShowing()) {
                this.mExitAdDialog.dismiss();
            } else {
                this.mExitAdDialog.show();
            }
        });

    }

    // UMENG
    public void UMEvent(String eventId) {
        // Each UMEvent overload sends the same event to Umeng and, when the collector exists, to
        // the collector as well; the map overload gives the collector the map as a JSON string.
        BriviBexLog.Debug(TAG, "UMEvent 1: " + eventId);
        runOnUiThread(() -> {
            MobclickAgent.onEvent(this, eventId);
            if (mDataCollectController != null) {
                mDataCollectController.SendEvent(eventId);
            }
        });
    }

    public void UMEvent(String eventId, String parameter) {
        BriviBexLog.Debug(TAG, "UMEvent 2: " + eventId);
        runOnUiThread(() -> {
            MobclickAgent.onEvent(this, eventId, parameter);
            if (mDataCollectController != null) {
                mDataCollectController.SendEvent(eventId,parameter);
            }
        });
    }

    public void UMEvent(String eventId, Map<String, String> param) {
        BriviBexLog.Debug(TAG, "UMEvent 3: " + eventId);
        runOnUiThread(() -> {
            MobclickAgent.onEvent(this, eventId, param);
            if (mDataCollectController != null) {
                mDataCollectController.SendEvent(eventId,new JSONObject(param).toString());
            }
        });
    }

    public void UMStartLevel(String level) {
        BriviBexLog.Debug(TAG, "UMStartLevel: " + level);
        runOnUiThread(() -> {
            // Stamps startLevelTime, which the later finish and fail events carry; a finish
            // without a start carries an empty string.
            UMGameAgent.startLevel(level);
            if (mDataCollectController != null) {
                startLevelTime = BriviBexUtils.GetCurrentTime();
                Map<String,String> map = new HashMap<>();
                map.put("level", level);
                mDataCollectController.SendEvent("MLU_StartLevel", new JSONObject(map).toString());
            }
        });

    }

    public void UMFinishLevel(String level) {
        BriviBexLog.Debug(TAG, "UMFinishLevel: " + level);
        runOnUiThread(() -> {
            UMGameAgent.finishLevel(level);
            if (mDataCollectController != null) {
                Map<String,String> map = new HashMap<>();
                map.put("level", level);
                map.put("startLevelTime", startLevelTime);
                mDataCollectController.SendEvent("MLU_FinishLevel", new JSONObject(map).toString());
            }
        });
    }

    public void UMFailLevel(String level) {
        BriviBexLog.Debug(TAG, "level: " + level);
        runOnUiThread(() -> {
            UMGameAgent.failLevel(level);
            if (mDataCollectController != null) {
                Map<String,String> map = new HashMap<>();
                map.put("level", level);
                map.put("startLevelTime", startLevelTime);
                mDataCollectController.SendEvent("MLU_FailLevel", new JSONObject(map).toString());
            }
        });

    }

    public void LevelUp(int level, String character) {
        BriviBexLog.Debug(TAG, "level: " + level);
        // LevelUp and the two virtual-currency methods report only to the collector, not to Umeng.
        runOnUiThread(() -> {
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("level", level);
                map.put("character", character);
                mDataCollectController.SendEvent("MLU_LevelUp", new JSONObject(map).toString());
            }
        });

    }

    public void EarnVirtualCurrency(String currencyName, int currencyAmount) {
        BriviBexLog.Debug(TAG, "EarnVirtualCurrency: " + currencyAmount);
        runOnUiThread(() -> {
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("value", currencyAmount);
                map.put("currencyName", currencyName);
                mDataCollectController.SendEvent("MLU_EarnVirtualCurrency", new JSONObject(map).toString());
            }
        });

    }

    public void SpendVirtualCurrency(String itemName, String currencyName, int currencyAmount) {
        BriviBexLog.Debug(TAG, "SpendVirtualCurrency: " + currencyAmount);
        runOnUiThread(() -> {
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("value", currencyAmount);
                map.put("currencyName", currencyName);
                map.put("itemName", itemName);
                mDataCollectController.SendEvent("MLU_SpendVirtualCurrency", new JSONObject(map).toString());
            }
        });

    }

    public void FirebaseLogEvent(String name, String value) {
        BriviBexLog.Debug(TAG, "FirebaseLogEvent: " + name);
        runOnUiThread(() -> {});
    }

    public void UMPay(double money, double coin, int source){
        BriviBexLog.Debug(TAG, "level: " + money);
        // Both UMPay overloads report to Umeng and send the collector a "UM_Pay" event whose
        // fields follow the overload's arguments.
        runOnUiThread(() -> {
            UMGameAgent.pay(money, coin, source);
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("money", money);
                map.put("coin", coin);
                map.put("source", source);
                mDataCollectController.SendEvent("UM_Pay", new JSONObject(map).toString());
            }
        });
    }

    public void UMPay(double money, String item, int number, double price, int source){
        BriviBexLog.Debug(TAG, "level: " + money);
        runOnUiThread(() -> {
            UMGameAgent.pay(money, item, number, price, source);
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("money", money);
                map.put("item", item);
                map.put("number", number);
                map.put("price", price);
                map.put("source", source);
                mDataCollectController.SendEvent("UM_Pay", new JSONObject(map).toString());
            }
        });

    }

    public void UMUse(String item, int number, double price) {
        runOnUiThread(() -> {
            UMGameAgent.use(item, number, price);
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("item", item);
                map.put("number", number);
                map.put("price", price);
                mDataCollectController.SendEvent("UM_Use", new JSONObject(map).toString());
            }
        });
    }

    public void UMBonus(double coin, int source) {
        runOnUiThread(() -> {
            // Both UMBonus overloads send the source under the key "trigger" rather than "source".
            UMGameAgent.bonus(coin, source);
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("coin", coin);
                map.put("trigger", source);
                mDataCollectController.SendEvent("UM_Bonus", new JSONObject(map).toString());
            }
        });
    }

    public void UMBonus(String item, int number, double price, int source) {
        runOnUiThread(() -> {
            UMGameAgent.bonus(item, number, price, source);
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("item", item);
                map.put("num", number);
                map.put("price", price);
                map.put("trigger", source);
                mDataCollectController.SendEvent("UM_Bonus", new JSONObject(map).toString());
            }
        });
    }

    public void UMBuyItem(String name, int number, double price) {
        runOnUiThread(() -> {
            UMGameAgent.buy(name, number, price);
            if (mDataCollectController != null) {
                Map<String,Object> map = new HashMap<>();
                map.put("item", name);
                map.put("number", number);
                map.put("price", price);
                mDataCollectController.SendEvent("UM_BuyItem", new JSONObject(map).toString());
            }
        });
    }

    public void RateUs() {
        BriviBexLog.Debug(TAG, "RateUs");
        // Opens the store details page for this package through a market URI. If no app handles
        // it, startActivity throws, a toast appears and the flag stays unset; the flag is stored
        // only after a successful start.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse("market://details?id=" + UnityPlayer.currentActivity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityPlayer.currentActivity.startActivity(intent);
                this.isRateUs = true;
                this.mSharedPreferences.edit().putBoolean(rateUsKey, true).apply();
                if (this.mDataCollectController != null) {
                    this.mDataCollectController.SendEvent("MLU_RateUs");
                }
            } catch (Exception e) {
                Toast.makeText(UnityPlayer.currentActivity, "Market Not Found", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        });
    }

    public void MoreGame() {
        BriviBexLog.Debug(TAG, "MoreGame");
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // Does nothing before InitGame, because the house-ad controller is created there.
            if (this.mHouseAdsController != null) {
                this.mHouseAdsController.ClickMoreGame();
            }
        });
    }

    public boolean JoinQQGroup(String key) {
        // Appends the key to a fixed deep-link URI and returns whether an app accepted it;
        // startActivity throws when no app can handle the intent, and that gives false.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));

        try {
            this.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void SendMail(String email, String subject, String message) {
        // SENDTO with a mailto URI limits the chooser to apps that handle that scheme; unlike
        // JoinQQGroup this call has no catch, so a failure propagates to the caller.
        String uriText = "mailto:" + email;
        Uri uri = Uri.parse(uriText);
        Intent intent = new Intent("android.intent.action.SENDTO", uri);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", message);
        this.startActivity(Intent.createChooser(intent, "Sending mail..."));
    }

    // FCM
    public void GetFCMRegistrationToken() {
        BriviBexLog.Debug(TAG, "GetFCMRegistrationToken");
    }

    public void FCMRegistrationToken() {
        BriviBexLog.Debug(TAG, "get FCMRegistrationToken");
    }

    public void FCMSubscribing(final String topic) {
        BriviBexLog.Debug(TAG, "FCMSubscribing to " + topic);
    }

    public void FCMUnSubscribing(final String topic) {
        BriviBexLog.Debug(TAG, "FCMUnSubscribing to " + topic);
    }

    // Local Notification
    public void CreateLocalNotification(int delay, String msgTitle, boolean playVibration, boolean playLed, String message, int id) {
        BriviBexLog.Debug(TAG, "CreateLocalNotification message:" + message + " delay:" + delay + " id:" + id);
        // The delay and id go unchanged to the facade, together with this activity's class name as
        // a string.
        LocalNotificationFacade.createLocalNotification(UnityPlayer.currentActivity, "com.brivibex.library.BriviBexActivity", delay, msgTitle, playVibration, playLed, message, id);
    }

    public void CancelNotifications()
    {
        BriviBexLog.Debug(TAG, "CancelNotifications");
        // Delegates to the facade, which onCreate initialised.
        LocalNotificationFacade.cancelNotifications(UnityPlayer.currentActivity);
    }

    public boolean IsPayUser()
    {
        // Becomes true after any consume or acknowledgement reported to the game as a success, and
        // stays true across launches.
        return this.isPayUser;
    }

    public boolean IsRateUs()
    {
        // Becomes true once RateUs has opened the store page, and stays true across launches.
        return this.isRateUs;
    }

    /**
     * States tracked per SKU: consuming sends a consumable back to unpurchased, and acknowledging
     * moves a non-consumable or subscription to purchased and acknowledged.
     */
    private static enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;

    }
}
