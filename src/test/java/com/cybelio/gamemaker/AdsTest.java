/*
 * Robolectric tests for the game's ad calls on MainController. Each test starts the game and waits
 * until the rom files exist, which is when ads are requested. It then checks the interstitial and
 * rewarded states through the static queries the engine uses. Two tests write a picversion.dat of
 * Base64 lines first to control which unit ids are set.
 */
package com.cybelio.gamemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.cybelio.stubs.EngineStandIn;

import org.junit.Test;

import java.time.Duration;

public class AdsTest extends GameTest {

    /** Starts the game and waits until the ads have been asked for, once the rom files exist. */
    private void startUntilAdsLoad() throws Exception {
        start();
        // The ad loads are only asked for once the rom path reaches the engine; idle then runs the
        // load callbacks posted to the main looper.
        waitFor(() -> EngineStandIn.romPath != null);
        idle();
    }

    private static String encoded(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Each field becomes one NO_WRAP Base64 line ending in a newline; an empty field gives
            // an empty line.
            text.append(Base64.encodeToString(line.getBytes(), Base64.NO_WRAP)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void interstitialShowsOnTheUiThreadAndTheNextOneLoads() throws Exception {
        startUntilAdsLoad();
        assertEquals(1, MainController.isInterstitialADLoaded());
        Object shown = MainController.instance.interstitialAd;
        MainController.showInterstitialADInHandle();
        // The show call only posts work to the UI thread, so the ad object is unchanged until the
        // looper runs.
        assertSame(shown, MainController.instance.interstitialAd);
        idle();
        // After showing, a new interstitial object replaces the old one and is loaded again.
        assertNotSame(shown, MainController.instance.interstitialAd);
        assertEquals(1, MainController.isInterstitialADLoaded());
    }

    @Test
    public void rewardIsReportedOnceAfterTheVideo() throws Exception {
        startUntilAdsLoad();
        assertEquals(1, MainController.isRewardVideoADLoaded());
        assertEquals(0, MainController.isRewardVideoADFinishedPlay());
        MainController.showRewardVideoADInHandle();
        idle();
        assertEquals(1, MainController.isRewardVideoADFinishedPlay());
        // The finished-play flag is cleared when read, so a second query gives 0 and one video
        // grants one reward.
        assertEquals(0, MainController.isRewardVideoADFinishedPlay());
        assertEquals(1, MainController.isRewardVideoADLoaded());
    }

    @Test
    public void unitIdsComeFromPicversionAndAFailedLoadIsRetried() throws Exception {
        // The second line is empty, so no interstitial id is set, while the third line supplies
        // the rewarded id.
        write("rom/picversion.dat", encoded("app", "", "rewarded-unit").getBytes());
        startUntilAdsLoad();
        assertEquals(0, MainController.isInterstitialADLoaded());
        assertEquals(1, MainController.isRewardVideoADLoaded());

        field(MainController.class, "interstitialAdUnitId").set(MainController.instance, "interstitial-unit");
        // Setting the id late and advancing the clock 200 ms shows that the failed interstitial
        // load is retried on a timer within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, MainController.isInterstitialADLoaded());
    }

    @Test
    public void shortPicversionLeavesTheIdsUnset() throws Exception {
        // With only two lines, neither id is set, even though the second line is present.
        write("rom/picversion.dat", encoded("app", "interstitial-unit").getBytes());
        startUntilAdsLoad();
        assertEquals(0, MainController.isInterstitialADLoaded());
        assertEquals(0, MainController.isRewardVideoADLoaded());
    }
}
