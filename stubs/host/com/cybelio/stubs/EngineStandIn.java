/*
 * Stand-in for the game engine (native-lib), which is not rebuilt: a Robolectric shadow of
 * MainController whose methods take the place of its native ones. It records what the runtime
 * hands the engine, and answers the engine's queries from values that a run may set.
 */
package com.cybelio.stubs;

import com.cybelio.gamemaker.MainController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = MainController.class, isInAndroidSdk = false)
public class EngineStandIn {

    // Answers, which a run may set before the game starts.
    public static volatile int romVersion;
    public static volatile int logoOrient;
    public static volatile int glToolkitsDisabled;
    public static volatile int fps;

    // The record.
    public static volatile String init;
    public static volatile int[] programIds;
    public static volatile String romPath;
    public static final List<String> fontNames = new CopyOnWriteArrayList<String>();
    public static volatile float[] tilt;
    public static final List<String> touchesBegan = new CopyOnWriteArrayList<String>();
    public static final List<String> touchesMoved = new CopyOnWriteArrayList<String>();
    public static final List<String> touchesEnded = new CopyOnWriteArrayList<String>();
    public static volatile int starts;
    public static volatile int framesPainted;
    public static volatile int ticks;
    public static volatile int tickRate;
    public static volatile int animationTicks;
    public static volatile boolean romSetCF;

    static {
        reset();
    }

    /** Back to the defaults, with nothing recorded. */
    public static void reset() {
        romVersion = 0;
        logoOrient = 0;
        glToolkitsDisabled = 0;
        fps = 60;
        init = null;
        programIds = null;
        romPath = null;
        fontNames.clear();
        tilt = null;
        touchesBegan.clear();
        touchesMoved.clear();
        touchesEnded.clear();
        starts = 0;
        framesPainted = 0;
        ticks = 0;
        tickRate = 0;
        animationTicks = 0;
        romSetCF = false;
    }

    @Implementation
    protected static int RomGetV() {
        return romVersion;
    }

    @Implementation
    protected static void RomSetCF() {
        romSetCF = true;
    }

    @Implementation
    protected static int SceneGetFPS() {
        return fps;
    }

    @Implementation
    protected static int RomGetLogoOrient() {
        return logoOrient;
    }

    @Implementation
    protected static int RomIsGLToolkitsDisabled() {
        return glToolkitsDisabled;
    }

    @Implementation
    protected void dawnInit(int screenWidth, int screenHeight, String packageDir, int languageIndex, String packageName) {
        init = screenWidth + " " + screenHeight + " " + packageDir + " " + languageIndex + " " + packageName;
    }

    @Implementation
    protected void dawnLoadRom(String romPath, int page, int param) {
        EngineStandIn.romPath = romPath;
    }

    @Implementation
    protected void dawnUpdateAccelerometer(float x, float y, float z) {
        tilt = new float[]{x, y, z};
    }

    @Implementation
    protected void dawnAddFontName(String fontName) {
        fontNames.add(fontName);
    }

    @Implementation
    protected static void EmulatorTickRun(int fps) {
        ticks++;
        tickRate = fps;
    }

    @Implementation
    protected static void EmulatorTouchesBegan(int id, float x, float y) {
        touchesBegan.add(id + " " + x + " " + y);
    }

    @Implementation
    protected static void EmulatorTouchesMoved(int id, float x, float y, float deltaX, float deltaY) {
        touchesMoved.add(id + " " + x + " " + y + " " + deltaX + " " + deltaY);
    }

    @Implementation
    protected static void EmulatorTouchesEnded(int id, float x, float y) {
        touchesEnded.add(id + " " + x + " " + y);
    }

    @Implementation
    protected static void EmulatorStart(int width, int height) {
        starts++;
    }

    @Implementation
    protected static void ScenePaintContent(long[] feedbackLongs, float[] feedbackFloats) {
        framesPainted++;
    }

    @Implementation
    protected static void SceneTickIAnimate() {
        animationTicks++;
    }

    @Implementation
    protected static void dawnInitOpenGLES(int projectCount, int appUiProgram, int scene0Program, int scene1Program, int scene2Program, int bloomProgram, int scaleBloomProgram,
                                           int blurBloomProgram, int screenProgram, int particleRenderProgram, int particleFeedbackProgram, int scene0_1Program, int scene1_1Program, int scene1_2Program, int scene1_3Program) {
        programIds = new int[]{appUiProgram, scene0Program, scene1Program, scene2Program, bloomProgram, scaleBloomProgram,
                blurBloomProgram, screenProgram, particleRenderProgram, particleFeedbackProgram, scene0_1Program, scene1_1Program, scene1_2Program, scene1_3Program};
    }

    public static String record() {
        return "dawnInit: " + init + "\ndawnInitOpenGLES programs: " + java.util.Arrays.toString(programIds)
                + "\ndawnLoadRom: " + romPath + "\nfonts: " + fontNames + "\ntilt: " + java.util.Arrays.toString(tilt)
                + "\ntouches began " + touchesBegan + ", moved " + touchesMoved + ", ended " + touchesEnded
                + "\nEmulatorStart: " + starts + "\nframes painted: " + framesPainted + ", ticks: " + ticks
                + " at " + tickRate + " fps, animation ticks: " + animationTicks + "\nRomSetCF: " + romSetCF;
    }
}
