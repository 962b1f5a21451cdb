package com.cybelio.gamemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.cybelio.stubs.EngineStandIn;
import com.cybelio.stubs.GameServerStandIn;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ControllerTest extends GameTest {

    /**
     * getNextStartedActivity removes the Intent it returns, so each call gives the next started
     * activity, then null.
     */
    private Intent nextOpened() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingTheLogoOpensThePromotionOfThisLanguage() throws Exception {
        GameServerStandIn server = new GameServerStandIn(new File("stubs/server"));
        try {
            ServerUrls.baseUrl = server.url();
            start();
            ((android.view.ViewGroup) splashView(1)).getChildAt(0).performClick();
            // The request runs on its own thread, so the looper is run until the reply has started
            // the view Intent.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            server.stop();
        }
        Intent intent = nextOpened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The promotion for the test locale, English, is opened.
        assertEquals("http://localhost/promotion/en", intent.getDataString());
    }

    /**
     * Builds a Message shaped like the ones ServerRequest sends, so handleMessage can be fed
     * directly.
     */
    private static Message reply(int success, String text) {
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putInt("SUCCESS", success);
        data.putByteArray("DATA", text.getBytes());
        message.setData(data);
        return message;
    }

    @Test
    public void replyOpensTheFirstEntryOfThisLanguageAndNothingWhenFailedOrShort() {
        start();
        // The list holds a cn1 entry and then two en entries. The first en entry has two text
        // lines, and only that entry's link may open.
        String promotions = "1\n0\n0\n3\n0\ncn1\n0\nhttp://cn1\n0\nen\n2\nline one\nline two\nhttp://first\n0\nen\n0\nhttp://second\n0\n";
        // SUCCESS 0 is ignored even though the data is complete.
        MainController.instance.handleMessage(reply(0, promotions));
        // The text stops before any link, so nothing opens.
        MainController.instance.handleMessage(reply(1, "1\n0\n0\n1\n0\nen\n"));
        // A first value that is not a number makes the whole reply open nothing, without throwing.
        MainController.instance.handleMessage(reply(1, "x\n0\n0\n1\n0\nen\n0\nhttp://bad\n0\n"));
        assertNull(nextOpened());
        MainController.instance.handleMessage(reply(1, promotions));
        assertEquals("http://first", nextOpened().getDataString());
        // Only one activity was started for the full reply.
        assertNull(nextOpened());
    }

    @Test
    public void openUrlAddsHttpsUnlessASchemeIsGiven() {
        start();
        String[][] cases = {{"example.com/a", "https://example.com/a"}, {"http://example.com/b", "http://example.com/b"},
                {"https://example.com/c", "https://example.com/c"}};
        for (String[] c : cases) {
            MainController.openURL(c[0]);
            // openURL posts its work to the main looper, so idle is needed before the Intent
            // exists.
            idle();
            Intent intent = nextOpened();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(c[1], intent.getDataString());
        }
    }

    @Test
    public void finishingTheGameEndsTheProcess() {
        start();
        // The method reference runs while exitStatus intercepts System.exit, which shows that
        // finishing calls exit with status 0.
        assertEquals(0, exitStatus(MainController::sendMessageToFinishGame));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseReachesTheEngineAndTheDialogs() {
        start();
        // The engine's init string ends with the language index and then the package name: "0
        // packageName" is 13 characters.
        assertEquals("0 packageName", EngineStandIn.init.substring(EngineStandIn.init.length() - 13));
        activity.onBackPressed();
        // With the zh-rCN locale, the quit dialog uses the simplified Chinese row of AppStrings.
        assertEquals("确定要退出游戏吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void languageIndexAndCodeFollowTheLocale() {
        Locale saved = Locale.getDefault();
        try {
            // Chinese with no country counts as traditional (1, cn1), and English in China stays
            // English (2, en), so the language is checked before the country.
            String[][] cases = {{"zh", "CN", "0", "cn"}, {"zh", "TW", "1", "cn1"}, {"zh", "", "1", "cn1"}, {"en", "CN", "2", "en"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(c[2] + " " + c[3], MainController.getLanguageIndex() + " " + MainController.getLanguageCode());
            }
        } finally {
            // The default locale is shared by the whole JVM, so it is restored for the tests that
            // follow.
            Locale.setDefault(saved);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpToPixelsFollowsTheDensity() {
        start();
        // xhdpi has a density of 2, so 10 dp gives 20 px.
        assertEquals(20, MainController.dp2Pix(10));
    }

    @Test
    public void screenSizeFallsBackToTheDisplay() {
        start();
        // A width of 0 makes both sides come from the display metrics, even though a height of 100
        // is given.
        ScreenLayout.initScreenSize(activity, 0, 100);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, ScreenLayout.screenWidth);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, ScreenLayout.screenHeight);
    }

    @Test
    public void onlyTtfAndOtfNamesAreRegisteredAsFonts() throws Exception {
        start();
        waitFor(() -> EngineStandIn.romPath != null);
        // The font the game provides is removed, so only the names written here can be registered.
        new File(externalDir(), "SystemUniversalFont.ttf").delete();
        for (String name : new String[]{"a.ttf", "B.OTF", "fontttf", ".ttf", "c.png"}) {
            write(name, new byte[0]);
        }
        EngineStandIn.fontNames.clear();
        FileUtil.registerFonts(activity);
        List<String> names = new java.util.ArrayList<String>(EngineStandIn.fontNames);
        Collections.sort(names);
        // Names ending in ttf or otf in any case are registered, including "fontttf" without a
        // dot; the bare ".ttf" and the png are not.
        assertEquals(Arrays.asList("B.OTF", "a.ttf", "fontttf"), names);
    }
}
