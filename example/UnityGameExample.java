/*
 * Drives the library through one whole game session inside Robolectric. A StandInServer serves the
 * house-ad files from stubs/houseads and takes the analytics posts. The activity is built and
 * InitGame is called, then ads, dialogs, analytics, a purchase, a local notification and the rate
 * page are used in turn. After each step, idle sleeps the real thread so background work can go
 * on, then advances the paused main looper so posted callbacks run before the next print.
 */
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.BriviBexPluginCallback;
import com.brivibex.library.R;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.localnotification.QueuedWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Plays the game's part: starts BriviBexActivity as Android starts a Unity game's main activity,
 * calls the library as the game's scripts do, and prints what comes back.
 * Run it with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class UnityGameExample {
    /**
     * Prints each answer as "[game] name args", so the console shows the order in which the
     * library answered; arrays go through Arrays.toString so their items are readable.
     */
    private static final BriviBexPluginCallback printer = new BriviBexPluginCallback() {
        public void onInitOver() { System.out.println("[game] onInitOver"); }
        public void onInterstitialAdClosed(String adName) { System.out.println("[game] onInterstitialAdClosed " + adName); }
        public void onRewardedAdClosed(boolean isSuccess, String adName) { System.out.println("[game] onRewardedAdClosed " + isSuccess + " " + adName); }
        public void onBuyItemResponse(boolean isSuccess, String sku) { System.out.println("[game] onBuyItemResponse " + isSuccess + " " + sku); }
        public void onPurchasedItemResponse(String details, String data) { System.out.println("[game] onPurchasedItemResponse " + details + " " + data); }
        public void onSubsItemStateUpdate(boolean subsPurchased, long subsExpireTimes) { System.out.println("[game] onSubsItemStateUpdate " + subsPurchased + " " + subsExpireTimes); }
        public void onSkuDetailsResponse(String[] itemSkus, String[] skuDetails) { System.out.println("[game] onSkuDetailsResponse " + Arrays.toString(itemSkus) + " " + Arrays.toString(skuDetails)); }
        public void OnExitAdClosed() { System.out.println("[game] OnExitAdClosed"); }
    };

    @Test
    public void playTheGame() throws Exception {
        // Sends android.util.Log output to standard out, so BriviBexLog's debug lines, switched on
        // below, appear beside the "[game]" lines.
        ShadowLog.stream = System.out;
        try (StandInServer server = new StandInServer(new File("stubs/houseads"))) {
            // The config and images are fetched from the local server; these statics must be set
            // before the activity is built.
            HouseAdsController.AdConfigUrl = server.url() + "AdConfig.json";
            HouseAdsController.baseAdImageUrl = server.url();
            // isDataCollect makes the library post events to the collect URL given to InitGame;
            // isDebug turns on BriviBexLog output.
            BriviBexActivity.isDataCollect = true;
            BriviBexActivity.isDebug = true;

            // The device's id, where Robolectric's settings keep it for Settings.System readers.
            Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "example-device");
            BriviBexActivity game = Robolectric.buildActivity(BriviBexActivity.class).setup().get();
            // The first array holds the in-app products and the second the subscriptions; the
            // last-but-one argument is the collector address, and printer gets every answer.
            game.InitGame(new String[]{"coins_100", "coins_500"}, new String[]{"vip_month"},
                    "interstitial-unit", "rewarded-unit", "banner-unit", "", "example-app-key",
                    "example-public-key", server.url() + "collect", printer);
            idle(500);
            // Polls at most 100 times in 50 ms steps (about five seconds) until that file exists
            // in the files dir, so the ads below run after the library wrote it; if it never
            // appears the run goes on anyway.
            for (int i = 0; i < 100 && !new File(game.getFilesDir(), "com.brivibex.demo.two_full1_2").exists(); i++) {
                idle(50);
            }

            System.out.println("[game] IsInterstitialLoaded " + game.IsInterstitialLoaded());
            game.ShowInterstitial("level_end");
            idle(100);
            System.out.println("[game] IsRewardedVideoLoaded " + game.IsRewardedVideoLoaded());
            game.ShowRewardedVideo("double_coins");
            idle(100);

            System.out.println("[game] IsFullHouseAdLoaded " + game.IsFullHouseAdLoaded());
            game.ShowFullHouseAd("main_menu");
            idle(100);
            // getLatestDialog returns the most recently created dialog, here the house ad; its
            // image view's drawable is printed to show whether an image was set.
            Dialog full = ShadowDialog.getLatestDialog();
            System.out.println("[game] house ad showing " + full.isShowing() + ", image " + ((android.widget.ImageView) full.findViewById(R.id.brivibex_adImageView)).getDrawable());
            full.findViewById(R.id.brivibex_closeBtn).performClick();
            idle(100);

            game.ShowExitAd();
            idle(100);
            Dialog exit = ShadowDialog.getLatestDialog();
            System.out.println("[game] exit ad showing " + exit.isShowing());
            exit.findViewById(R.id.brivibex_cancelBtn).performClick();
            idle(100);

            game.UMEvent("example_event");
            game.UMStartLevel("1");
            game.UMFinishLevel("1");
            idle(500);

            game.BuyItem("coins_100");
            idle(100);

            game.CreateLocalNotification(5, "Come back", false, false, "Your reward is ready", 7);
            // Runs the work collected by QueuedWork, installed as a shadow through @Config, so the
            // alarm is scheduled before it is looked up.
            QueuedWork.runAll();
            ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
            // Fires the earliest pending alarm at once instead of waiting for its delay, which
            // leads to the notification listed below.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            idle(100);
            for (Notification posted : shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("[game] notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " - " + posted.extras.getString(Notification.EXTRA_TEXT));
            }

            game.RateUs();
            idle(100);
            // Robolectric records the intent RateUs started instead of launching it; its data is
            // the store link, and IsRateUs shows the stored flag.
            Intent store = shadowOf(game).getNextStartedActivity();
            System.out.println("[game] RateUs opened " + store.getData() + ", IsRateUs " + game.IsRateUs());
            idle(1000);
            System.out.println("[game] the collector took " + server.events.size() + " events");
        }
    }

    /**
     * Sleeping on the real clock lets threads outside the looper run; idleFor then moves the
     * looper's clock on by the same amount and runs every task due by then, delayed ones included.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
