package com.cybelio.gamemaker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.cybelio.gameruntime123456789.GameController;
import com.cybelio.stubs.EngineStandIn;
import com.cybelio.stubs.GameLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

/**
 * Each test starts as a new process would: the static instances that one JVM shares are cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Set by start; tests that never call start must not use these.
     */
    protected ActivityController<GameController> controller;
    protected GameController activity;

    @Before
    public void newProcess() throws Exception {
        GameController.instance = null;
        MainController.instance = null;
        // The instance field is private, so it is cleared through reflection.
        field(EmulatorSurfaceView.class, "instance").set(null, null);
        ((java.util.Vector<?>) field(SoundPlayer.class, "sSoundPlayers").get(null)).clear();
        // The language is static state a previous test may have changed; 2 restores English.
        AppStrings.setLanguage(2);
        EngineStandIn.reset();
    }

    /**
     * Lets a started game reach its launch, so that its loading thread is done, then stops its
     * render thread: nothing of it runs on into the next test.
     */
    @After
    public void stopGame() throws Exception {
        // The engine init field is only set once a game has started, so tests that never start the
        // game skip the wait.
        if (EngineStandIn.init != null) {
            // Waiting for the engine start means the loading thread is finished before the next
            // test clears the statics it uses.
            waitFor(() -> EngineStandIn.starts > 0);
        }
        if (EmulatorSurfaceView.getInstance() != null) {
            // Quitting the render looper ends the render thread, so nothing keeps drawing into the
            // next test.
            EmulatorSurfaceView.getInstance().renderHandler.getLooper().quit();
        }
    }

    /**
     * Used to reach private fields; setAccessible lifts the access check.
     */
    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the game and runs the main looper until the splash shows. */
    protected void start() {
        controller = GameLauncher.launch();
        activity = controller.get();
        // idle runs only the tasks that are due now, without moving the looper clock on.
        idle();
    }

    /** Starts the game and waits until it has launched behind the splash. */
    protected void startAndLaunch() throws InterruptedException {
        start();
        // A painted frame means the launch behind the splash has happened.
        waitFor(() -> EngineStandIn.framesPainted > 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock kept in step with real time, until done or 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. On timeout this returns without failing, so the
        // caller's asserts report the problem.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            GameLauncher.runMainLooper(50);
        }
    }

    protected static File externalDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    protected static File write(String path, byte[] data) throws IOException {
        File file = new File(externalDir(), path);
        // Creates missing parent folders so paths such as rom/material/sounds can be written
        // straight away.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** sounds.dat: a count, then each name as a length and its bytes, and its value. */
    protected static void writeSoundList(Object... namesAndValues) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // DataOutputStream writes big-endian ints. The count is the number of name-value pairs, so
        // the arguments alternate String and Integer.
        out.writeInt(namesAndValues.length / 2);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            byte[] name = ((String) namesAndValues[i]).getBytes("utf-8");
            out.writeInt(name.length);
            out.write(name);
            // Each value is an Integer; any other type makes the cast throw.
            out.writeInt((Integer) namesAndValues[i + 1]);
        }
        write("rom/material/sounds/sounds.dat", bytes.toByteArray());
    }

    /** Android's part when the game surface goes: surfaceDestroyed to each callback. */
    protected static void destroySurface() {
        EmulatorSurfaceView view = EmulatorSurfaceView.getInstance();
        // Calls surfaceDestroyed on every registered callback, as the system would, using the
        // shadow's fake holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    /** The game's own layout: the surface and the splash views above it. */
    protected static ViewGroup rootLayout() {
        // The surface's parent, which also holds the splash views.
        return (ViewGroup) EmulatorSurfaceView.getInstance().getParent();
    }

    protected static View splashView(int index) {
        return rootLayout().getChildAt(index);
    }

    /** The status System.exit was called with while running action, or -1. */
    protected static int exitStatus(Runnable action) {
        // A one-element array lets the anonymous class record the status.
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // The checkPermission override allows everything, so only exit is intercepted. checkExit
        // records the code and throws, which keeps the JVM running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // the exit, stopped
        } finally {
            // Restored in finally so later code can exit normally and keeps its permission checks.
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
