package com.brivibex.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.localnotification.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.StandInServer;

/**
 * Starts BriviBexActivity as Android and the game do, with the stand-in server on this machine,
 * and records every call the game gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public abstract class GameTest {
    protected StandInServer server;
    protected ActivityController<BriviBexActivity> controller;
    /** Each call the game got, as "name arg arg...". */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    /** The arguments of the last call of each name. */
    protected final Map<String, Object[]> lastArgs = new ConcurrentHashMap<>();
    protected final BriviBexPluginCallback callback = (BriviBexPluginCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{BriviBexPluginCallback.class}, (proxy, method, args) -> {
                Object[] values = args == null ? new Object[0] : args;
                lastArgs.put(method.getName(), values);
                calls.add((method.getName() + " " + Arrays.stream(values)
                        .map(a -> a instanceof Object[] ? Arrays.toString((Object[]) a) : String.valueOf(a))
                        .collect(Collectors.joining(" "))).trim());
                return null;
            });

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(new File("stubs/houseads"));
        HouseAdsController.AdConfigUrl = server.url() + "AdConfig.json";
        HouseAdsController.baseAdImageUrl = server.url();
        BriviBexActivity.isDebug = false;
        BriviBexActivity.isDataCollect = false;
        BriviBexActivity.isShowAllHouseAds = false;
        BriviBexActivity.showBannerAd = false;
        BillingClient.reset();
        QueuedWork.intents.clear();
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "test-device");
    }

    @After
    public void stopServer() {
        server.close();
    }

    protected BriviBexActivity start() {
        controller = Robolectric.buildActivity(BriviBexActivity.class).setup();
        return controller.get();
    }

    /** Starts the activity and calls InitGame as the game does, then lets the main looper run. */
    protected BriviBexActivity startGame(String publicKey) {
        BriviBexActivity game = start();
        game.InitGame(new String[]{"coins_100", "coins_500"}, new String[]{"vip_month"}, "interstitial-unit",
                "rewarded-unit", "banner-unit", "", "app-key", publicKey, server.url() + "collect", callback);
        idle();
        return game;
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits until the collector took an event holding every text. An event sent while another
     * batch is in flight is parked until the next send, so each wait sends one more event.
     */
    protected void awaitEvent(BriviBexActivity game, String... texts) throws InterruptedException {
        await(() -> {
            if (server.events.stream().anyMatch(e -> Arrays.stream(texts).allMatch(e::contains))) {
                return true;
            }
            game.LevelUp(0, "next");
            return false;
        });
    }

    /** Waits up to five seconds for work on other threads, running the main looper meanwhile. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
