/*
 * Exercises house ads: caching the ad config and images, the full-screen and exit ad dialogs, the
 * weighted pick of the next ad, and parsing of the config. Tests that go through startGame wait
 * with awaitImages for both demo images, then drive the dialogs and read the market links that
 * taps start. The other tests build a controller with offlineController, whose config address
 * reaches no server, so only the config applied by hand counts.
 */
package com.brivibex.library.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.GameTest;
import com.brivibex.library.R;
import com.brivibex.library.utils.BriviBexUtils;
import com.brivibex.library.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer;

public class HouseAdsTest extends GameTest {
    private static final String ONE = "com.brivibex.demo.one_full1_1";
    private static final String TWO = "com.brivibex.demo.two_full1_2";

    private void awaitImages(Activity game) throws InterruptedException {
        // Existence is checked first, then that both files read back as bitmaps, which an ad needs
        // before it can be picked.
        await(() -> new File(game.getFilesDir(), ONE).exists() && new File(game.getFilesDir(), TWO).exists());
        await(() -> FileUtil.getBitmapInternal(game, ONE) != null && FileUtil.getBitmapInternal(game, TWO) != null);
    }

    /**
     * Taps the ad image and returns the data URI of the activity that the tap started.
     * getNextStartedActivity takes that start off Robolectric's queue, so each call sees only the
     * newest one; a tap that starts nothing fails here on null.
     */
    private String clickedPackage(Activity game, Dialog dialog) {
        dialog.findViewById(R.id.brivibex_adImageView).performClick();
        idle();
        return shadowOf(game).getNextStartedActivity().getDataString();
    }

    private Activity activity;

    /** A controller whose server can't be reached, with a config of two ads and their images. */
    private HouseAdsController offlineController() {
        // Nothing listens on port 1 of the loopback address, so a config fetch fails and the
        // config applied below stays in force.
        HouseAdsController.AdConfigUrl = "http://127.0.0.1:1/AdConfig.json";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HouseAdsController ads = new HouseAdsController(activity, null, callback);
        // Each entry is package, number, weight: p.a becomes key p.a_full1_1 with weight 2 and p.b
        // becomes p.b_full1_2 with weight 1, while p.c has no weight and is skipped.
        ads.UpdateAdConfig("{\"fullAds\":[[\"p.a\",\"1\",2],[\"p.b\",\"2\",1],[\"p.c\",\"3\"]]}");
        // Only a and b get files; a key whose file is gone is left out of the pick, as the weights
        // test shows by deleting p.a's file.
        FileUtil.saveFileInternal(activity, "x", "p.a_full1_1");
        FileUtil.saveFileInternal(activity, "x", "p.b_full1_2");
        return ads;
    }

    @Test
    public void configAndImagesAreCachedAndTheCachedConfigAppliesAtTheNextStart() throws Exception {
        BriviBexActivity game = startGame("key");
        awaitImages(game);
        assertTrue(FileUtil.getFileInternal(game, "AdConfig").contains("fullAds"));
        // The address is dead before the restart, so a loaded full ad can only come from what the
        // first start cached.
        HouseAdsController.AdConfigUrl = "http://127.0.0.1:1/AdConfig.json";
        BriviBexActivity restarted = startGame("key");
        assertTrue(restarted.IsFullHouseAdLoaded());
    }

    @Test
    public void fullHouseAdShowsTheCachedImagesInTurnAndReportsItsClose() throws Exception {
        BriviBexActivity game = startGame("key");
        awaitImages(game);
        assertTrue(game.IsFullHouseAdLoaded());
        game.ShowFullHouseAd("menu");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.brivibex_adImageView)).getDrawable());
        String first = clickedPackage(game, dialog);
        dialog.findViewById(R.id.brivibex_closeBtn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("onInterstitialAdClosed FullHosuse"));
        // The last shown ad is left out of the next pick while another exists, so with two ads the
        // second tap must open the other market page.
        game.ShowFullHouseAd("menu");
        idle();
        String second = clickedPackage(game, dialog);
        assertNotEquals(first, second);
        assertEquals(Set.of("market://details?id=com.brivibex.demo.one", "market://details?id=com.brivibex.demo.two"), Set.of(first, second));
    }

    @Test
    public void exitAdTogglesAndItsButtonsLeadOn() throws Exception {
        BriviBexActivity game = startGame("key");
        awaitImages(game);
        game.ShowExitAd();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(clickedPackage(game, dialog).startsWith("market://details?id=com.brivibex.demo."));
        dialog.findViewById(R.id.brivibex_moreBtn).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/dev?id=BriviBex+Demo", shadowOf(game).getNextStartedActivity().getDataString());
        // Cancel closes the dialog and reports OnExitAdClosed; the two ShowExitAd calls below
        // reopen and then close it, which reports the close again, hence the count of 2.
        dialog.findViewById(R.id.brivibex_cancelBtn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("OnExitAdClosed"));
        game.ShowExitAd();
        idle();
        assertTrue(dialog.isShowing());
        game.ShowExitAd();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, calls.stream().filter("OnExitAdClosed"::equals).count());
    }

    @Test
    public void exitAdWithNoHouseAdIgnoresATapOnTheImage() {
        HouseAdsController.AdConfigUrl = "http://127.0.0.1:1/AdConfig.json";
        BriviBexActivity game = startGame("key");
        game.ShowExitAd();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.brivibex_adImageView).performClick();
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(dialog.isShowing());
    }

    /** A pick whose file holds no image, as a failed download leaves it, keeps the shown ad. */
    @Test
    public void aTapOpensTheShownAdWhenTheNextPickHasNoImage() throws Exception {
        BriviBexActivity game = startGame("key");
        awaitImages(game);
        // Robolectric turns any bytes into a bitmap by default; this makes invalid data decode to
        // null, so an emptied file holds no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        for (Runnable show : List.<Runnable>of(game::ShowExitAd, () -> game.ShowFullHouseAd("menu"))) {
            show.run();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            String shown = clickedPackage(game, dialog);
            dialog.dismiss();
            // Worked case: if the tap opened ...demo.one, TWO's file is emptied; the next pick
            // must leave out one, finds two without an image, and the tap is expected to open one
            // again.
            File other = new File(game.getFilesDir(), shown.endsWith(".one") ? TWO : ONE);
            byte[] image = Files.readAllBytes(other.toPath());
            Files.write(other.toPath(), new byte[0]);
            show.run();
            idle();
            assertEquals(shown, clickedPackage(game, dialog));
            dialog.dismiss();
            Files.write(other.toPath(), image);
        }
    }

    @Test
    public void anImageAnswerThatIsNoImageIsNotCached() throws Exception {
        File folder = Files.createTempDirectory("houseads").toFile();
        new File(folder, "FullAds").mkdir();
        // An HTML page is served where the image for p.c_full1_3 under FullAds/ is looked for.
        Files.writeString(new File(folder, "FullAds/p.c_full1_3.jpg").toPath(), "<html></html>");
        try (StandInServer images = new StandInServer(folder)) {
            HouseAdsController.baseAdImageUrl = images.url();
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            HouseAdsController ads = offlineController();
            ads.GetImageForServer(activity, "FullAds/", "p.c_full1_3");
            // A fixed pause rather than await, since the outcome checked is a file that must never
            // appear.
            Thread.sleep(1000);
            assertFalse(new File(activity.getFilesDir(), "p.c_full1_3").exists());
        }
    }

    @Test
    public void pickFollowsTheWeightsAndFindsNothingInAnEmptyMap() {
        Map<String, Integer> ads = new HashMap<>();
        assertEquals("", BriviBexUtils.GetHouseAd(ads));
        ads.put("a", 3);
        ads.put("b", 1);
        int a = 0;
        for (int i = 0; i < 4000; i++) {
            a += BriviBexUtils.GetHouseAd(ads).equals("a") ? 1 : 0;
        }
        // Weights 3 and 1 give a an expected 3000 of 4000 picks with a standard deviation near 27,
        // so the 2800 to 3200 window rarely fails by chance.
        assertTrue(a > 2800 && a < 3200);
    }

    @Test
    public void lastShownAdIsLeftOutOnlyWhenOthersExistAndWeightsStayAtLeastOne() {
        HouseAdsController ads = offlineController();
        // Marking p.a as shown cuts its weight from 2 to 1 and leaves it out of the next pick.
        ads.UpdateAdHouseFullAdWeightSum("p.a_full1_1");
        assertEquals(Set.of("p.b_full1_2"), ads.GetShowHouseFullAd().keySet());
        assertEquals(1, (int) ads.mAllFullHouseAdsWeightSum.get("p.a_full1_1"));
        ads.UpdateAdHouseFullAdWeightSum("p.b_full1_2");
        // A weight already at 1 stays at 1.
        ads.UpdateAdHouseFullAdWeightSum("p.b_full1_2");
        assertEquals(1, (int) ads.mAllFullHouseAdsWeightSum.get("p.b_full1_2"));
        assertEquals(Set.of("p.a_full1_1"), ads.GetShowHouseFullAd().keySet());
        // Without its file p.a can't be picked, so p.b is returned even though it was shown last.
        new File(activity.getFilesDir(), "p.a_full1_1").delete();
        assertEquals(Set.of("p.b_full1_2"), ads.GetShowHouseFullAd().keySet());
    }

    @Test
    public void shortEntriesAreSkippedAndMalformedJsonKeepsWhatWasApplied() {
        HouseAdsController ads = offlineController();
        assertEquals(Map.of("p.a_full1_1", 2, "p.b_full1_2", 1), ads.mAllFullHouseAdsWeightSum);
        // p.b is missing from this config yet keeps weight 1, so entries merge into the map rather
        // than replace it; the broken JSON below then changes nothing.
        ads.UpdateAdConfig("{\"fullAds\":[[\"p.a\",\"1\",7]],\"moreUrl\":[]}");
        ads.UpdateAdConfig("{\"fullAds\":[[");
        assertEquals(Map.of("p.a_full1_1", 7, "p.b_full1_2", 1), ads.mAllFullHouseAdsWeightSum);
    }

    @Test
    public void installedGamesAreSkippedUnlessAllHouseAdsAreShown() {
        HouseAdsController ads = offlineController();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "p.a";
        // Installing p.a through the shadow package manager drops its ad from the pick.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertEquals(Set.of("p.b_full1_2"), ads.GetShowHouseFullAd().keySet());
        BriviBexActivity.isShowAllHouseAds = true;
        assertEquals(Set.of("p.a_full1_1", "p.b_full1_2"), ads.GetShowHouseFullAd().keySet());
    }
}
