/*
 * Robolectric tests of starting the game. They drive the activity through GameTest's helpers
 * (start, startAndLaunch, splashView, waitFor and the file writers). They then check the window
 * and views it builds and the files it lays out in the external folder. What reached the engine is
 * read from EngineStandIn's static record. A test that needs other engine answers sets
 * EngineStandIn's romVersion, logoOrient or fps before start, because the runtime reads them while
 * starting. Tests of the splash, loading screen and render loop wait on real time, through
 * Thread.sleep or waitFor.
 */
package com.cybelio.gamemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybelio.gameruntime123456789.GameController;
import com.cybelio.stubs.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

public class StartTest extends GameTest {

    @Test
    public void startSetsUpTheWindowSurfaceAndEngine() {
        start();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(rootLayout() instanceof RelativeLayout);
        assertEquals(EmulatorSurfaceView.getInstance(), rootLayout().getChildAt(0));
        // This mirrors EngineStandIn.dawnInit, which joins its five arguments with spaces: the
        // root's width and height, the external folder with a trailing slash, language index 2 and
        // the package name, e.g. "1080 1920 <folder>/ 2 packageName".
        assertEquals(rootLayout().getWidth() + " " + rootLayout().getHeight() + " "
                + externalDir().getAbsolutePath() + "/ 2 packageName", EngineStandIn.init);
        // dawnInitOpenGLES records its fourteen program arguments in call order and leaves out
        // projectCount, so the view must pass shaderPrograms in that same order.
        assertArrayEquals(EmulatorSurfaceView.getInstance().shaderPrograms, EngineStandIn.programIds);
        // Zeros are filtered out before distinct, so a zero id, or one id given to two programs,
        // brings the count below 14.
        assertEquals(14, Arrays.stream(EngineStandIn.programIds).filter(id -> id != 0).distinct().count());
        EmulatorSurfaceView view = EmulatorSurfaceView.getInstance();
        int[] clientVersion = new int[1];
        // This asks EGL which client version the view's context was made for; 3 means a GLES 3
        // context.
        EGL14.eglQueryContext(view.eglDisplay, view.eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, 0);
        assertEquals(3, clientVersion[0]);
    }

    @Test
    public void rotationKeepsTheGameInItsActivity() {
        start();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity on a configuration change unless the activity handles
        // that change itself. Getting the same instance back shows that the game takes rotation
        // without a restart.
        controller.configurationChange(rotated);
        assertSame(activity, controller.get());
    }

    @Test
    public void splashShowsTheLogoThenLaunchesTheGame() throws Exception {
        start();
        RelativeLayout logoLayout = (RelativeLayout) splashView(1);
        assertEquals(Color.WHITE, ((ColorDrawable) logoLayout.getBackground()).getColor());
        Bitmap logo = ((BitmapDrawable) ((ImageView) logoLayout.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(ScreenLayout.screenWidth, logo.getWidth());
        // The placeholder logo is not the one whose MD5 the runtime expects.
        assertTrue(EngineStandIn.romSetCF);
        // While the logo is up, the engine has not been started.
        assertEquals(0, EngineStandIn.starts);

        // waitFor polls until a frame is painted. By then the engine has been started exactly
        // once, and the splash view is gone, leaving one child in the root.
        waitFor(() -> EngineStandIn.framesPainted > 0);
        assertEquals(1, EngineStandIn.starts);
        assertEquals(1, rootLayout().getChildCount());
    }

    @Test
    public void extraLogoTakesAStripAtTheBottom() {
        // RomGetV answers 1, which makes the runtime add a second splash view: the strip read
        // through splashView(2).
        EngineStandIn.romVersion = 1;
        start();
        RelativeLayout.LayoutParams strip = (RelativeLayout.LayoutParams) splashView(2).getLayoutParams();
        // The strip ends at the bottom edge, and the logo above fills what is left. With a screen
        // 1920 high and a strip 300 high, the strip's topMargin and the logo's height are both
        // 1620.
        assertEquals(ScreenLayout.screenHeight - strip.height, strip.topMargin);
        assertEquals(ScreenLayout.screenWidth, strip.width);
        assertEquals(strip.topMargin, ((RelativeLayout.LayoutParams) splashView(1).getLayoutParams()).height);
    }

    @Test
    public void orientOneTurnsTheLogoIntoAStripOnTheLeft() {
        EngineStandIn.romVersion = 1;
        // RomGetLogoOrient answers 1, which moves the strip from the bottom to the left edge.
        EngineStandIn.logoOrient = 1;
        start();
        RelativeLayout.LayoutParams strip = (RelativeLayout.LayoutParams) splashView(2).getLayoutParams();
        Bitmap logo = ((BitmapDrawable) ((ImageView) splashView(2)).getDrawable()).getBitmap();
        assertEquals(0, strip.leftMargin);
        assertEquals(logo.getWidth(), strip.width);
        // The bitmap is as tall as the screen is wide, which is the length a bottom strip would
        // run across; its width becomes the strip's width on screen.
        assertEquals(ScreenLayout.screenWidth, logo.getHeight());
        // The logo starts where the strip ends: a strip 200 wide gives the logo a leftMargin of
        // 200.
        assertEquals(strip.width, ((RelativeLayout.LayoutParams) splashView(1).getLayoutParams()).leftMargin);
    }

    @Test
    public void loadingScreenReplacesALogoStillShownAfterSixSeconds() throws Exception {
        start();
        // Real time must pass the six-second mark before idle() runs what is due on the main
        // looper.
        Thread.sleep(6500);
        idle();
        FrameLayout loading = (FrameLayout) splashView(1);
        assertEquals("读取中", ((TextView) loading.getChildAt(0)).getText().toString());

        waitFor(() -> EngineStandIn.starts > 0);
        assertEquals(1, rootLayout().getChildCount());
    }

    @Test
    public void firstRunExtractsDataAndKeepsSaves() throws Exception {
        // A save placed under rom/ before the first run must come through the data extraction
        // unchanged and in place.
        write("rom/slot.save", "mine".getBytes());
        startAndLaunch();
        assertTrue(new File(externalDir(), "rom").isDirectory());
        assertTrue(new File(externalDir(), "versioncode1").exists());
        assertFalse(new File(externalDir(), "data.zip").exists());
        // The bundled font must be copied out of the assets byte for byte, which is checked by
        // comparing MD5s.
        assertEquals(FileUtil.getAssetMd5(activity, "SystemUniversalFont.ttf"),
                FileUtil.computeMd5(new java.io.FileInputStream(new File(externalDir(), "SystemUniversalFont.ttf"))));
        assertEquals("mine", new String(Files.readAllBytes(new File(externalDir(), "rom/slot.save").toPath())));
        assertFalse(new File(externalDir(), "slot.save").exists());
        assertEquals(Arrays.asList("SystemUniversalFont.ttf"), EngineStandIn.fontNames);
    }

    @Test
    public void laterRunOnlyRegistersFonts() throws Exception {
        // An existing versioncode1 marker skips the extraction, so the bundled font is not copied
        // and only the font already in the folder is registered.
        write("versioncode1", new byte[0]);
        write("Own.otf", new byte[0]);
        startAndLaunch();
        assertFalse(new File(externalDir(), "SystemUniversalFont.ttf").exists());
        assertEquals(Arrays.asList("Own.otf"), EngineStandIn.fontNames);
    }

    @Test
    public void romLoadReadsTheSoundListThenLoadsTheRom() throws Exception {
        // writeSoundList gives the names a.ogg and b.wav with the values 7 and 9; soundsfolder.dat
        // only has to exist.
        writeSoundList("a.ogg", 7, "b.wav", 9);
        write("rom/material/sounds/soundsfolder.dat", new byte[0]);
        startAndLaunch();
        assertEquals(externalDir().getAbsolutePath() + "/rom/", EngineStandIn.romPath);
        assertEquals(Arrays.asList("a.ogg", "b.wav"), MainController.instance.soundNames);
        assertEquals(Arrays.asList(7, 9), MainController.instance.soundValues);

        // Without soundsfolder.dat, every listed sound gets the value 0, so 7, 9 become 0, 0.
        new File(externalDir(), "rom/material/sounds/soundsfolder.dat").delete();
        MainController.loadSoundList();
        assertEquals(Arrays.asList(0, 0), MainController.instance.soundValues);
        // With sounds.dat gone as well, both lists come back empty.
        new File(externalDir(), "rom/material/sounds/sounds.dat").delete();
        MainController.loadSoundList();
        assertTrue(MainController.instance.soundNames.isEmpty());
        assertTrue(MainController.instance.soundValues.isEmpty());
    }

    @Test
    public void renderLoopPaintsTicksAndStopsWithoutSurface() throws Exception {
        // SceneGetFPS answers 20, so the loop should paint about 20 frames a second.
        EngineStandIn.fps = 20;
        startAndLaunch();
        int painted = EngineStandIn.framesPainted;
        Thread.sleep(1000);
        int perSecond = EngineStandIn.framesPainted - painted;
        // The upper bound of 25 leaves timing slack around the expected 20.
        assertTrue("frames in a second: " + perSecond, perSecond > 0 && perSecond <= 25);
        // There is one animation tick per painted frame; the tolerance of 2 covers the two
        // counters being read at slightly different moments.
        assertEquals(EngineStandIn.framesPainted, EngineStandIn.animationTicks, 2);
        assertEquals(20, EngineStandIn.tickRate);

        EmulatorSurfaceView view = EmulatorSurfaceView.getInstance();
        // The ROM's reload notifies while the unbind still waits behind other work.
        view.renderHandler.sendEmptyMessage(3);
        // A 400 ms park on the render handler holds back whatever is queued after it.
        view.renderHandler.post(() -> LockSupport.parkNanos(400_000_000L));
        destroySurface();
        // The EGL surface must be null right after destroySurface, and no frame may be painted in
        // the next 300 ms.
        assertNull(view.eglSurface);
        painted = EngineStandIn.framesPainted;
        Thread.sleep(300);
        assertEquals(painted, EngineStandIn.framesPainted);
    }

    @Test
    public void deviceBelowGles3ShowsTheGlError() {
        // The activity is built directly, without the GLES 3.0 device configuration and surface
        // callbacks that GameLauncher.launch supplies, and is only created.
        Robolectric.buildActivity(GameController.class).create();
        assertEquals(AppStrings.glErrorMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The engine must still have received a non-zero first program id, which is the UI program
        // in dawnInitOpenGLES's order.
        assertNotEquals(0, EngineStandIn.programIds[0]);
    }

    /** Every shader fails to compile. */
    @Implements(GLES20.class)
    public static class FailingShaderCompile extends ShadowGLES20 {
        /**
         * This writes 0 whatever pname asks for, so the compile-status query reports failure. Any
         * other query through this call also reads 0, e.g. an info log length.
         */
        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            params[offset] = 0;
        }
    }

    @Test
    @Config(shadows = FailingShaderCompile.class)
    public void shaderCompileFailureShowsTheProgramIndex() {
        start();
        // Every shader fails, so the message must begin with the index of the first failing
        // program, 0 here.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("--- 0"));
    }
}
