/*
 * Tests the activity's non-billing work as the game sees it: the splash over the Unity view,
 * InitGame loading ads and connecting billing, interstitial, rewarded and banner ads, analytics
 * reaching the collector, lifecycle events, back press, and the intents started for the rate page,
 * developer page, group link and mail. Each test starts the activity through GameTest's start or
 * startGame, runs the main looper with idle or idleFor, and checks the callback record or the
 * intents Robolectric recorded. Work on other threads is waited for with await and awaitEvent.
 */
package com.brivibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivibex.library.localnotification.LocalNotificationFacade;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameJobsTest extends GameTest {

    /**
     * The splash is present while the Unity view's only child is an ImageView; once hidden, the
     * view has no children.
     */
    private static boolean hasSplash(ViewGroup unityView) {
        return unityView.getChildCount() == 1 && unityView.getChildAt(0) instanceof ImageView;
    }

    private static UnityPlayer unityView(BriviBexActivity game) {
        // Without banner mode the Unity view is the content view's first child; in banner mode it
        // sits inside a RelativeLayout, which the banner test reads itself.
        return (UnityPlayer) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsSplashReadsStoredFlagsAndMakesTheChannel() {
        // Written before start(), so the activity must read them while starting; commit writes
        // synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_file_key", 0).edit()
                .putBoolean("pay_user_key", true).putBoolean("rate_us_key", true).commit();
        BriviBexActivity game = start();
        assertTrue(hasSplash(unityView(game)));
        assertTrue(game.IsPayUser());
        assertTrue(game.IsRateUs());
        assertNotNull(game.getSystemService(NotificationManager.class).getNotificationChannel(LocalNotificationFacade.CHANNEL_ID));
    }

    @Test
    public void initGameLoadsAdsConnectsBillingAndHidesTheSplashLater() {
        // GameTest's reset leaves the store with no products, so no price list arrives and
        // onInitOver is the only call.
        BriviBexActivity game = startGame("key");
        assertEquals(List.of("onInitOver"), calls);
        assertTrue(game.IsInterstitialLoaded());
        assertTrue(game.IsRewardedVideoLoaded());
        // The splash is still there right after InitGame and gone after 250 ms of looper time, so
        // its removal is a delayed post due within that time.
        assertTrue(hasSplash(unityView(game)));
        idleFor(250);
        assertEquals(0, unityView(game).getChildCount());
        game.BuyItem("coins_100");
        idle();
        // Index 1 because index 0 is onInitOver; with no products in the store the buy is answered
        // as not found.
        assertEquals("onBuyItemResponse false the product was not found", calls.get(1));
    }

    @Test
    public void interstitialShowsClosesAndReloads() {
        BriviBexActivity game = startGame("key");
        game.ShowInterstitial("level_end");
        idle();
        // The closed callback carries the adapter name, here StandInAdapter, and the interstitial
        // is loaded again after closing.
        assertTrue(calls.contains("onInterstitialAdClosed StandInAdapter"));
        assertTrue(game.IsInterstitialLoaded());
    }

    @Test
    public void adsThatAreNotReadyReportNoFillAndLoadAgain() throws Exception {
        BriviBexActivity.isDataCollect = true;
        BriviBexActivity game = start();
        // Empty ad unit ids, so nothing loads; with data collection on, failed shows are posted as
        // MLU_NoAdsFill events naming the ad kind.
        game.InitGame(new String[0], new String[0], "", "", "", "", "app-key", "key", server.url() + "collect", callback);
        idle();
        assertFalse(game.IsInterstitialLoaded());
        game.ShowInterstitial("level_end");
        game.ShowRewardedVideo("bonus");
        idle();
        awaitEvent(game, "MLU_NoAdsFill", "interstitial");
        awaitEvent(game, "MLU_NoAdsFill", "rewardedVideo");
        // No closed callbacks: a show with no ad loaded is reported only to the collector.
        assertEquals(List.of("onInitOver"), calls);
        // Reloading with the same empty ids still leaves the interstitial unloaded.
        game.LoadAllAds();
        game.LoadInterstitialAd();
        idle();
        assertFalse(game.IsInterstitialLoaded());
    }

    @Test
    public void rewardedVideoReportsTheEarnedReward() {
        BriviBexActivity game = startGame("key");
        game.ShowRewardedVideo("double_coins");
        idle();
        // true says the reward was earned before the video closed.
        assertTrue(calls.contains("onRewardedAdClosed true StandInAdapter"));
        assertTrue(game.IsRewardedVideoLoaded());
    }

    @Test
    public void bannerModeHoldsTheGameAndTheBannerThatShowsAndHides() {
        // Set before start(), as the layout holding the banner is built while the activity is
        // created.
        BriviBexActivity.showBannerAd = true;
        BriviBexActivity game = startGame("key");
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
        // The banner sits in a container that is the layout's second child, and starts hidden.
        AdView banner = (AdView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());
        game.ShowBannerAd("bottom");
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        game.HideBannerAd("bottom");
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        game.LoadBanner();
        idle();
    }

    @Test
    public void analyticsCallsReachTheCollector() throws Exception {
        BriviBexActivity.isDataCollect = true;
        BriviBexActivity game = startGame("key");
        Map<String, String> param = new HashMap<>();
        param.put("k", "v");
        game.UMEvent("e1");
        game.UMEvent("e2", "label");
        game.UMEvent("e3", param);
        game.UMStartLevel("1");
        game.UMFinishLevel("1");
        game.UMFailLevel("2");
        game.LevelUp(3, "hero");
        game.EarnVirtualCurrency("gold", 5);
        game.SpendVirtualCurrency("sword", "gold", 4);
        game.UMPay(1.0, 10.0, 1);
        game.UMPay(1.0, "gem", 2, 0.5, 1);
        game.UMUse("gem", 1, 0.5);
        game.UMBonus(3.0, 1);
        game.UMBonus("gem", 1, 0.5, 1);
        game.UMBuyItem("sword", 1, 2.0);
        idle();
        // No call in this test sends MLU_Start, so the library sends it itself while starting.
        List<String> ids = Arrays.asList("MLU_Start", "e1", "e2", "e3", "MLU_StartLevel", "MLU_FinishLevel",
                "MLU_FailLevel", "MLU_LevelUp", "MLU_EarnVirtualCurrency", "MLU_SpendVirtualCurrency", "UM_Pay",
                "UM_Use", "UM_Bonus", "UM_BuyItem");
        for (String id : ids) {
            // Matching the quoted eventId field makes a short id such as e1 count only as a whole
            // id, not as part of another text.
            awaitEvent(game, "\"eventId\":\"" + id + "\"");
        }
        // The two overloads of UMPay and of UMBonus are told apart by coin or item in the posted
        // event.
        awaitEvent(game, "UM_Pay", "coin");
        awaitEvent(game, "UM_Pay", "item");
        awaitEvent(game, "UM_Bonus", "coin");
        awaitEvent(game, "UM_Bonus", "item");
        awaitEvent(game, "\"eventId\":\"e2\"", "\"label\":\"label\"");
    }

    @Test
    public void lifecycleSendsResumeAndPauseAndClosesBillingOnDestroy() throws Exception {
        BriviBexActivity.isDataCollect = true;
        BriviBexActivity game = startGame("key");
        // A pause then resume sends MLU_Pause, carrying resumeTime, and MLU_Resume.
        controller.pause().resume();
        awaitEvent(game, "MLU_Pause", "resumeTime");
        awaitEvent(game, "MLU_Resume");
        // Destroy closes billing, so a later buy is answered as service unavailable.
        controller.pause().stop().destroy();
        game.BuyItem("coins_100");
        idle();
        assertTrue(calls.contains("onBuyItemResponse false service unavailable on device"));
    }

    @Test
    public void backPressFinishesTheActivityWhenChartboostHasNothingOpen() {
        BriviBexActivity game = start();
        game.onBackPressed();
        // With nothing else open, a back press ends in finish.
        assertTrue(game.isFinishing());
    }

    @Test
    public void rateUsOpensTheStorePageAndIsStored() {
        BriviBexActivity game = startGame("key");
        assertFalse(game.IsRateUs());
        game.RateUs();
        idle();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=" + game.getPackageName(), store.getDataString());
        assertTrue(game.IsRateUs());
        assertTrue(start().IsRateUs());
    }

    @Test
    public void moreGameOpensTheDeveloperPageFromTheConfig() throws Exception {
        BriviBexActivity game = startGame("key");
        // The developer page address is only known after background work, so MoreGame is retried
        // until it starts an intent with that address.
        await(() -> {
            game.MoreGame();
            idle();
            Intent page = shadowOf(game).getNextStartedActivity();
            return page != null && page.getDataString().equals("https://play.google.com/store/apps/dev?id=BriviBex+Demo");
        });
    }

    @Test
    public void joinQQGroupAnswersWhetherSomethingHandlesTheLink() {
        BriviBexActivity game = start();
        // With checkActivities on, an intent nothing resolves is not handled, and JoinQQGroup
        // returns false until a matching activity is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(game.JoinQQGroup("k"));
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.Join");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("mqqopensdkapi");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(qq);
        // Registers an activity that handles VIEW on the mqqopensdkapi scheme with the DEFAULT
        // category; the same call then returns true.
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(qq, filter);
        assertTrue(game.JoinQQGroup("k"));
    }

    @Test
    public void sendMailOffersAChooserForTheMail() {
        BriviBexActivity game = start();
        game.SendMail("a@b.c", "Hi", "Text");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // SendMail starts a chooser; the mail intent is its EXTRA_INTENT, with a mailto: address
        // and the subject extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:a@b.c", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void hideSplashRemovesTheSplash() {
        BriviBexActivity game = start();
        // Unlike InitGame's delayed removal, HideSplash's removal runs on the next looper idle.
        game.HideSplash();
        idle();
        assertEquals(0, unityView(game).getChildCount());
    }
}
